/*
 * Carries one string and four int counters and lets Android pass them between components as a
 * Parcelable; writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.calsalin.repost.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class Basics implements Parcelable{

    private String lastRefresh;
	private int newFollowers;
	private int newUnfollowers;
	private int areNotFollowingYouBack;
	private int youAreNotFollowingBack;

    /**
     * Android uses this creator to rebuild instances from a parcel; newArray gives an array of
     * nulls of the requested size.
     */
    public static final Parcelable.Creator<Basics> CREATOR = new Parcelable.Creator<Basics>() {
        public Basics createFromParcel(
                Parcel parcel) {

            return new Basics(parcel);
        }

        public Basics[] newArray(int size) {

            return new Basics[size];
        }

    };


    /**
     * Reads the fields in exactly the order writeToParcel writes them, the string first and then
     * the four ints; swapping any two ints would silently mix up the counts.
     */
    protected Basics(Parcel in) {

        lastRefresh=in.readString();
        newFollowers=in.readInt();
        newUnfollowers=in.readInt();
        areNotFollowingYouBack=in.readInt();
        youAreNotFollowingBack=in.readInt();
    }

    /**
     * Leaves the string null and every counter at zero until the setters fill them.
     */
    public Basics() {

    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastRefresh);
        dest.writeInt(newFollowers);
        dest.writeInt(newUnfollowers);
        dest.writeInt(areNotFollowingYouBack);
        dest.writeInt(youAreNotFollowingBack);

    }

    public String getLastRefresh() {
		return lastRefresh;
	}
	public void setLastRefresh(String lastRefresh) {
		this.lastRefresh = lastRefresh;
	}
	public int getNewFollowers() {
		return newFollowers;
	}
	public void setNewFollowers(int newFollowers) {
		this.newFollowers = newFollowers;
	}
	public int getNewUnfollowers() {
		return newUnfollowers;
	}
	public void setNewUnfollowers(int newUnfollowers) {
		this.newUnfollowers = newUnfollowers;
	}
	public int getAreNotFollowingYouBack() {
		return areNotFollowingYouBack;
	}
	public void setAreNotFollowingYouBack(int areNotFollowingYouBack) {
		this.areNotFollowingYouBack = areNotFollowingYouBack;
	}
	public int getYouAreNotFollowingBack() {
		return youAreNotFollowingBack;
	}
	public void setYouAreNotFollowingBack(int youAreNotFollowingBack) {
		this.youAreNotFollowingBack = youAreNotFollowingBack;
	}



}
