/*
 * Represents a user read from JSON, extended with local account fields (access token, active,
 * selected), and passed between components as a Parcelable. Follower and following counts come
 * from the nested Counts block and are formatted through InstagramUtils.formatNumber.
 * writeToParcel and the Parcel constructor share one field order, with a presence byte in front of
 * counts.
 */
package com.calsalin.repost.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.calsalin.repost.helpers.InstagramUtils;

/**
 * An Instagram user; also a saved account (access token, active, selected) kept as Gson JSON.
 */
public class User implements Parcelable {
	private String id;
	private String username;
	private String full_name;
	private String profile_picture;
	private String bio;
	private Counts counts;
	/**
	 * Stored as an int; isPrivate treats any non-zero value as private, for example 1.
	 */
	private int is_private;
	private String relationship;
	private String accessToken;
	private boolean active;
	private boolean selected;

	public User() {
	}

	public String getUserId() {
		return id;
	}

	public void setUserId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return username;
	}

	public void setUserName(String username) {
		this.username = username;
	}

	public String getFullName() {
		return full_name;
	}

	public String getProfilePicture() {
		return profile_picture;
	}

	public String getBio() {
		return bio;
	}

	/**
	 * A missing counts block is formatted as 0 instead of failing.
	 */
	public String getFollowersFormatted() {
		return InstagramUtils.formatNumber(counts == null ? 0 : counts.followed_by);
	}

	public String getFollowingFormatted() {
		return InstagramUtils.formatNumber(counts == null ? 0 : counts.follows);
	}

	public boolean isPrivate() {
		return is_private != 0;
	}

	public void setIsPrivate(int is_private) {
		this.is_private = is_private;
	}

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the id alone: two users with the same id but different tokens or flags are
		// equal, and two null ids are equal too.
		return o instanceof User && (id == null ? ((User) o).id == null : id.equals(((User) o).id));
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/** Instagram {@code counts}. */
	public static class Counts {
		private int media;
		private int follows;
		private int followed_by;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(username);
		dest.writeString(full_name);
		dest.writeString(profile_picture);
		dest.writeString(bio);
		// Presence byte: 1 is followed by media, follows and followed_by, 0 by nothing.
		dest.writeByte(counts == null ? (byte) 0 : (byte) 1);
		if (counts != null) {
			dest.writeInt(counts.media);
			dest.writeInt(counts.follows);
			dest.writeInt(counts.followed_by);
		}
		dest.writeInt(is_private);
		dest.writeString(relationship);
		dest.writeString(accessToken);
		dest.writeByte(active ? (byte) 1 : (byte) 0);
		dest.writeByte(selected ? (byte) 1 : (byte) 0);
	}

	/**
	 * Must read the same types in the same order as writeToParcel, or later fields get shifted
	 * values.
	 */
	protected User(Parcel in) {
		id = in.readString();
		username = in.readString();
		full_name = in.readString();
		profile_picture = in.readString();
		bio = in.readString();
		if (in.readByte() != 0) {
			counts = new Counts();
			counts.media = in.readInt();
			counts.follows = in.readInt();
			counts.followed_by = in.readInt();
		}
		is_private = in.readInt();
		relationship = in.readString();
		accessToken = in.readString();
		active = in.readByte() != 0;
		selected = in.readByte() != 0;
	}

	/**
	 * Android's Parcelable machinery uses this static field to rebuild User objects, including the
	 * nested user inside a Media parcel.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
