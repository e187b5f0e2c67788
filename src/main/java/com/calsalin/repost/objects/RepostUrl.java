/*
 * Holds one URL taken from the clipboard, together with the settings that go with it, and passes
 * it between Android components as a Parcelable. The public constructor seeds the URL to process
 * from the clipboard URL. Its getter falls back to the clipboard URL whenever the processed one is
 * null. Writing and reading the parcel walk the same nine fields in the same fixed order, so the
 * two methods must be changed together.
 */
package com.calsalin.repost.objects;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
public class RepostUrl implements Parcelable {
	private String regex;
	private boolean redirect;
	private String header;
	private String clipboardUrl;
	private String urlToProcess;
	private boolean notifyApp;
	private boolean notifyUser;
	private boolean retry;
	private long dbId;
	
	/**
	 * Leaves regex null, the three flags false and dbId at 0. urlToProcess starts equal to
	 * clipboardUrl, so an unprocessed URL reads the same through either getter.
	 */
	public RepostUrl(boolean redirect, String header, String clipboardUrl) {
		this.redirect = redirect;
		this.header = header;
		this.clipboardUrl = clipboardUrl;
		this.urlToProcess = clipboardUrl;
	}
	
	public String getRegex() {
		return regex;
	}
	
	public void setRegex(String regex) {
		this.regex = regex;
	}
	
	public boolean isRedirect() {
		return redirect;
	}
	
	public void setRedirect(boolean redirect) {
		this.redirect = redirect;
	}
	
	public String getHeader() {
		return header;
	}
	
	public void setHeader(String header) {
		this.header = header;
	}
	
	public String getClipboardUrl() {
		return clipboardUrl;
	}
	
	public void setClipboardUrl(String clipboardUrl) {
		this.clipboardUrl = clipboardUrl;
	}
	
	/**
	 * Returns clipboardUrl when urlToProcess is null, so calling setUrlToProcess(null) resets it
	 * to the clipboard value instead of exposing null.
	 */
	public String getUrlToProcess() {
		if(urlToProcess == null) {
			return clipboardUrl;
		}
		return urlToProcess;
	}
	
	public void setUrlToProcess(String urlToProcess) {
		this.urlToProcess = urlToProcess;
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
	
	public boolean isRetry() {
		return retry;
	}
	
	public void setRetry(boolean retry) {
		this.retry = retry;
	}
	
	public long getDbId() {
		return dbId;
	}
	
	public void setDbId(long dbId) {
		this.dbId = dbId;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.regex);
		dest.writeByte(this.redirect ? (byte) 1 : (byte) 0);
		dest.writeString(this.header);
		dest.writeString(this.clipboardUrl);
		dest.writeString(this.urlToProcess);
		dest.writeByte(this.notifyApp ? (byte) 1 : (byte) 0);
		dest.writeByte(this.notifyUser ? (byte) 1 : (byte) 0);
		dest.writeByte(this.retry ? (byte) 1 : (byte) 0);
		dest.writeLong(this.dbId);
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them, and any nonzero byte becomes
	 * true.
	 */
	protected RepostUrl(Parcel in) {
		this.regex = in.readString();
		this.redirect = in.readByte() != 0;
		this.header = in.readString();
		this.clipboardUrl = in.readString();
		this.urlToProcess = in.readString();
		this.notifyApp = in.readByte() != 0;
		this.notifyUser = in.readByte() != 0;
		this.retry = in.readByte() != 0;
		this.dbId = in.readLong();
	}
	
	public static final Parcelable.Creator<RepostUrl> CREATOR = new Parcelable.Creator<RepostUrl>() {
		@Override
		public RepostUrl createFromParcel(Parcel source) {
			return new RepostUrl(source);
		}
		
		@Override
		public RepostUrl[] newArray(int size) {
			return new RepostUrl[size];
		}
	};
}
