package com.calsalin.repost.helpers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.calsalin.repost.R;
import com.calsalin.repost.objects.WebResponse;
import com.utils.instagram.wrapper.InstagramWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Turns a link copied from Instagram into media: resolves it on the app's backend and downloads its files
 */
public class CopyLinkUtils {
    private static final String RESOLVER_URL = "https://resolver.example/1/";

    /** Drops the query string (e.g. ?igshid=...), the fragment and surrounding whitespace of a copied link */
    public static String cleanUrl(String url) {
        return url.trim().replaceFirst("[?#].*", "");
    }

    public static void setClipboardText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /** Asks for the url without following redirects; the result is the value of the given header */
    public static WebResponse getRedirectUrl(String url, String header) {
        return request(url, header, null, R.string.error_media);
    }

    /** Resolves a post link to flat Media JSON */
    public static WebResponse processUrl(String url) throws IOException {
        return request(RESOLVER_URL + "resolve?url=" + URLEncoder.encode(url, "UTF-8"), null, null, R.string.error_media);
    }

    public static WebResponse requeryMedia(String url) throws IOException {
        return processUrl(url);
    }

    /** Fetches the User JSON (username, profile_picture) of a user name */
    public static WebResponse requeryUser(String username) throws IOException {
        return request(RESOLVER_URL + "user?username=" + URLEncoder.encode(username, "UTF-8"), null, null, R.string.error_user);
    }

    /** Downloads the url to fullPath through a temporary file, so a broken download never shows up at fullPath */
    public static WebResponse downloadFile(String url, String fullPath) {
        return request(url, null, fullPath, R.string.error_media);
    }

    /**
     * GETs the url. Result: the header's value if a header is named, else the body, or fullPath once the body is written there.
     * Error: the HTTP status, or ErrorHandler.CODE_TRY_CATCH when the request failed.
     */
    private static WebResponse request(String url, String header, String fullPath, int notFoundResId) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(fullPath == null ? 10000 : 30000);
            conn.setInstanceFollowRedirects(header == null);
            int status = conn.getResponseCode();
            if (header != null && conn.getHeaderField(header) != null) {
                return new WebResponse(conn.getHeaderField(header));
            }
            if (header != null || status != HttpURLConnection.HTTP_OK) {
                return new WebResponse(String.valueOf(status), conn.getResponseMessage(),
                        status == HttpURLConnection.HTTP_NOT_FOUND ? notFoundResId : R.string.error_media);
            }
            if (fullPath == null) {
                return new WebResponse(InstagramWrapper.streamToString(conn.getInputStream()));
            }
            File temp = new File(fullPath + ".tmp");
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
            } finally {
                os.close();
                is.close();
            }
            if (!temp.renameTo(new File(fullPath))) {
                throw new IOException("Cannot rename " + temp);
            }
            return new WebResponse(fullPath);
        } catch (IOException e) {
            return new WebResponse(ErrorHandler.CODE_TRY_CATCH, Utils.getErrorMessage(e), R.string.error_network);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
