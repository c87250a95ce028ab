/*
 * Callback interface for a server operation: a start notice, network status changes, items
 * delivered as a list or one at a time, and a finish notice.
 */
package com.selsadex.controller.server;

import com.selsadex.model.AppUtils;
import com.selsadex.model.entity.Element2;

import java.util.ArrayList;

public interface ServerCallback {
    public void onStarted();

    public void onStatusChanged(AppUtils.ConfigType type);

    public void onItemsLoaded(ArrayList<Element2> items);
    
    public void onItemLoaded(Element2 item);

    public void onFinished();
}
