/*
 * Holds two strings, media_id and thumbnail_url, exposed through camel-case accessors that read
 * and write those underscore-named fields directly.
 */
package com.calsalin.repost.objects;

public class ShareUrlResponse {

	private String media_id;
	private String thumbnail_url;

	public String getMediaId() {
		return media_id;
	}

	public void setMediaId(String media_id) {
		this.media_id = media_id;
	}

	public String getThumbnailUrl() {
		return thumbnail_url;
	}

	public void setThumbnailUrl(String thumbnail_url) {
		this.thumbnail_url = thumbnail_url;
	}

}
