package com.calsalin.repost.objects;

import java.util.ArrayList;

/** Popular reposts from the app backend. */
public class PopularRepostsResponse {
	private ArrayList<Media> data;

	public ArrayList<Media> getData() {
		return data;
	}
}
