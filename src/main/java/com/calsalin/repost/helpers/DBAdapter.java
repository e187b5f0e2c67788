/*
 * Stores media records in one SQLite table, "media", and reads them back as Media objects, with
 * the url column as the lookup key for most updates and deletes. Constructing a DBAdapter calls
 * DatabaseHelper.getInstance, which on its first call opens the writable database into the static
 * sDatabase; every adapter method then works through that shared handle. The reposted_at column
 * splits rows into two sets: insertMedia stores 0, updateRepostedMedia stores a time, and
 * getMediaNew and getMediaReposted filter on whether it is above zero. The was_shown flag does the
 * same job for notifications, read by getMediaForNotification and set in bulk by updateShownMedia.
 * Most read and delete methods catch exceptions and return null, false or -1 instead of throwing.
 */
package com.calsalin.repost.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.calsalin.repost.objects.Media;
import com.calsalin.repost.objects.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DBAdapter {
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";

    private final DatabaseHelper DBHelper;
    /**
     * Holds the application context, not the caller's context; both the constructor and
     * getInstance overwrite it on every call.
     */
    private static Context mContext;
    /**
     * Shared by all DBAdapter instances and assigned only on the first getInstance call, so any
     * adapter method that runs before a DBAdapter has been constructed finds it null.
     */
    private static SQLiteDatabase sDatabase;

    private static final String DATABASE_NAME = "repostdb";

    public static boolean wasDeleted=false;

    /**
     * SQLiteOpenHelper compares this number with the one stored in the database file and calls
     * onUpgrade when the file's number is lower, so a schema change needs both a higher number
     * here and a matching branch in onUpgrade.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Fresh installs get every column at once from this statement, including the three that
     * onUpgrade adds to older files, so a new column must be added both here and in onUpgrade.
     */
    private static final String DB_CREATE_MEDIA =
            " CREATE TABLE media (" +
                    "id INTEGER PRIMARY KEY," +
                    "created_at INTEGER" + COMMA_SEP +
                    "was_shown INTEGER" + COMMA_SEP +
                    "reposted_at INTEGER" + COMMA_SEP +
                    "url TEXT" + COMMA_SEP +
                    "media_id TEXT" + COMMA_SEP +
                    "aspect_ratio REAL" + COMMA_SEP +
                    "image TEXT" + COMMA_SEP +
                    "video TEXT" + COMMA_SEP +
                    "profile_picture TEXT" + COMMA_SEP +
                    "thumbnail TEXT" + COMMA_SEP +
                    "caption TEXT" + COMMA_SEP +
                    "username TEXT" +
                    ")";

    /**
     * Keeps one open helper per process so that every adapter shares a single connection instead
     * of opening its own.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static DatabaseHelper instance;


        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * The first call builds the helper from the application context, so no Activity is held
         * past its lifetime, then opens the writable database and stores it in sDatabase; later
         * calls only refresh mContext and return the same instance.
         */
        public static DatabaseHelper getInstance(Context context)
        {
            if(instance==null)
            {
                instance=new DatabaseHelper(context.getApplicationContext());
                sDatabase= instance.getWritableDatabase();
                // Write-ahead logging exists only from API 11, and it lets reads continue while a
                // write is in progress.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    sDatabase.enableWriteAheadLogging();
                }
            }
            mContext=context.getApplicationContext();
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs this only when the database file does not yet exist, which is
            // why it creates the full version 3 table directly.
            db.execSQL(DB_CREATE_MEDIA);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Add the columns that older schema versions lack
            if(oldVersion==1)
            {
                // A version 1 file lacks all three columns. An SQLException here is printed and
                // not rethrown, so the upgrade still completes, but any ALTER left after the
                // failing one in the same block does not run.
                try{
                    db.execSQL("ALTER TABLE " + "media" + " ADD COLUMN " + "created_at" + " " + INTEGER_TYPE);
                    db.execSQL("ALTER TABLE " + "media" + " ADD COLUMN " + "was_shown" + " " + INTEGER_TYPE);
                    db.execSQL("ALTER TABLE " + "media" + " ADD COLUMN " + "reposted_at" + " " + INTEGER_TYPE);
                }catch (SQLException ex){ex.printStackTrace();}
            }

            if(oldVersion==2)
            {
                try{
                    // A version 2 file already has created_at and was_shown and needs only
                    // reposted_at.
                    db.execSQL("ALTER TABLE " + "media" + " ADD COLUMN " + "reposted_at" + " " + INTEGER_TYPE);
                }catch (SQLException ex){ex.printStackTrace();}
            }
        }
    }

    /**
     * Only calls getInstance, which opens the database on first use, so creating an adapter is
     * cheap after the first time.
     */
    public DBAdapter(Context context) {
        mContext=context.getApplicationContext();
        DBHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * The database assigns the id because id is an INTEGER PRIMARY KEY. url has no unique
     * constraint, so inserting the same url twice makes two rows; existsInDb can be checked first.
     * Returns the new row id, or -1 as SQLiteDatabase.insert reports a failure.
     */
    public long insertMedia(Media media){
        ContentValues initialValues = new ContentValues();
        initialValues.put("aspect_ratio", media.getAspect_ratio());
        initialValues.put("image", media.getImage());
        initialValues.put("video", media.getVideo());
        initialValues.put("media_id", media.getMedia_id());
        initialValues.put("profile_picture", media.getProfile_picture());
        initialValues.put("thumbnail", media.getThumbnail());
        initialValues.put("url", media.getUrl());
        initialValues.put("username", media.getUsername());
        initialValues.put("caption", media.getCaption());

        // Stamped here from the wall clock in milliseconds rather than taken from the Media
        // object; getMediaNew sorts on it and getMediaForNotification compares its calendar day
        // with today.
        initialValues.put("created_at", System.currentTimeMillis());
        initialValues.put("was_shown", media.wasShown());
        // Zero marks the row as not yet reposted, so it is returned by getMediaNew and not by
        // getMediaReposted.
        initialValues.put("reposted_at", 0);

        return sDatabase.insert("media", null, initialValues);

    }

    /**
     * Finds rows by url and rewrites the content columns, leaving url, created_at and reposted_at
     * as they are. Returns the number of rows changed: 0 when the url is unknown, and more than 1
     * if the url was inserted twice.
     */
    public long updateMedia(Media media){
        ContentValues initialValues = new ContentValues();

        initialValues.put("aspect_ratio", media.getAspect_ratio());
        initialValues.put("image", media.getImage());
        initialValues.put("video", media.getVideo());
        initialValues.put("media_id", media.getMedia_id());
        initialValues.put("profile_picture", media.getProfile_picture());
        initialValues.put("thumbnail", media.getThumbnail());
        initialValues.put("username", media.getUsername());
        initialValues.put("caption", media.getCaption());
        initialValues.put("was_shown", media.wasShown());

        return sDatabase.update("media", initialValues,"url=?", new String[]{String.valueOf(media.getUrl())});

    }

    /**
     * Finds the row by the address it was stored under, getUrlBeforeRedirect, and also writes the
     * new getUrl value, so later lookups by url must use the redirected address.
     */
    public long updateMediaRedirect(Media media){
        ContentValues initialValues = new ContentValues();

        initialValues.put("aspect_ratio", media.getAspect_ratio());
        initialValues.put("image", media.getImage());
        initialValues.put("video", media.getVideo());
        initialValues.put("media_id", media.getMedia_id());
        initialValues.put("profile_picture", media.getProfile_picture());
        initialValues.put("thumbnail", media.getThumbnail());
        initialValues.put("username", media.getUsername());
        initialValues.put("caption", media.getCaption());
        initialValues.put("was_shown", media.wasShown());
        initialValues.put("url", media.getUrl());

        return sDatabase.update("media", initialValues,"url=?", new String[]{String.valueOf(media.getUrlBeforeRedirect())});

    }

    /**
     * Changes only the profile_picture column of the rows whose url matches this media.
     */
    public long updateMediaProfilePicture(Media media){
        ContentValues initialValues = new ContentValues();
        initialValues.put("profile_picture", media.getProfile_picture());
        return sDatabase.update("media", initialValues,"url=?", new String[]{String.valueOf(media.getUrl())});

    }

    /**
     * Matches on username, so one call updates the picture on every row saved for that user.
     */
    public long updateUserProfilePicture(User user){
        ContentValues initialValues = new ContentValues();
        initialValues.put("profile_picture", user.getProfilePicture());
        return sDatabase.update("media", initialValues,"username=?", new String[]{String.valueOf(user.getUserName())});

    }


    /**
     * True when the table holds at least one row. The finally block also closes the cursor on the
     * early return.
     */
    public boolean hasMedia() {
        Cursor mCursor = null;
        try{
            mCursor = sDatabase.rawQuery(
                    "Select url from media", null);
            if(mCursor!=null && mCursor.getCount()>0){
                return true;
            }
            mCursor.close();

        }catch (Exception ex){}
        finally {
            if(mCursor!=null)
                mCursor.close();
        }
        return false;

    }


    /**
     * Returns the number of rows removed, 0 when none match, or -1 if the delete throws.
     */
    public long deleteMedia(String url){
        try {
            return sDatabase.delete("media", "url=?", new String[]{String.valueOf(url)});
        }catch(Exception ex){}
        return -1;
    }


    /**
     * The id is used only when the url delete throws and the id is positive. A url that simply
     * matches nothing returns 0 and does not fall back to the id.
     */
    public long deleteMedia(String url,long id){
        try {
            return sDatabase.delete("media", "url=?", new String[]{String.valueOf(url)});
        }catch(Exception ex){
            try {
                if(id>0)
                return sDatabase.delete("media", "id=" + id , null);
            }catch(Exception ex1){}
        }
        return -1;
    }

    /**
     * The ids are joined into the statement text, so [3, 7, 9] becomes "id in (3,7,9)". When a
     * username is given, only those ids that also belong to that user are deleted. Returns -1 if
     * the statement throws.
     */
    public long deleteMediaByIds(ArrayList<Long> idsToDelete,String username){
        try {
            if(username==null)
            return sDatabase.delete("media", "id in (" + TextUtils.join(",", idsToDelete) +")", null);
            else
            return sDatabase.delete("media", "id in ("+
                    TextUtils.join(",", idsToDelete) +") AND username =?", new String[]{username});
        }catch(Exception ex){}
        return -1;
    }

    /**
     * Sets was_shown to 1 on every row still at 0, across all users, and returns how many rows
     * changed; after this, getMediaForNotification finds nothing until new rows arrive.
     */
    public long updateShownMedia(){
        ContentValues initialValues = new ContentValues();
        initialValues.put("was_shown", 1);
        return sDatabase.update("media", initialValues,"was_shown=0" , null);
    }


    /**
     * True if any row has exactly this url. The query selects media_id, but only the row count is
     * checked.
     */
    public boolean existsInDb(String url) {
        Cursor mCursor = null;
        try{
            mCursor = sDatabase.rawQuery(
                    "Select media_id from media where url =?", new String[]{String.valueOf(url)});
            if(mCursor!=null && mCursor.getCount()>0){
                return true;
            }

            mCursor.close();
        }catch (Exception ex){
        }
        finally {
            if(mCursor!=null)
                mCursor.close();
        }
        return false;

    }

    /**
     * A null username returns rows for all users. Rows whose reposted_at is null or 0 are returned
     * newest created first. Returns null, not an empty list, when nothing matches or the query
     * fails.
     */
    public ArrayList<Media> getMediaNew(String username) {
        Cursor mCursor = null;
        ArrayList<Media> mediaArrayList = null;
        try{

            if(username==null) {
                mCursor = sDatabase.rawQuery(
                        "Select * from media where (reposted_at is null OR reposted_at =0)  order by created_at desc", null);
            }else {
                mCursor = sDatabase.rawQuery(
                        "Select * from media where (reposted_at is null OR reposted_at =0) AND username =? order by created_at desc", new String[]{username});
            }
            if(mCursor!=null && mCursor.getCount()>0){
                mediaArrayList=new ArrayList<>();
                mCursor.moveToFirst();

                while (!mCursor.isAfterLast()) {
                    Media media = new Media();
                    media.setId(mCursor.getLong(mCursor.getColumnIndex("id")));
                    media.setAspect_ratio(mCursor.getDouble(mCursor.getColumnIndex("aspect_ratio")));
                    media.setCaption(mCursor.getString(mCursor.getColumnIndex("caption")));
                    media.setImage(mCursor.getString(mCursor.getColumnIndex("image")));
                    media.setVideo(mCursor.getString(mCursor.getColumnIndex("video")));
                    media.setMedia_id(mCursor.getString(mCursor.getColumnIndex("media_id")));
                    media.setProfile_picture(mCursor.getString(mCursor.getColumnIndex("profile_picture")));
                    media.setThumbnail(mCursor.getString(mCursor.getColumnIndex("thumbnail")));
                    media.setUrl(mCursor.getString(mCursor.getColumnIndex("url")));
                    media.setUsername(mCursor.getString(mCursor
                            .getColumnIndex("username")));
                    media.setCreatedAt(mCursor.getLong(mCursor
                            .getColumnIndex("created_at")));
                    media.setWasShown(mCursor.getInt(mCursor
                            .getColumnIndex("was_shown"))!=0);
                    media.setRepostedAt(mCursor.getLong(mCursor
                            .getColumnIndex("reposted_at")));
                    // A row stored without a username is flagged for retry on the returned object;
                    // the flag is not written back to the database.
                    if(media.getUsername()==null)
                        media.setEnableRetry(true);
                    mediaArrayList.add(media);
                    mCursor.moveToNext();
                }
            }
            mCursor.close();
        }catch (Exception ex){

        }
        finally {
            if(mCursor!=null)
                mCursor.close();
        }
        return mediaArrayList;
    }

    /**
     * Same filtering and mapping as getMediaNew, but it keeps rows with a positive reposted_at and
     * orders them by most recent repost.
     */
    public ArrayList<Media> getMediaReposted(String username) {
        Cursor mCursor = null;
        ArrayList<Media> mediaArrayList = null;
        try{

            if(username==null) {
                mCursor = sDatabase.rawQuery(
                        "Select * from media where (reposted_at is not null AND reposted_at>0)  order by reposted_at desc", null);
            }else {
                mCursor = sDatabase.rawQuery(
                        "Select * from media where (reposted_at is not null AND reposted_at>0) AND username =? order by reposted_at desc", new String[]{username});
            }
            if(mCursor!=null && mCursor.getCount()>0){
                mediaArrayList=new ArrayList<>();
                mCursor.moveToFirst();

                while (!mCursor.isAfterLast()) {
                    Media media = new Media();
                    media.setId(mCursor.getLong(mCursor.getColumnIndex("id")));
                    media.setAspect_ratio(mCursor.getDouble(mCursor.getColumnIndex("aspect_ratio")));
                    media.setCaption(mCursor.getString(mCursor.getColumnIndex("caption")));
                    media.setImage(mCursor.getString(mCursor.getColumnIndex("image")));
                    media.setVideo(mCursor.getString(mCursor.getColumnIndex("video")));
                    media.setMedia_id(mCursor.getString(mCursor.getColumnIndex("media_id")));
                    media.setProfile_picture(mCursor.getString(mCursor.getColumnIndex("profile_picture")));
                    media.setThumbnail(mCursor.getString(mCursor.getColumnIndex("thumbnail")));
                    media.setUrl(mCursor.getString(mCursor.getColumnIndex("url")));
                    media.setUsername(mCursor.getString(mCursor
                            .getColumnIndex("username")));
                    media.setCreatedAt(mCursor.getLong(mCursor
                            .getColumnIndex("created_at")));
                    media.setWasShown(mCursor.getInt(mCursor
                            .getColumnIndex("was_shown"))!=0);
                    media.setRepostedAt(mCursor.getLong(mCursor
                            .getColumnIndex("reposted_at")));
                    if(media.getUsername()==null)
                        media.setEnableRetry(true);
                    mediaArrayList.add(media);
                    mCursor.moveToNext();
                }
            }
            mCursor.close();
        }catch (Exception ex){

        }
        finally {
            if(mCursor!=null)
                mCursor.close();
        }
        return mediaArrayList;
    }

    /**
     * Returns every row in table order with no filter, or null when the table is empty.
     */
    public ArrayList<Media> getMediaAll() {
        Cursor mCursor = null;
        ArrayList<Media> mediaArrayList = null;
        try{
            mCursor = sDatabase.rawQuery(
                    "Select * from media", null);
            if(mCursor!=null && mCursor.getCount()>0){
                mediaArrayList=new ArrayList<>();
                mCursor.moveToFirst();

                while (!mCursor.isAfterLast()) {
                    Media media = new Media();
                    media.setId(mCursor.getLong(mCursor.getColumnIndex("id")));
                    media.setAspect_ratio(mCursor.getDouble(mCursor.getColumnIndex("aspect_ratio")));
                    media.setCaption(mCursor.getString(mCursor.getColumnIndex("caption")));
                    media.setImage(mCursor.getString(mCursor.getColumnIndex("image")));
                    media.setVideo(mCursor.getString(mCursor.getColumnIndex("video")));
                    media.setMedia_id(mCursor.getString(mCursor.getColumnIndex("media_id")));
                    media.setProfile_picture(mCursor.getString(mCursor.getColumnIndex("profile_picture")));
                    media.setThumbnail(mCursor.getString(mCursor.getColumnIndex("thumbnail")));
                    media.setUrl(mCursor.getString(mCursor.getColumnIndex("url")));
                    media.setUsername(mCursor.getString(mCursor
                            .getColumnIndex("username")));
                    media.setCreatedAt(mCursor.getLong(mCursor
                            .getColumnIndex("created_at")));
                    media.setRepostedAt(mCursor.getLong(mCursor
                            .getColumnIndex("reposted_at")));
                    if(media.getUsername()==null)
                        media.setEnableRetry(true);
                    mediaArrayList.add(media);
                    mCursor.moveToNext();
                }
            }
            mCursor.close();
        }catch (Exception ex){

        }
        finally {
            if(mCursor!=null)
                mCursor.close();
        }
        return mediaArrayList;
    }

    /**
     * If several rows share the url, only the first row the query returns is mapped. Returns null
     * when none match.
     */
    public Media getMediaForUrl(String url) {
        Cursor mCursor = null;
        Media media = null;
        try{
            mCursor = sDatabase.rawQuery(
                    "Select * from media where url= ?", new String[]{String.valueOf(url)});
            if(mCursor!=null && mCursor.getCount()>0){
                mCursor.moveToFirst();
                    media = new Media();
                    media.setId(mCursor.getLong(mCursor.getColumnIndex("id")));
                    media.setAspect_ratio(mCursor.getDouble(mCursor.getColumnIndex("aspect_ratio")));
                    media.setCaption(mCursor.getString(mCursor.getColumnIndex("caption")));
                    media.setImage(mCursor.getString(mCursor.getColumnIndex("image")));
                    media.setVideo(mCursor.getString(mCursor.getColumnIndex("video")));
                    media.setMedia_id(mCursor.getString(mCursor.getColumnIndex("media_id")));
                    media.setProfile_picture(mCursor.getString(mCursor.getColumnIndex("profile_picture")));
                    media.setThumbnail(mCursor.getString(mCursor.getColumnIndex("thumbnail")));
                    media.setUrl(mCursor.getString(mCursor.getColumnIndex("url")));
                    media.setUsername(mCursor.getString(mCursor
                            .getColumnIndex("username")));
                    media.setCreatedAt(mCursor.getLong(mCursor
                            .getColumnIndex("created_at")));
                    media.setWasShown(mCursor.getInt(mCursor
                            .getColumnIndex("was_shown"))!=0);
                    media.setRepostedAt(mCursor.getLong(mCursor
                            .getColumnIndex("reposted_at")));
                    if(media.getUsername()==null)
                        media.setEnableRetry(true);
            }
            mCursor.close();
        }catch (Exception ex){

        }
        finally {
            if(mCursor!=null)
                mCursor.close();
        }
        return media;
    }

    /**
     * Returns unshown rows that have a username and whose created_at falls on today's calendar
     * day, newest id first. Example: a row created at 23:59 yesterday formats to yesterday's "dd
     * MM yyyy" string, so at 00:01 today it is skipped. The result is null when no unshown row
     * exists at all, but an empty list when such rows exist and none are from today. These objects
     * do not get their id set or the retry flag.
     */
    public ArrayList<Media> getMediaForNotification() {
        Cursor mCursor = null;
        ArrayList<Media> mediaArrayList = null;
        // The formatter uses the device's default time zone, so "today" means the local calendar
        // day rather than the last 24 hours.
        SimpleDateFormat sdf =new SimpleDateFormat("dd MM yyyy");
        Long nowInMillis=System.currentTimeMillis();
        String todayString=sdf.format(nowInMillis);

        try{
            mCursor = sDatabase.rawQuery("Select * from media where username is not null and" +
                    " was_shown=0 order by id desc", null);
            if(mCursor!=null && mCursor.getCount()>0){
                mediaArrayList=new ArrayList<>();
                mCursor.moveToFirst();

                while (!mCursor.isAfterLast()) {
                    long createdAtInMillis=mCursor
                            .getLong(mCursor
                                    .getColumnIndex("created_at"));

                    // Formatting both timestamps the same way turns the day comparison into a
                    // string comparison that ignores the time of day.
                    String createdAtString=sdf.format(createdAtInMillis);

                    // Only media created today is included
                    if(!createdAtString.equalsIgnoreCase(todayString)){
                        mCursor.moveToNext();
                        continue;
                    }

                    Media media = new Media();
                    media.setAspect_ratio(mCursor.getDouble(mCursor.getColumnIndex("aspect_ratio")));
                    media.setCaption(mCursor.getString(mCursor.getColumnIndex("caption")));
                    media.setImage(mCursor.getString(mCursor.getColumnIndex("image")));
                    media.setVideo(mCursor.getString(mCursor.getColumnIndex("video")));
                    media.setMedia_id(mCursor.getString(mCursor.getColumnIndex("media_id")));
                    media.setProfile_picture(mCursor.getString(mCursor.getColumnIndex("profile_picture")));
                    media.setThumbnail(mCursor.getString(mCursor
                            .getColumnIndex("thumbnail")));
                    media.setUrl(mCursor.getString(mCursor
                            .getColumnIndex("url")));
                    media.setUsername(mCursor.getString(mCursor
                            .getColumnIndex("username")));
                    media.setCreatedAt(mCursor.getLong(mCursor
                            .getColumnIndex("created_at")));
                    media.setWasShown(mCursor.getInt(mCursor
                            .getColumnIndex("was_shown"))!=0);
                    media.setRepostedAt(mCursor.getLong(mCursor
                            .getColumnIndex("reposted_at")));
                    mediaArrayList.add(media);
                    mCursor.moveToNext();
                }
            }
            mCursor.close();
        }catch (Exception ex){

        }
        finally {
            if(mCursor!=null)
                mCursor.close();
        }
        return mediaArrayList;
    }


    /**
     * A positive repostedAt moves the row from getMediaNew into getMediaReposted; passing 0 moves
     * it back. Returns the number of rows changed, or -1 on an exception.
     */
    public long updateRepostedMedia(String url,long repostedAt){
        ContentValues initialValues = new ContentValues();
        initialValues.put("reposted_at", repostedAt);
        try {
            return sDatabase.update("media", initialValues,"url=?", new String[]{String.valueOf(url)});
        }catch(Exception ex){}
        return -1;

    }

    /**
     * The id is tried only if the url update throws and the id is positive. An exception from that
     * second update is not caught here and reaches the caller.
     */
    public long updateRepostedMedia(String url,long repostedAt,long id){
        ContentValues initialValues = new ContentValues();
        initialValues.put("reposted_at", repostedAt);
        try {
            return sDatabase.update("media", initialValues,"url=?", new String[]{String.valueOf(url)});
        }catch(Exception ex){
            if(id>0)
                return sDatabase.update("media", initialValues,"id=" + id, null);
        }
        return -1;

    }

    /**
     * True when any row stores exactly this profile picture URL, whichever user the row belongs
     * to.
     */
    public boolean userUrlExistsInDb(String profilePictureUrl) {
        Cursor mCursor = null;
        try{
            mCursor = sDatabase.rawQuery(
                    "Select profile_picture from media where profile_picture =?", new String[]{String.valueOf(profilePictureUrl)});
            if(mCursor!=null && mCursor.getCount()>0){
                return true;
            }

            mCursor.close();
        }catch (Exception ex){
        }
        finally {
            if(mCursor!=null)
                mCursor.close();
        }
        return false;
    }

}
