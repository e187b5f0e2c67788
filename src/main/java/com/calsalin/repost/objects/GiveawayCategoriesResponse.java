/*
 * Wraps a GiveawayCategory list; getData returns the stored list itself, not a copy.
 */
package com.calsalin.repost.objects;

import java.util.ArrayList;

public class GiveawayCategoriesResponse {
	private ArrayList<GiveawayCategory> data;

	public ArrayList<GiveawayCategory> getData() {
		return data;
	}

	public void setData(ArrayList<GiveawayCategory> data) {
		this.data = data;
	}

}
