package com.calsalin.repost.helpers;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsalin.repost.objects.RepostUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteConfigUtils {

    static String REMOTE_CONFIG_COPY_LINK_REGEX = "android_instagram_copy_links_regex";
    static String REMOTE_CONFIG_EXPONENTIAL_BACKOFF = "android_retry_wait";
    public static long CACHE_EXPIRATION_SECONDS = 21600;
    public static String DEFAULT_CONFIG_COPY_LINK_REGEX = "[{\"regex\": \"https://www.instagram.com/(.*/)?(p|tv)/.*\",\"redirect\":false,\"header\":null},{\"regex\": \"https://ig.me/.*\", \"redirect\":true,\"header\":\"Location\"}]";
    public static String DEFAULT_EXPONENTIAL_BACKOFF = "0, 1, 1, 2, 3, 5, 8";

    /**
     * Gets the default remote config values
     *
     * @return map of default values
     */
    public static Map<String, Object> getDefaultValues() {
        Map<String, Object> configs = new HashMap<>();
        configs.put(REMOTE_CONFIG_COPY_LINK_REGEX, DEFAULT_CONFIG_COPY_LINK_REGEX);
        configs.put(REMOTE_CONFIG_EXPONENTIAL_BACKOFF, DEFAULT_EXPONENTIAL_BACKOFF);
        return configs;
    }

    /**
     * Looks for a list of urls to process.
     *
     * @param firebaseRemoteConfig contains all the Firebase-fetched params
     * @return list of RepostUrls if found. null otherwise
     */
    public static ArrayList<RepostUrl> getUrlsToProcess(FirebaseRemoteConfig firebaseRemoteConfig) {
        String urlRegexes = firebaseRemoteConfig.getString(REMOTE_CONFIG_COPY_LINK_REGEX);
        try {
            if (urlRegexes != null) {
                List<RepostUrl> urlRegexList = new Gson().fromJson(urlRegexes, new TypeToken<List<RepostUrl>>() {
                }.getType());
                return (ArrayList<RepostUrl>) urlRegexList;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Returns the extracted RepostUrl that has the clipboard content.
     *
     * @param firebaseUrls  list of remote-config extracted URLs
     * @param clipboardText clipboard content
     * @return RepostUrl with the redirect flags of the matching config entry, or null if none matches
     */
    public static RepostUrl getRemoteConfigUrlForClipboard(ArrayList<RepostUrl> firebaseUrls, String clipboardText) {
        if (firebaseUrls == null || firebaseUrls.size() == 0) {
            return new RepostUrl(false, null, clipboardText);
        }
        for (RepostUrl url : firebaseUrls) {
            if (clipboardText.matches(url.getRegex())) {
                return new RepostUrl(url.isRedirect(), url.getHeader(), clipboardText);
            }
        }
        return null;
    }

    /**
     * Checks to see if a URL in the clipboard matches any of the ones that are configured
     *
     * @param urlList       list of remote-config extracted URLs
     * @param clipboardText clipboard content
     * @return true if the URL matches any of the ones specified in the config
     */
    public static boolean isClipboardContentForProcessing(ArrayList<RepostUrl> urlList, String clipboardText) {
        if (urlList == null || urlList.size() == 0) {
            return false;
        }
        for (RepostUrl url : urlList) {
            if (clipboardText.matches(url.getRegex())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets a list of seconds to wait between retries
     *
     * @param firebaseRemoteConfig remote config object with fetched params
     * @return comma-separated list of numbers
     */
    public static String getExponentialBackOff(FirebaseRemoteConfig firebaseRemoteConfig) {
        return firebaseRemoteConfig.getString(REMOTE_CONFIG_EXPONENTIAL_BACKOFF);
    }
}
