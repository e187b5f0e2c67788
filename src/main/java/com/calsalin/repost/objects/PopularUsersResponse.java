package com.calsalin.repost.objects;

import java.util.ArrayList;

/** Popular users from the app backend. */
public class PopularUsersResponse {
	private ArrayList<User> data;

	public ArrayList<User> getData() {
		return data;
	}
}
