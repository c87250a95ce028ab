package com.selsadex.controller.server;

import com.selsadex.model.ServerErrorMapper;

/**
 * Stores the given URL and the ServerErrorMapper instance obtained when the object is constructed.
 */
public final class ServerConnection{
    private ServerErrorMapper session;
    private String url;
    
    public ServerConnection(String url) {
        this.url = url;
        this.session = ServerErrorMapper.getInstance();
    }
}
