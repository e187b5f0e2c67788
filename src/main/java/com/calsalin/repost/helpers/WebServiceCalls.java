/*
 * Fetches one page of a popular list from the app backend and returns the raw response body;
 * getReposts and getUsers differ only in the list path segment they pass to getList.
 */
package com.calsalin.repost.helpers;

import com.utils.instagram.wrapper.InstagramWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app backend's popular lists, JSON {"data":[...]} one page at a time
 */
public class WebServiceCalls {
    private static final String POPULAR_URL = "https://resolver.example/1/popular/";

    public static String getReposts(int page, String lang) throws IOException {
        return getList("reposts", page, lang);
    }

    public static String getUsers(int page, String lang) throws IOException {
        return getList("users", page, lang);
    }

    /** Returns the body; a status other than 2xx throws */
    private static String getList(String list, int page, String lang) throws IOException {
        // Builds, for example, POPULAR_URL + "users?page=2&lang=en"; only lang is URL-encoded,
        // since list and page come from this class.
        HttpURLConnection conn = (HttpURLConnection) new URL(POPULAR_URL + list + "?page=" + page + "&lang="
                + URLEncoder.encode(lang, "UTF-8")).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(10000);
        try {
            return InstagramWrapper.streamToString(conn.getInputStream());
        } finally {
            // Runs whether reading returned or threw, so the connection is released on both paths.
            conn.disconnect();
        }
    }
}
