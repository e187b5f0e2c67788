package com.calsalin.repost.objects;

import java.util.ArrayList;

/** Instagram API reply holding a page of posts. */
public class InstagramMediaResponse {
	private Meta meta;
	private Pagination pagination;
	private ArrayList<Media> data;

	public Meta getMeta() {
		return meta;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public ArrayList<Media> getData() {
		return data;
	}
}
