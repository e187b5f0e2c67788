/*
 * Resolves a media URL received by intent into stored media details. If the URL is not already in
 * the database, it sends the URL to a remote resolver and parses the JSON reply into a Media
 * object with Gson. A reply with no error field is stored in full and triggers a summary
 * notification. Otherwise a Media holding only the URL is stored. onHandleIntent runs on the
 * IntentService worker thread, one intent at a time, so the network call stays off the main
 * thread.
 */
package com.calsalin.repost.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.gson.Gson;
import com.calsalin.repost.HomeActivity;
import com.calsalin.repost.R;
import com.calsalin.repost.helpers.DBAdapter;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.Media;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ProcessRepostIntentService extends IntentService
{
	/**
	 * Set at the start of each handled intent and read by showNotification, so showNotification
	 * depends on onHandleIntent having assigned it first.
	 */
	private DBAdapter db;
	
	public ProcessRepostIntentService()
	{
		super("ProcessRepostIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			db = new DBAdapter(this);
			String url_to_process = intent.getExtras().getString("item");
			// Each insert below checks existence again, after a request that can wait up to 15 s
			// to connect and 10 s per read.
			if(!db.existsInDb(url_to_process))
			{
				Utils.log("IntentService received: " + url_to_process);
				Media result = null;
				try
				{
					// With no connection or a null URL, result stays null and the URL-only branch
					// stores a bare entry.
					if(Utils.hasInternet(this) && url_to_process != null && !db.existsInDb(url_to_process)) 
					{
						// The target URL is percent-encoded so characters such as & or ? inside it
						// cannot break the query string.
						URL url = new URL("https://resolver.example/1/resolve?url=" + URLEncoder.encode(url_to_process, "UTF-8"));
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(15000);
						conn.setReadTimeout(10000);
						conn.setRequestMethod("GET");
						conn.setRequestProperty("Content-type", "application/json");
						conn.setRequestProperty("X-API-KEY", "YOUR_API_KEY");
						conn.connect();

						// Get the HTTP status code
						int responseCode = conn.getResponseCode();

						Utils.log(responseCode + " code");

						// create input stream from the connection
						InputStream inputStream;
						// A non-200 body is read from the error stream and parsed into Media too,
						// so an error field in it leads to the URL-only branch.
						if (responseCode == HttpURLConnection.HTTP_OK)
							inputStream = conn.getInputStream();
						else
							inputStream = conn.getErrorStream();

						// get the return value
						String response = "";
						if (inputStream != null) 
						{
							BufferedReader result_reader = new BufferedReader(new InputStreamReader(inputStream));
							String temp_response;
							while ((temp_response = result_reader.readLine()) != null) 
							{
								// Lines are joined without separators, which is harmless for JSON
								// because newlines are only whitespace there.
								response += temp_response;
							}
							inputStream.close();
							Utils.log("response" + response);
							if(response != null)
							{
								Gson gson = new Gson();
								result = gson.fromJson(response, Media.class);
								Utils.log(result.toString());
							}
						}
					}
				}
				catch(Exception e)
				{
					// Any exception, including a timeout or a JSON parse failure, is only logged,
					// and result keeps whatever was assigned before it.
					String errorMessage = Utils.getErrorMessage(e);
					Utils.log("+++" + errorMessage);
				}
				
				if(result != null)
				{
					// An error reply is stored like a failed request, as a URL-only Media with no
					// notification.
					if(result.getError() != null) 
					{
						if(!db.existsInDb(url_to_process))
						{
							Media m = new Media();
							m.setUrl(url_to_process);
							db.insertMedia(m);
						}
					}
					else
					{						
						if(!db.existsInDb(url_to_process))
						{
							db.insertMedia(result);
							showNotification("Media from " + result.getUsername() + " ready for repost");
						}
					}
				}
				else
				{
					if(!db.existsInDb(url_to_process))
					{
						Media m = new Media();
						m.setUrl(url_to_process);
						db.insertMedia(m);
					}
				}
			}
			
		}
		
	}
	
	private void showNotification(String message)
	{
		// The notification lists every media the database returns for notification, not just the
		// one inserted now.
		ArrayList<Media> curr = db.getMediaForNotification();
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setAutoCancel(true)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
		.setSmallIcon(R.drawable.ic_repost)
		.setContentTitle(String.format(getResources().getQuantityString(R.plurals.notif_title_plural, curr.size(), curr.size()), curr.size()))
		.setGroup("POSTS")
		.setGroupSummary(false);
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		for(Media m:curr)
		{
			// A Media with a null video is shown with the photo line.
			if(m.getVideo() == null)
				inboxStyle.addLine(String.format(getString(R.string.notif_line_photo), m.getUsername()));
			else
				inboxStyle.addLine(String.format(getString(R.string.notif_line_video), m.getUsername()));
		}
		
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setLights(Color.BLUE, 1000, 1000);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		
		inboxStyle.setBigContentTitle(String.format(getResources().getQuantityString(R.plurals.notif_title_plural, curr.size(), curr.size()), curr.size()));
		mBuilder.setStyle(inboxStyle);
		Intent resultIntent = new Intent(this, HomeActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Building the parent stack makes Back from HomeActivity follow the app's declared
		// hierarchy.
		stackBuilder.addParentStack(HomeActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id means each new notification replaces the previous one instead of adding
		// another.
		notificationManager.notify(1101, mBuilder.build());
	}

}
