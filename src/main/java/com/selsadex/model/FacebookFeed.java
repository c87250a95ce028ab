package com.selsadex.model;

/**
 * A cached post of the lab's Facebook page (the facebook_feed table).
 */
public class FacebookFeed {
	public String feedId;
	public String message;
	public String pictureUrl;
	public String createdTime;
	public byte[] imageBytes;
	public int status;
}
