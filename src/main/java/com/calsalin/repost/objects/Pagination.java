package com.calsalin.repost.objects;

/** Instagram API {@code pagination}: absolute URL of the next page, or null. */
public class Pagination {
	/**
	 * Named like the JSON key. It is null on the last page.
	 */
	private String next_url;

	public String getNext_url() {
		return next_url;
	}
}
