/*
 * Activity that also shows two popups over another activity: a short message popup that closes
 * itself, and a list popup whose rows pair a label with an icon. showListPopup records the calling
 * activity as the anchor, and onActivityResult later uses that anchor to resolve a picked content
 * URI into a path before reading the file's bytes through FileCache. The popupWindow field holds
 * whichever popup was shown last.
 */
package com.selsadex.view;

import com.selsadex.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsadex.model.FileCache;

public class PopupDialogRight extends Activity
{
    /**
     * Set only by showListPopup; onActivityResult passes it to FileCache.resolvePath when the
     * picked URI is a content URI.
     */
    Activity anchor;
    public PopupWindow popupWindow;
    AdapterView.OnItemClickListener itemClickListener;
    private FileCache uploader;

    public final void showMessagePopup(Activity activity, Point location, String msg, ViewInitializer listener)
    {
        // Both popup layouts are inflated into the popup container of the calling activity; -2 is
        // WRAP_CONTENT, so the window takes the size of its content.
        LinearLayout viewGroup = (LinearLayout)activity.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        View layout = layoutInflater.inflate(R.layout.pop_up_message_layout, viewGroup);
        popupWindow = new PopupWindow(layout, -2, -2);
        popupWindow.setContentView(layout);
        popupWindow.setFocusable(true);
        // The caller's initializer runs before the message text is set, so any text it puts into
        // txtPopUpMessagge is overwritten by msg.
        listener.initView(layout);
        TextView txtMessage = (TextView)layout.findViewById(R.id.txtPopUpMessagge);
        txtMessage.setText(msg);

        // Gravity 0 places the window by offset from the top-left corner, 30 pixels below the
        // given point; for example, point (100, 200) shows it at (100, 230).
        popupWindow.showAtLocation(layout, 0, location.x + 0, location.y + 30);
        // the message popup closes itself after one second
        final PopupWindow messagePopup = popupWindow;
        (new Handler()).postDelayed(new Runnable() {
            public final void run() {
                messagePopup.dismiss();
            }
        }, 1000);
    }


    /**
     * The name and icon arrays are read in parallel by position, so icon must have at least as
     * many entries as name.
     */
    public final void showListPopup(Activity activity, Point p, String[] name, int[] icon, AdapterView.OnItemClickListener listener)
    {
        anchor = activity;
        itemClickListener = listener;
        LinearLayout viewGroup = (LinearLayout)activity.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        View layout = layoutInflater.inflate(R.layout.popup_right_layout, viewGroup);
        popupWindow = new PopupWindow(layout, -2, -2);
        popupWindow.setContentView(layout);
        popupWindow.setFocusable(true);
        // Setting a background drawable is what lets the popup be dismissed by an outside touch on
        // older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        ListView popupList = (ListView)layout.findViewById(R.id.listViewpopup);
        popupList.setOnItemClickListener(itemClickListener);
        RowAdapter adapter = new RowAdapter(activity, name, icon);
        popupList.setAdapter(adapter);
        popupWindow.showAtLocation(layout, 0, p.x + 0, p.y + 30);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request code 104 returns a picked file: content URIs are turned into a path through the
        // anchor activity, while other URIs use their path part directly.
        if (requestCode == 104) {
            Uri uri = data.getData();
            String path = uri.toString();
            String filePath = null;
            if (path.contains("content")) {
                filePath = FileCache.resolvePath(anchor, uri);
            } else {
                filePath = uri.getPath();
            }
            // The extension returned here is not kept; the bytes are then read from the URI
            // itself, not from filePath.
            FileCache.getExtension(filePath);
            uploader = FileCache.getInstance(this);
            uploader.readBytes(uri);
        }
    }

    public interface ViewInitializer
    {
        void initView(View view);
    }

    /**
     * Array adapter that shows each label with the icon at the same index as its background.
     */
    public final class RowAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] values;
        private final int[] icon;

        public RowAdapter(Context context, String[] values, int[] icons) {
            super(context, R.layout.popup_right_row,
                    values);
            this.context = context;
            this.values = values;
            this.icon=icons;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.popup_right_row,
                    parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            textView.setText(values[position]);
            imageView.setBackgroundResource(icon[position]);
            return rowView;
        }
    }

}
