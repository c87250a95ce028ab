package com.selsadex.metropolis.controller;

import com.selsadex.model.Attachment3;

import java.util.ArrayList;

/**
 *
 * This interface is used to notify listeners of the asynchronous loading of feeds
 *
 */

public interface FeedLoadListener {

    /**
     * This method is raised when feed loading is complete
     * @param feeds The loaded feed items
     */

    void onFeedLoaded(ArrayList<Attachment3> feeds);

}
