/*
 * Binds a list of MenuItem2 entries to appointment rows, writing their label, subtitle, url and
 * path text into each row. When an entry's payload is an Appointment, that payload drives the
 * cancel marker, the reminder state and touch blocking. getView reuses rows through an
 * AppointmentViewHolder stored as the row tag. The constructor must run first because it prepares
 * the inflater, the typeface and the toggle size that newly inflated rows use. The public
 * remindersMode field switches the reminder controls: 0 hides them and any other value shows them.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsadex.controller.AppPreferences;
import com.selsadex.model.Appointment;
import com.selsadex.model.AppointmentViewHolder;
import com.selsadex.model.MenuItem2;

import java.util.ArrayList;

public final class AppointmentListAdapter extends BaseAdapter {

   private Context context;
   /**
    * Overwritten on every getView call with the holder of the row being bound, so it only carries
    * state within one call.
    */
   private AppointmentViewHolder holder;
   private LayoutInflater inflater;
   /**
    * Backs getCount and getItem, and positions index straight into this list, so changes to it
    * need notifyDataSetChanged to reach the list view.
    */
   public ArrayList<MenuItem2> appointments = new ArrayList<MenuItem2>();
   private Typeface typeface;
   private ArrayList<Object> placeholders;
   public static int instances = 0;
   private AppPreferences preferences;
   
   public int remindersMode;
   
   public MenuItem2 getAppointment(int position) {
      return appointments.get(position);
   }
   
   @Override
   public int getCount() {
      return appointments.size();
   }

   @Override
   public Object getItem(int position) {
      return getAppointment(position);
   }

   @Override
   public long getItemId(int position) {
      // Every position reports id 0, so rows are told apart by position only.
      return 0;
   }
   
   /**
    * Intrinsic size of the reminder toggle's background drawable, measured once in the constructor
    * and applied to each newly inflated toggle.
    */
   int toggleWidth, toggleHeight;
   Drawable toggleDrawable;

   @Override
   public View getView(int position, View view, ViewGroup parent) {
      MenuItem2 appointmentItem = getAppointment(position);
      
      boolean enableReminder = false;
      
      if (view == null) {
         holder = new AppointmentViewHolder();

         view = inflater.inflate(R.layout.adapter_patient_appointments, null);
         
            holder.appointmentLayout = (RelativeLayout) view.findViewById(R.id.relApptLayout);
            holder.doctorName = (TextView) view.findViewById(R.id.txtDoctorName);
            holder.dateTime = (TextView) view.findViewById(R.id.txtDateTime);
            holder.address = (TextView) view.findViewById(R.id.txtaddress);
            
            holder.reasonLayout = (RelativeLayout) view.findViewById(R.id.relReasonLayout);
            holder.reason = (TextView) view.findViewById(R.id.txtReason);
            holder.reminderToggle = (ToggleButton) view.findViewById(R.id.tbReminders);
            holder.changeReminders = (TextView) view.findViewById(R.id.txtChangeReminders);
            holder.cancelIndicator = (TextView) view.findViewById(R.id.txtCancelIndicator);
            holder.toggleHint = (TextView) view.findViewById(R.id.txtToggleHint);
            
            holder.doctorName.setTypeface(typeface);
            holder.dateTime.setTypeface(typeface);
            holder.address.setTypeface(typeface);
            holder.reason.setTypeface(typeface);
            
            {
               // Runs only for newly inflated rows.
               ViewGroup.LayoutParams params = holder.reminderToggle.getLayoutParams();
               params.width = toggleWidth;
               params.height = toggleHeight;
               holder.reminderToggle.setLayoutParams(params);
            }
         
         view.setTag(holder);
      }
      else {
         // A recycled row already holds its views in the tag, so the lookups and typeface setup
         // are not repeated.
         holder = (AppointmentViewHolder) view.getTag();
      }
      
      // Other payloads leave the reminder unchecked, hide the cancel indicator and clear the
      // touch listener.
      if (appointmentItem.payload != null && appointmentItem.payload instanceof Appointment) {
         Appointment appointment = (Appointment)appointmentItem.payload;
         
         holder.cancelled = appointment.isCancelled;
         
         {
            // The reminder counts as on only when both flags hold. For example, isReminderEnabled
            // true with canDisplayReminder false gives false, so the toggle is unchecked and the
            // change-reminders text is hidden.
            boolean remind = appointment.isReminderEnabled && appointment.canDisplayReminder ? true : false;
            
            enableReminder = remind;
         }
         
         // A null isCancelled is treated like false.
         if (appointment.isCancelled != null && appointment.isCancelled) {
            holder.cancelIndicator.setVisibility(View.VISIBLE);
         }
         else {
            holder.cancelIndicator.setVisibility(View.INVISIBLE);
         }
         
         // blocked toggle
         //////////////////////////////////////
         view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
               // The listener is set again on each bind because rows are recycled. It returns true
               // to consume touch events reaching the row while the appointment is cancelled. The
               // flag is read at touch time, so a later change to the same object takes effect
               // without rebinding.
               if (appointment.isCancelled != null && appointment.isCancelled) {
                  return true;
               }
               return false;
            }
         });
         //////////////////////////////////////
      }
      else {
         holder.cancelIndicator.setVisibility(View.INVISIBLE);
         view.setOnTouchListener(null);
      }
      
      // INVISIBLE keeps the text's space in the layout, and mode 0 below overrides this with GONE.
      holder.changeReminders.setVisibility(enableReminder ? View.VISIBLE : View.INVISIBLE);
      
      // mode 0: reminders are hidden
      if (remindersMode == 0) {
         holder.changeReminders.setVisibility(View.GONE);
         holder.reminderToggle.setVisibility(View.GONE);
         holder.toggleHint.setVisibility(View.GONE);
      }
      else {
         holder.reminderToggle.setVisibility(View.VISIBLE);
         holder.toggleHint.setVisibility(View.VISIBLE);
         
         //////////////////////////////////////
         
         final boolean enabled = enableReminder;
         
         // Setting a listener here replaces any listener left on a recycled toggle, so the
         // setChecked call below only reaches this empty one.
         holder.reminderToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean on) {}
         });
         //////////////////////////////////////
      }

      // Runs for every row whatever the mode, so a hidden toggle still holds the computed reminder
      // state.
      holder.reminderToggle.setChecked(enableReminder);
      
      // MenuItem2 fields map to row text: label to the doctor name, subtitle to the date and time,
      // and url to the address.
      holder.doctorName.setText(appointmentItem.label);
      
      holder.dateTime.setText(appointmentItem.subtitle);
      
      holder.address.setText(appointmentItem.url);
      
      String reason = appointmentItem.path;
      
      // A null or empty path removes the reason line with GONE, so it takes no space.
      if (reason != null && reason.length() > 0) {
         holder.reason.setVisibility(View.VISIBLE);
         holder.reason.setText(reason);
      }
      else {
         holder.reason.setVisibility(View.GONE);	
      }
      
      return view;
   }

   public AppointmentListAdapter(Context context) {
      this.context = context;
      
      Resources resources = context.getResources();
      // Only the drawable's intrinsic width and height are used, giving the toggle a fixed pixel
      // size that matches its artwork.
      this.toggleDrawable = resources.getDrawable(R.drawable.bg_toggle_remind_me_on);
      this.toggleHeight = toggleDrawable.getIntrinsicHeight();
      this.toggleWidth = toggleDrawable.getIntrinsicWidth();
      this.preferences = AppPreferences.getInstance(context);

      // Loaded once per adapter and applied to four text views of each new row.
      typeface =  Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
      placeholders = new ArrayList<Object>();
      
      inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }
}
