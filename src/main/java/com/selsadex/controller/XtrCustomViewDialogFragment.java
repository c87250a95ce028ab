/*
 * Dialog that lists strings, phone numbers or email addresses, taken from its arguments. Tapping
 * an entry either opens an email to it, when the action is "sendMail", or places a phone call to
 * it; the dialog then dismisses itself. newInstance packs the list and the action into the
 * arguments, and onCreateView reads them back before building the list.
 */
package com.selsadex.controller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsadex.R;
import com.selsadex.model.AppUtils;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class XtrCustomViewDialogFragment extends DialogFragment {

    /** List of items to be shown */
    private ArrayList<String> contacts;

    /** Contact action */
    private String action;

    /**
     * Both values travel in the arguments bundle, so the list and the action are restored if the
     * fragment is re-created.
     */
    public static XtrCustomViewDialogFragment newInstance(String callAction, ArrayList<String> numbers) {

        // Dialog object setup
        XtrCustomViewDialogFragment dialog = new XtrCustomViewDialogFragment();
        // Data bundle to send to the dialog
        Bundle data = new Bundle();
        // Add to the bundle
        data.putStringArrayList("contacts", numbers);
        data.putString("action", callAction);
        // Add the data bundle to the dialog
        dialog.setArguments(data);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Bundle bundle = getArguments();
        // Precondition: the fragment is built through newInstance; without arguments the bundle is
        // null and this line throws.
        contacts = bundle.getStringArrayList("contacts");

        action = bundle.getString("action");

        View view = inflater.inflate(R.layout.fragment_pick_number_dialog, container, false);

        ListView list = (ListView)view.findViewById(R.id.lstContacts);
        // Each string is shown in the built-in one-line item layout in list order, so the clicked
        // position i maps directly to contacts.get(i).
        list.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, contacts ));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                String number = contacts.get(i);

                // Any action other than "sendMail" places a call to the tapped entry.
                if (action.equals("sendMail")) {

                    AppUtils.sendEmail(getActivity(), "", "",  number);

                } else {

                    // ACTION_CALL dials straight away instead of opening the dialer, which needs
                    // the CALL_PHONE permission to be granted.
                    Intent intent = new Intent(android.content.Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + number));
                    startActivity(intent);
                }
                // Dismissed after either branch, so a single tap ends the dialog.
                dismiss();
            }
        });

        getDialog().setTitle("Select number");

        return view;
    }



}
