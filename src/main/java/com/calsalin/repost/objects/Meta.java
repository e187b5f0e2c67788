package com.calsalin.repost.objects;

/** Instagram API {@code meta}: status of a reply. */
public class Meta {
	private int code;
	private String error_type;
	private String error_message;

	public int getCode() {
		return code;
	}

	public String getError_message() {
		return error_message;
	}
}
