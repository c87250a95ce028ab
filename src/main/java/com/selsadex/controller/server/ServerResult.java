package com.selsadex.controller.server;

import com.selsadex.model.AppUtils;

public final class ServerResult {
    /**
     * Raw response text. It is null when no request was made, for example without a network
     * connection.
     */
    public String message = null;
    public AppUtils.ConfigType status;
    
    public ServerResult(String message, AppUtils.ConfigType status) {
        this.message = message;
        this.status = status;
    }
}
