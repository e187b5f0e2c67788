/*
 * Holds shared constants: a tab tag, int operation codes, string keys for Bundle entries, and
 * folder names.
 */
package com.calsalin.repost.helpers;

public class C {

    public static final String TAB_HOME = "you";

    /**
     * The codes are not contiguous, and all sixteen int values in this class are distinct, so a
     * new code must avoid every one, including later groups.
     */
    public static final int OPERATION_USER_DETAILS = 3;
    public static final int OPERATION_UNLOCK_PRO = 6;
    public static final int OPERATION_REPOST = 7;
    public static final int OPERATION_BACK = 8;
    public static final int OPERATION_CANCEL = 9;
    public static final int OPERATION_TUTORIAL = 17;

    /**
     * This group sits in the 91 to 95 range, apart from the lower codes.
     */
    public static final int BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_VIDEO = 91;
    public static final int BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_IMAGE = 92;
    public static final int BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_USER_IMAGE = 93;
    public static final int OPERATION_RETRY_MEDIA = 94;
    public static final int BUNDLE_OPERATION_CLEAR_QUEUE = 95;

    /**
     * Dialog-result codes; 80 and 90 fall outside the 11 to 13 run.
     */
    public static final int BUNDLE_OPERATION_POSITIVE_BUTTON = 11;
    public static final int BUNDLE_OPERATION_NEGATIVE_BUTTON = 12;
    public static final int BUNDLE_OPERATION_CANCELLED = 13;
    public static final int BUNDLE_OPERATION_ERROR = 80;
    public static final int BUNDLE_OPERATION_NO_INSTAGRAM = 90;

    // Bundle keys
    public static final String BUNDLE_OPERATION_ACTION = "operationAction";
    /**
     * Bundles look entries up by these literal strings, so changing a value stops old entries from
     * being found.
     */
    public static final String BUNDLE_MEDIA_KEY = "mediaid";
    public static final String BUNDLE_ITEM = "item";
    public static final String BUNDLE_ITEM2 = "item2";
    public static final String BUNDLE_SOURCE = "source";
    public static final String BUNDLE_DESTINATION = "destination";
    public final static String BUNDLE_USER = "user";
    public final static String BUNDLE_WATERMARK = "watermark";
    public static final String BUNDLE_ACTIONBAR_HEADER_KEY = "actionbarHeader";
    public static final String BUNDLE_USER_ID_KEY = "userId";
    public static final String BUNDLE_USER_KEY = "userItem";
    public static final String BUNDLE_HASHTAG_KEY = "hashtag";

    /**
     * These are folder names, not paths; the leading dot hides the cache folder on Unix-like file
     * systems.
     */
    public static final String APP_FOLDER = "Repost";
    public static final String APP_CACHE_FOLDER = ".cache";

}
