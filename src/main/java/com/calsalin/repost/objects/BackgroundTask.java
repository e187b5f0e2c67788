/*
 * Carries one job for a background worker: a numeric type plus either a RepostUrl, or a Media with
 * an optional path, and an ErrorHandler attached after construction.
 */
package com.calsalin.repost.objects;

import com.calsalin.repost.helpers.ErrorHandler;

/**
 * A job for BackgroundWorkerThread. Types: 1 process url, 2 download image, 3 download user image,
 * 4 download video, 5 requery user, 6 requery media.
 */
public class BackgroundTask {
	private int type;
	private RepostUrl url;
	private Media media;
	private String path;
	private ErrorHandler errorHandler;

	/**
	 * For link-based jobs; media and path stay null.
	 */
	public BackgroundTask(int type, RepostUrl url) {
		this.type = type;
		this.url = url;
	}

	public BackgroundTask(int type, Media media, String path) {
		this.type = type;
		this.media = media;
		this.path = path;
	}

	/**
	 * Same as the three-argument form with a null path.
	 */
	public BackgroundTask(int type, Media media) {
		this(type, media, null);
	}

	public int getType() {
		return type;
	}

	public RepostUrl getUrl() {
		return url;
	}

	public Media getMedia() {
		return media;
	}

	/**
	 * Replaces the carried media, so later getMedia calls see the new object.
	 */
	public void setMedia(Media media) {
		this.media = media;
	}

	public String getPath() {
		return path;
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}
}
