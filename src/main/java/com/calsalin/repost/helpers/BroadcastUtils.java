/*
 * Keys and codes for the service-to-activity broadcast: its action name, the action-code extra,
 * and the clipboard-link extra.
 */
package com.calsalin.repost.helpers;

public class BroadcastUtils {
    public final static String BROADCAST_FROM_SERVICE_TO_ACTIVITY_ACTION = "from_service_to_activity";
    public final static String ACTION = "action";

    // Actions
    public final static int ACTION_RECEIVED_CLIPBOARD_URL = 1;

    // Extras
    public final static String EXTRA_CLIPBOARD_URL = "url";
}
