/*
 * Models one post gathered from two JSON shapes, flat fields from the app backend or database and
 * nested Instagram API objects, plus state the app sets while showing or queueing it. Instances
 * travel between Android components as a Parcelable: writeToParcel and the Parcel constructor walk
 * every field in one fixed order, using presence bytes for optional nested objects and -1 for a
 * missing like or comment count. The nested Images, Videos, Image and Count types are filled only
 * from JSON or by the parcel helpers, which can set their private fields because they are nested
 * in Media.
 */
package com.calsalin.repost.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A post: the flat resolver/database fields, the Instagram API objects and local UI/queue state.
 */
public class Media implements Parcelable {
	// Resolver and database fields
	private long id;
	private String media_id;
	private String url;
	private String image;
	private String video;
	private String thumbnail;
	private String username;
	private String profile_picture;
	private String caption;
	private double aspect_ratio;
	/**
	 * Has a getter but no setter; within this class only the parcel constructor assigns it.
	 */
	private String error;
	// Instagram API fields
	private Images images;
	private Videos videos;
	private User user;
	private Count likes;
	private Count comments;
	private boolean user_has_liked;
	private String created_time;
	/**
	 * Post kind as text; isVideo compares it with "video".
	 */
	private String type;
	// Local state
	private long createdAt;
	private long repostedAt;
	private boolean wasShown;
	private boolean enableRetry;
	private boolean loading;
	private boolean notifyApp;
	private boolean notifyUser;
	private String urlBeforeRedirect;
	private int retryCount;
	private int width;
	private int height;

	public Media() {
	}

	/**
	 * Only url is set; every other field keeps its default.
	 */
	public Media(String url) {
		this.url = url;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMedia_id() {
		return media_id;
	}

	public void setMedia_id(String media_id) {
		this.media_id = media_id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getProfile_picture() {
		return profile_picture;
	}

	public void setProfile_picture(String profile_picture) {
		this.profile_picture = profile_picture;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public double getAspect_ratio() {
		return aspect_ratio;
	}

	public void setAspect_ratio(double aspect_ratio) {
		this.aspect_ratio = aspect_ratio;
	}

	public String getError() {
		return error;
	}

	public Images getImages() {
		return images;
	}

	public Videos getVideos() {
		return videos;
	}

	public User getUser() {
		return user;
	}

	public Count getLikes() {
		return likes;
	}

	public Count getComments() {
		return comments;
	}

	public boolean userHasLiked() {
		return user_has_liked;
	}

	public String getCreatedTime() {
		return created_time;
	}

	/**
	 * True when type is "video" or a videos block exists, so a post with videos counts as video
	 * even when type is null.
	 */
	public boolean isVideo() {
		return "video".equals(type) || videos != null;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getRepostedAt() {
		return repostedAt;
	}

	public void setRepostedAt(long repostedAt) {
		this.repostedAt = repostedAt;
	}

	public boolean wasShown() {
		return wasShown;
	}

	public void setWasShown(boolean wasShown) {
		this.wasShown = wasShown;
	}

	public boolean isEnableRetry() {
		return enableRetry;
	}

	public void setEnableRetry(boolean enableRetry) {
		this.enableRetry = enableRetry;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isNotifyApp() {
		return notifyApp;
	}

	public void setNotifyApp(boolean notifyApp) {
		this.notifyApp = notifyApp;
	}

	public boolean isNotifyUser() {
		return notifyUser;
	}

	public void setNotifyUser(boolean notifyUser) {
		this.notifyUser = notifyUser;
	}

	public String getUrlBeforeRedirect() {
		return urlBeforeRedirect;
	}

	public void setUrlBeforeRedirect(String urlBeforeRedirect) {
		this.urlBeforeRedirect = urlBeforeRedirect;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** Instagram {@code images}: the renditions of a post. */
	public static class Images {
		private Image thumbnail;
		private Image low_resolution;
		private Image standard_resolution;

		public Image getThumbnail() {
			return thumbnail;
		}

		/** URL of the biggest rendition there is. */
		public String getEnhancedResolution() {
			// Falls back from standard to low to thumbnail; with only low_resolution present its
			// url is returned, and with none of the three the result is null.
			Image best = standard_resolution != null ? standard_resolution : low_resolution != null ? low_resolution : thumbnail;
			return best == null ? null : best.url;
		}

		public int getMediaRealWidth() {
			// Reads only the standard rendition: with just low_resolution present this returns 0.
			return standard_resolution == null ? 0 : standard_resolution.width;
		}

		public int getMediaRealHeight() {
			return standard_resolution == null ? 0 : standard_resolution.height;
		}
	}

	/** Instagram {@code videos}. */
	public static class Videos {
		private Image standard_resolution;

		public Image getStandard_resolution() {
			return standard_resolution;
		}
	}

	/** One rendition: {@code {url, width, height}}. */
	public static class Image {
		private String url;
		private int width;
		private int height;

		public String getUrl() {
			return url;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	/** Instagram {@code likes} / {@code comments}. */
	public static class Count {
		private int count;

		public int getCount() {
			return count;
		}
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout: the Parcel constructor must read the same types in the
		// same sequence, or every later field shifts.
		dest.writeLong(id);
		dest.writeString(media_id);
		dest.writeString(url);
		dest.writeString(image);
		dest.writeString(video);
		dest.writeString(thumbnail);
		dest.writeString(username);
		dest.writeString(profile_picture);
		dest.writeString(caption);
		dest.writeDouble(aspect_ratio);
		dest.writeString(error);
		// Presence byte 1 is followed by the three renditions, 0 by nothing; each rendition then
		// adds its own presence byte in writeImage.
		dest.writeByte(images == null ? (byte) 0 : (byte) 1);
		if (images != null) {
			writeImage(dest, images.thumbnail);
			writeImage(dest, images.low_resolution);
			writeImage(dest, images.standard_resolution);
		}
		dest.writeByte(videos == null ? (byte) 0 : (byte) 1);
		if (videos != null) {
			writeImage(dest, videos.standard_resolution);
		}
		// User goes in as a nested Parcelable with its class name and is read back with User's
		// class loader.
		dest.writeParcelable(user, flags);
		// -1 marks a missing Count; a count of 12 round-trips as 12 and a null Count as null.
		dest.writeInt(likes == null ? -1 : likes.count);
		dest.writeInt(comments == null ? -1 : comments.count);
		// Each boolean takes one byte, 1 for true and 0 for false.
		dest.writeByte(user_has_liked ? (byte) 1 : (byte) 0);
		dest.writeString(created_time);
		dest.writeString(type);
		dest.writeLong(createdAt);
		dest.writeLong(repostedAt);
		dest.writeByte(wasShown ? (byte) 1 : (byte) 0);
		dest.writeByte(enableRetry ? (byte) 1 : (byte) 0);
		dest.writeByte(loading ? (byte) 1 : (byte) 0);
		dest.writeByte(notifyApp ? (byte) 1 : (byte) 0);
		dest.writeByte(notifyUser ? (byte) 1 : (byte) 0);
		dest.writeString(urlBeforeRedirect);
		dest.writeInt(retryCount);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	/**
	 * Mirror of writeToParcel; a field added there must be read here at the same position.
	 */
	protected Media(Parcel in) {
		id = in.readLong();
		media_id = in.readString();
		url = in.readString();
		image = in.readString();
		video = in.readString();
		thumbnail = in.readString();
		username = in.readString();
		profile_picture = in.readString();
		caption = in.readString();
		aspect_ratio = in.readDouble();
		error = in.readString();
		// A non-zero byte means the block follows; the Images object is built even when all three
		// renditions come back null.
		if (in.readByte() != 0) {
			images = new Images();
			images.thumbnail = readImage(in);
			images.low_resolution = readImage(in);
			images.standard_resolution = readImage(in);
		}
		if (in.readByte() != 0) {
			videos = new Videos();
			videos.standard_resolution = readImage(in);
		}
		user = in.readParcelable(User.class.getClassLoader());
		likes = readCount(in);
		comments = readCount(in);
		user_has_liked = in.readByte() != 0;
		created_time = in.readString();
		type = in.readString();
		createdAt = in.readLong();
		repostedAt = in.readLong();
		wasShown = in.readByte() != 0;
		enableRetry = in.readByte() != 0;
		loading = in.readByte() != 0;
		notifyApp = in.readByte() != 0;
		notifyUser = in.readByte() != 0;
		urlBeforeRedirect = in.readString();
		retryCount = in.readInt();
		width = in.readInt();
		height = in.readInt();
	}

	/**
	 * Writes a presence byte, then url, width and height only for a non-null rendition, the layout
	 * readImage expects.
	 */
	private static void writeImage(Parcel dest, Image image) {
		dest.writeByte(image == null ? (byte) 0 : (byte) 1);
		if (image != null) {
			dest.writeString(image.url);
			dest.writeInt(image.width);
			dest.writeInt(image.height);
		}
	}

	/**
	 * The presence byte comes first; 0 means no further bytes belong to this rendition.
	 */
	private static Image readImage(Parcel in) {
		if (in.readByte() == 0) {
			return null;
		}
		Image image = new Image();
		image.url = in.readString();
		image.width = in.readInt();
		image.height = in.readInt();
		return image;
	}

	/**
	 * Turns the -1 sentinel back into null; since the check is value < 0, any negative count also
	 * reads as missing.
	 */
	private static Count readCount(Parcel in) {
		int value = in.readInt();
		if (value < 0) {
			return null;
		}
		Count count = new Count();
		count.count = value;
		return count;
	}

	/**
	 * Android's Parcelable machinery uses this static field to rebuild Media objects, and arrays
	 * of them through newArray.
	 */
	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		@Override
		public Media createFromParcel(Parcel source) {
			return new Media(source);
		}

		@Override
		public Media[] newArray(int size) {
			return new Media[size];
		}
	};
}
