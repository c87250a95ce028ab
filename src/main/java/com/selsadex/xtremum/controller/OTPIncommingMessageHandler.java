/*
 * Receives incoming SMS broadcasts, rebuilds each message from the "pdus" extra and logs its
 * sender. For messages from one fixed sender it removes the dots and passes the last five
 * characters to the static callback. The callback must be assigned before such a message arrives.
 * Any exception while handling the batch is logged, and the remaining parts are skipped.
 */
package com.selsadex.xtremum.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.selsadex.Logger;

public class OTPIncommingMessageHandler extends BroadcastReceiver
{
    /**
     * A static field, so it is shared by every receiver instance. It is set by whatever code is
     * waiting for the code.
     */
    public static OtpCallback callback;

    final SmsManager smsManager = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Retrieves a map of extended data from the intent.
        Bundle bundle = intent.getExtras();

        if (bundle != null)
        {
            try
            {
                // Each PDU in the array is turned into its own SmsMessage and checked separately.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                for (int i = 0; i < pdusObj.length; i++)
                {
                    SmsMessage message = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    String senderNum = message.getDisplayOriginatingAddress();
                    String messageText = message.getDisplayMessageBody();
                    Logger.info("SmsReceiver", "senderNum: "+ senderNum);

                    // The OTP is the last five characters of the sender's message, dots removed
                    if(senderNum.equalsIgnoreCase("DM-PRAXFY")){
                        messageText = messageText.replace(".","");
                        // For example, "code 12.345" becomes "code 12345", and the last five
                        // characters give "12345". Text shorter than five characters throws, and
                        // the exception is caught below.
                        String otpMessage = messageText.substring(messageText.length()-5);
                        callback.onOtpReceived(otpMessage);
                    }

                } // end for loop
            }

            catch (Exception e)
            {
                // The catch also covers a missing "pdus" extra and an unset callback. Both end the
                // handling of the batch with only this log line.
                Logger.error("SmsReceiver", "Exception smsReceiver" +e);

            }
        }
    }

    public interface OtpCallback
    {
        void onOtpReceived(String otp);

    }
}
