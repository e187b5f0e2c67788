/*
 * Persists app settings and account data in the private "preferences" SharedPreferences file,
 * committing each change synchronously. Simple values (token, paste-dialog flag, single user) are
 * stored directly. The account list under "Users" is stored as Gson JSON, and each method that
 * changes it reads, edits and rewrites the whole list. Access tokens are encrypted with the
 * package name when an account is saved and decrypted when accounts are read. Per-account search
 * histories live under keys built from the user id, and removing or logging off an account wipes
 * them.
 */
package com.calsalin.repost.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsalin.repost.objects.Hashtag;
import com.calsalin.repost.objects.User;
import com.utils.iab.SecurityUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PreferenceHelper {
	public static final String PREFERENCE_TOKEN = "Token";
	public static final String PREFERENCE_SERVICE = "Service";
	public static final String PREFERENCE_SHOW_DIALOG = "ShowDialog";
	public static final String PREFERENCE_USER = "User";
	public static final String PREFERENCE_USERS = "Users";

	public static final String PREFERENCE_SEARCH_USERS = "SearchedUsers";
	public static final String PREFERENCE_SEARCH_HASHTAGS = "SearchedHashtags";

	public static void saveToken(Context context, String token) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		editor.putString(PREFERENCE_TOKEN, token);

		editor.commit();

	}

	public static String getToken(Context context) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		// Returns null until saveToken has stored a value.
		return settings.getString(PREFERENCE_TOKEN, null);

	}

	public static void saveShowPasteDialog(Context context, boolean show) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(PREFERENCE_SHOW_DIALOG, show);

		editor.commit();

	}

	public static boolean getShowPasteDialog(Context context) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		// Defaults to true, so the dialog shows until it is turned off.
		return settings.getBoolean(PREFERENCE_SHOW_DIALOG, true);

	}

	public static void saveUser(Context context, User user) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		Gson gson = new Gson();

		editor.putString(PREFERENCE_USER, gson.toJson(user));

		editor.commit();

	}

	public static User getUser(Context context) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		Gson gson = new Gson();

		// When nothing is stored the string is null and Gson returns null, so callers get null
		// rather than an empty User.
		return gson.fromJson(settings.getString(PREFERENCE_USER, null), User.class);

	}

	/**
	 * Adds or replaces an account and makes it the only active one. Every stored entry is
	 * deactivated, an entry whose id matches case-insensitively is dropped, and the given user is
	 * appended last; for stored [A active, B] and a new B' the result is [A inactive, B' active].
	 */
	public static void saveToUsers(Context context, User user) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		ArrayList<User> users = null;

		String json = settings.getString(PREFERENCE_USERS, null);

		if (json != null) {

			Gson gson = new Gson();

			Type type = new TypeToken<Collection<User>>() {
			}.getType();

			users = gson.fromJson(json, type);

		} else {

			users = new ArrayList<User>();

		}

		User toDelete = null;

		for (User temp : users) {
			temp.setActive(false);
			// With no break, the last matching entry is the one removed.
			if (temp.getUserId().equalsIgnoreCase(user.getUserId()))
				toDelete = temp;
		}

		if (toDelete != null)
			users.remove(toDelete);

		// Mutates the caller's object: after this call its access token holds the encrypted form
		// rather than the plain one.
		user.setActive(true);
		user.setAccessToken(SecurityUtils.encryptString(user.getAccessToken(),
				context.getPackageName()));

		users.add(user);

		Gson gson = new Gson();

		editor.putString(PREFERENCE_USERS, gson.toJson(users));

		editor.commit();
	}

	public static void logOff(Context context) {

        // The active user must be found before the list is cleared, since its id selects which
        // search histories to wipe.
        User temp=getActiveUser(context);

        if(temp!=null) {
            saveSearchForUsers(context, temp.getUserId(),null);
            saveSearchForHashtags(context, temp.getUserId(), null);
        }

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

        // SharedPreferences treats a null value as removal, so later reads see no account list.
        editor.putString(PREFERENCE_USERS, null);

		editor.commit();
	}

	// GETS ACTIVE USER
	public static User getActiveUser(Context context) {

		// Returns the first stored user whose active flag is set, with its token decrypted, or
		// null when no list is stored or none is active.
		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		ArrayList<User> users = null;

		String json = settings.getString(PREFERENCE_USERS, null);

        if (json != null) {

	            Gson gson = new Gson();

	            Type type = new TypeToken<Collection<User>>() {
	            }.getType();

	            users = gson.fromJson(json, type);

	            if (users != null) {

                for (User temp : users)
                    if (temp.isActive()) {
                        temp.setAccessToken(SecurityUtils.decryptString(
                                temp.getAccessToken(), context.getPackageName()));

                        return temp;
                    }
            }
		}

		return null;

	}

	/**
	 * Deletes the first account whose id matches case-insensitively, together with its two search
	 * histories; the list is only rewritten when a match was found.
	 */
	public static void removeUser(Context context, User user) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		ArrayList<User> users = null;

		String json = settings.getString(PREFERENCE_USERS, null);

		if (json != null) {
			Gson gson = new Gson();

			Type type = new TypeToken<Collection<User>>() {
			}.getType();

			users = gson.fromJson(json, type);

            if(users != null) {

                User toDelete = null;

                for (User temp : users) {
                    if (user.getUserId().equalsIgnoreCase(temp.getUserId())) {
                        toDelete = temp;
                        break;
                    }
                }

                if (toDelete != null) {

                    users.remove(toDelete);

                    saveSearchForUsers(context,toDelete.getUserId(),null);
                    saveSearchForHashtags(context,toDelete.getUserId(),null);

                    SharedPreferences.Editor editor = settings.edit();

                    editor.putString(PREFERENCE_USERS, new Gson().toJson(users));

                    editor.commit();
                }

            }
        }

	}

	/**
	 * Ensures some account is active: if the stored list is non-empty and no entry is active, the
	 * first entry is marked active and the list saved. Returns true for any non-empty list,
	 * whether or not anything was written, and false when no list is stored or it is empty.
	 */
	public static boolean setActiveUserIfNone(Context context) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		ArrayList<User> users = null;

		String json = settings.getString(PREFERENCE_USERS, null);

		if (json != null) {
			Gson gson = new Gson();

			Type type = new TypeToken<Collection<User>>() {
			}.getType();

			users = gson.fromJson(json, type);

			if (users != null && users.size() > 0) {

				boolean active = false;
				for (User temp : users) {
					temp.setSelected(false);
					if (temp.isActive()) {
						active = true;
					}
				}

				if (!active) {

					users.get(0).setActive(true);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(PREFERENCE_USERS,
							new Gson().toJson(users));
					editor.commit();
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns every stored account with its token decrypted, or null when no list is stored.
	 */
	public static ArrayList<User> getAllUsers(Context context) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		ArrayList<User> users = null;

		String json = settings.getString(PREFERENCE_USERS, null);

		if (json != null) {

			Gson gson = new Gson();

			Type type = new TypeToken<Collection<User>>() {
			}.getType();

			users = gson.fromJson(json, type);

			for (User temp : users) {
				temp.setAccessToken(SecurityUtils.decryptString(temp
						.getAccessToken(), context.getPackageName()));
			}

		}

		return users;
	}

	/**
	 * Stores a search history under the key id + "searchUsers", for example "42searchUsers" for id
	 * "42". Passing null writes the JSON text null, which getSearchForUsers reads back as null.
	 */
	public static void saveSearchForUsers(Context context, String id,
			ArrayList<User> users) {

        if (users != null) {

            // Drops repeats as judged by User equals and hashCode, keeps first-seen order, and
            // writes the result back into the caller's list.
            Set<User> hs = new LinkedHashSet<User>();

            hs.addAll(users);
            users.clear();
            users.addAll(hs);

        }

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		Gson gson = new Gson();

		editor.putString(id + "searchUsers",
				gson.toJson(users));

		editor.commit();

	}

	public static ArrayList<User> getSearchForUsers(
			Context context, String id) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		// Returns null when nothing was saved for this id.
		String json = settings.getString(id + "searchUsers", null);

		if (json != null) {

			Gson gson = new Gson();

			Type type = new TypeToken<Collection<User>>() {
			}.getType();

			return gson.fromJson(json, type);

		}

		return null;

	}

	/**
	 * Same scheme as saveSearchForUsers, with keys ending in "searchHashtags" and Hashtag equality
	 * used for de-duplication.
	 */
	public static void saveSearchForHashtags(Context context, String id,
			ArrayList<Hashtag> hashtags) {

		if (hashtags != null) {

			Set<Hashtag> hs = new LinkedHashSet<Hashtag>();

			hs.addAll(hashtags);
			hashtags.clear();
			hashtags.addAll(hs);

		}
		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		Gson gson = new Gson();

		editor.putString(id + "searchHashtags",
				gson.toJson(hashtags));

		editor.commit();

	}

	public static ArrayList<Hashtag> getSearchForHashtags(
			Context context, String id) {

		SharedPreferences settings = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);

		String json = settings.getString(id + "searchHashtags", null);

		if (json != null) {

			Gson gson = new Gson();

			Type type = new TypeToken<Collection<Hashtag>>() {
			}.getType();

			return gson.fromJson(json, type);

		}

		return null;

	}
}
