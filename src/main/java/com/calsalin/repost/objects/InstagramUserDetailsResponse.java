package com.calsalin.repost.objects;

/** Instagram API reply holding one user. */
public class InstagramUserDetailsResponse {
	private Meta meta;
	private User data;

	public Meta getMeta() {
		return meta;
	}

	public User getData() {
		return data;
	}
}
