package com.calsalin.repost.objects;

/** Result of a network call: the body or redirect target, or an error code (numeric string) with its message. */
public class WebResponse {
	private String result;
	private String error;
	private String message;
	private int messageResId;

	public WebResponse(String result) {
		this.result = result;
	}

	public WebResponse(String error, String message, int messageResId) {
		this.error = error;
		this.message = message;
		this.messageResId = messageResId;
	}

	public String getResult() {
		return result;
	}

	public String getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public int getMessageResId() {
		return messageResId;
	}
}
