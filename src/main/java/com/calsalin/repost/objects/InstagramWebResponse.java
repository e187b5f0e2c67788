package com.calsalin.repost.objects;

import java.util.ArrayList;

/** Instagram API reply holding a page of users. */
public class InstagramWebResponse {
	private Meta meta;
	private Pagination pagination;
	private ArrayList<User> data;

	public Meta getMeta() {
		return meta;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public ArrayList<User> getData() {
		return data;
	}
}
