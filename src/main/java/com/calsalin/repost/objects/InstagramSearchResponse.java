/*
 * Tag search reply: status meta plus the list of matching Hashtag entries.
 */
package com.calsalin.repost.objects;

import java.util.ArrayList;

/** Instagram API tag search reply. */
public class InstagramSearchResponse {
	private Meta meta;
	private ArrayList<Hashtag> data;

	public Meta getMeta() {
		return meta;
	}

	public ArrayList<Hashtag> getData() {
		return data;
	}
}
