package com.calsalin.repost.objects;

/** Instagram API reply holding one post. */
public class InstagramMediaDetailsResponse {
	private Meta meta;
	private Media data;

	public Meta getMeta() {
		return meta;
	}

	public Media getData() {
		return data;
	}
}
