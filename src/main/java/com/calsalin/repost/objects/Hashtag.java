/*
 * Tag data holding a name and a media count.
 */
package com.calsalin.repost.objects;

/** Instagram tag: {@code {name, media_count}}. */
public class Hashtag {
	private String name;
	private int media_count;

	public String getName() {
		return name;
	}

	public int getMedia_count() {
		return media_count;
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses only the name, with both names null counting as equal, so tags with
		// different counts still match.
		return o instanceof Hashtag && (name == null ? ((Hashtag) o).name == null : name.equals(((Hashtag) o).name));
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
