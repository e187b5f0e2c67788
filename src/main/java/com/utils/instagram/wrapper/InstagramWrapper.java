/*
 * Calls the Instagram HTTP API and returns each raw response body as a string, leaving parsing to
 * callers. Most request methods build a URL from APIURL or an instagram.com address plus an access
 * token, log it with hideToken masking the token, open a blocking URLConnection and read the body
 * through streamToString. Reads use GET; changeRelationshipStatus and likeMedia POST a form body
 * and unlikeMedia sends DELETE. The methods ending in Page take a complete URL instead of building
 * one. Most failures yield null, though two methods return Utils.getErrorMessage text instead.
 */
package com.utils.instagram.wrapper;

import com.calsalin.repost.fragments.FragmentInstagramLogin;
import com.calsalin.repost.helpers.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class InstagramWrapper {

	public static final String INSTAGRAM_ID = "YOUR_INSTAGRAM_CLIENT_ID";
	public static final String AUTHURL = "https://api.instagram.com/oauth/authorize/";
	public static final String APIURL = "https://api.instagram.com/v1";
	public static final String CALLBACKURL = "repostapp://oauth";

	static FragmentInstagramLogin instagramLogin;

	// Masks the access token so it does not end up in the log.
	private static String hideToken(String url) {
		if (url == null)
			return null;
		// The pattern stops at the next &, so "...?access_token=abc&count=15" becomes
		// "...?access_token=***&count=15" and later parameters stay readable.
		return url.replaceAll("access_token=[^&]*", "access_token=***");
	}

	public static String getAuthUrl() {
		// Builds an implicit-grant authorize URL: response_type=token has the token returned to
		// CALLBACKURL instead of a code, and the + in scope is a query-encoded space separating
		// the two scopes relationships and likes.
		String authurl = AUTHURL
				+ "?client_id="
				+ INSTAGRAM_ID
				+ "&redirect_uri="
				+ CALLBACKURL
				+ "&response_type=token&scope=relationships+likes";

		Utils.log(authurl);
		return authurl;
	}

	/**
	 * Fetches the token owner's own profile; any IOException, including an HTTP error status
	 * raised by getInputStream, leaves the result null.
	 */
	public static String getUserDetails(String accesstoken) {
		String userdetails = null;
		String url = APIURL + "/users/self?access_token=" + accesstoken;
		Utils.log(hideToken(url));

		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			userdetails = streamToString(is);
		} catch (IOException e) {
		}
		return userdetails;
	}

	public static String getUserDetails(String userid, String accesstoken) {
		String userdetails = null;
		String url = APIURL + "/users/" + userid + "?access_token="
				+ accesstoken;
		Utils.log(hideToken(url));

		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			userdetails = streamToString(is);
		} catch (IOException e) {
			// Unlike the single-argument overload, a failure here returns the
			// Utils.getErrorMessage text, so a returned string is not by itself proof of success.
			userdetails = Utils.getErrorMessage(e);
		}
		return userdetails;
	}

	public static String getUserDetailsByName(String username,
			String accesstoken) {
		String userdetails = null;

		try {
			// URLEncoder.encode can throw UnsupportedEncodingException, a subclass of IOException,
			// which is why the URL is built inside the try; count=1 asks for only the top match.
			String url = APIURL + "/users/search?q=" + URLEncoder.encode(username, "UTF-8")
					+ "&count=1&access_token=" + accesstoken;
			Utils.log(hideToken(url));
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			userdetails = streamToString(is);
		} catch (IOException e) {
			userdetails = Utils.getErrorMessage(e);
		}
		return userdetails;
	}

	public static String getFollowers(String userid, String accesstoken) {
		String followerslist = null;
		String url = APIURL + "/users/" + userid + "/followed-by"
				+ "?access_token=" + accesstoken + "&count=100";
		Utils.log(hideToken(url));

		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			followerslist = streamToString(is);
		} catch (IOException e) {
		}
		return followerslist;
	}

	/**
	 * Takes a complete request URL, token included, and adds nothing to it; getFollowingPage,
	 * getUserMediaPage, getHashtagImagesPage, getUserFeedPage and getUserLikedPage work the same
	 * way for their endpoints.
	 */
	public static String getFollowersPage(String url) {
		Utils.log(hideToken(url));
		String followerslist = null;
		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			followerslist = streamToString(is);
		} catch (IOException e) {
		}
		return followerslist;
	}

	public static String getFollowing(String userid, String accesstoken) {
		String followeruserslist = null;
		String url = APIURL + "/users/" + userid + "/follows" + "?access_token="
				+ accesstoken;
		Utils.log(hideToken(url));

		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			followeruserslist = streamToString(is);
		} catch (IOException e) {
		}
		return followeruserslist;
	}

	public static String getFollowingPage(String url) {
		Utils.log(hideToken(url));
		String followeruserslist = null;
		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			followeruserslist = streamToString(is);
		} catch (IOException e) {
		}
		return followeruserslist;
	}

	public static String getUserMedia(String accesstoken) {
		String media = null;
		// count=15 is the requested page size here, in the userid overload, in getUserFeed and in
		// getUserLiked.
		String url = APIURL + "/users/self/media/recent?access_token="
				+ accesstoken + "&count=15";
		Utils.log(hideToken(url));

		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	public static String getUserMedia(String userid, String accesstoken) {
		String media = null;
		String url = APIURL + "/users/" + userid + "/media/recent"
				+ "?access_token=" + accesstoken + "&count=15";
		Utils.log(hideToken(url));

		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	public static String getMediaDetails(String mediaid, String accesstoken) {
		String media = null;
		String url = APIURL + "/media/" + mediaid + "?access_token="
				+ accesstoken;
		Utils.log(hideToken(url));

		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	public static String getMediaShortcodeThumb(String shortcode) {
		String thumb = null;
		// size=t asks for the thumbnail variant of the post's media; the method returns the
		// Location header, or null when the response carries none or the connection fails.
		String url = "https://instagram.com/p/" + shortcode + "/media/?size=t";
		Utils.log(url);

		try {
			URL u = new URL(url);
			HttpURLConnection con = (HttpURLConnection) u.openConnection();
			// The thumbnail address is the redirect target, so do not follow it
			con.setInstanceFollowRedirects(false);
			con.connect();
			thumb = con.getHeaderField("Location");
		} catch (IOException e) {
		}
		return thumb;
	}

	public static String getUserMediaPage(String url) {
		Utils.log(hideToken(url));
		String media = null;
		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	/**
	 * Reads the stream line by line and joins the lines with no separator, since readLine drops
	 * line endings; bytes are decoded with the platform default charset. A null stream gives an
	 * empty string, the stream is closed even when reading fails, and read errors propagate to the
	 * caller.
	 */
	public static String streamToString(InputStream is) throws IOException {
		String str = "";
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
			} finally {
				is.close();
			}
			str = sb.toString();
		}
		return str;
	}

	public static String searchByHashtag(String hashtag, String access_token) {
		String media = null;

		try {
			String url = APIURL + "/tags/search?q=" + URLEncoder.encode(hashtag, "UTF-8") + "&access_token="
					+ access_token;
			Utils.log(hideToken(url));
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	/**
	 * Same endpoint as getUserDetailsByName but with no count limit, and a failure gives null
	 * instead of error text.
	 */
	public static String searchByUserName(String username, String access_token) {
		String media = null;

		try {
			String url = APIURL + "/users/search?q=" + URLEncoder.encode(username, "UTF-8") + "&access_token="
					+ access_token;
			Utils.log(hideToken(url));
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	public static String getHashtagImages(String hashtag, String access_token) {
		String media = null;
		// The hashtag goes into the path without encoding, so it must already be path-safe, unlike
		// the query value in searchByHashtag.
		String url = APIURL + "/tags/" + hashtag + "/media/recent?"
				+ "access_token=" + access_token;
		Utils.log(hideToken(url));
		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	public static String getHashtagImagesPage(String url) {
		Utils.log(hideToken(url));
		String media = null;
		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	/**
	 * Sends a GET to the same relationship endpoint that changeRelationshipStatus posts to.
	 */
	public static String getRelationshipStatus(String userId, String accessToken) {
		String status = null;
		String url = APIURL + "/users/" + userId + "/relationship?access_token="
				+ accessToken;
		Utils.log(hideToken(url));

		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			status = streamToString(is);
		} catch (IOException e) {
		}
		return status;
	}

	public static String changeRelationshipStatus(String userId, String accessToken, String status) {
		String result = null;
		// The token stays in the query string while status becomes the form value of action in the
		// POST body; status is written unencoded, so it must already be a form-safe value.
		String url = APIURL + "/users/" + userId + "/relationship?access_token=" + accessToken;
		Utils.log(hideToken(url));
		try {
		    URL requestUrl = new URL(url);            
		    // The cast holds because APIURL is https; a failed cast, connection error or HTTP
		    // error status is caught below, printed, and leaves result null.
		    HttpsURLConnection urlConnection = (HttpsURLConnection) requestUrl.openConnection();
		    urlConnection.setRequestMethod("POST");
		    urlConnection.setDoInput(true);
		    // setDoOutput(true) must come before getOutputStream, which otherwise throws.
		    urlConnection.setDoOutput(true);
		    //And off the request goes
		    OutputStream out = urlConnection.getOutputStream();
		    OutputStreamWriter bw = new OutputStreamWriter(out);
		    bw.write("action=" + status);
		    // flush pushes the buffered body to the connection; reading the input stream next
		    // completes the request and yields the response.
		    bw.flush();
		    
		    InputStream in = urlConnection.getInputStream();
		    result = streamToString(in);
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}

	public static String likeMedia(String media_id, String accessToken) {
		String result = null;
		// Here the token travels in the POST body instead of the URL, so the logged URL holds no
		// token and needs no masking.
		String url = APIURL + "/media/" + media_id + "/likes";
		Utils.log(url);
		try {
		    URL requestUrl = new URL(url);            
		    HttpsURLConnection urlConnection = (HttpsURLConnection) requestUrl.openConnection();
		    urlConnection.setRequestMethod("POST");
		    urlConnection.setDoInput(true);
		    urlConnection.setDoOutput(true);
		    //And off the request goes
		    OutputStream out = urlConnection.getOutputStream();
		    OutputStreamWriter bw = new OutputStreamWriter(out);
		    bw.write("access_token=" + accessToken);
		    bw.flush();
		    
		    InputStream in = urlConnection.getInputStream();
		    result = streamToString(in);
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}

	public static String unlikeMedia(String media_id, String accessToken) {
		String result = null;
		String url = APIURL + "/media/" + media_id + "/likes?access_token=" + accessToken;
		Utils.log(hideToken(url));
		try {
		    URL requestUrl = new URL(url);            
		    HttpsURLConnection urlConnection = (HttpsURLConnection) requestUrl.openConnection();
		    // DELETE carries no body here, so the token goes in the query string, unlike in
		    // likeMedia.
		    urlConnection.setRequestMethod("DELETE");
		    
		    InputStream in = urlConnection.getInputStream();
		    result = streamToString(in);
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}

	public static String getUserFeed(String accesstoken) {
		String media = null;
		String url = APIURL + "/users/self/feed?access_token="
				+ accesstoken + "&count=15";
		Utils.log(hideToken(url));

		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	public static String getUserFeedPage(String url) {
		Utils.log(hideToken(url));
		String media = null;
		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	public static String getUserLiked(String accesstoken) {
		String media = null;
		String url = APIURL + "/users/self/media/liked?access_token="
				+ accesstoken + "&count=15";
		Utils.log(hideToken(url));

		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	public static String getUserLikedPage(String url) {
		Utils.log(hideToken(url));
		String media = null;
		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

	public static String getMediaInfoFromURL(String urlShort) {
		String media = null;
		// Queries the oEmbed endpoint; urlShort is appended without encoding, so any & or # in it
		// would change the query.
		String url = "http://api.instagram.com/oembed?url=" + urlShort;
		Utils.log(url);

		try {
			URL u = new URL(url);
			InputStream is = u.openConnection().getInputStream();
			media = streamToString(is);
		} catch (IOException e) {
		}
		return media;
	}

}
