/*
 * Runs as a foreground service that watches the system clipboard and forwards copied plain-text
 * links to an activity through a local broadcast. onCreate posts the foreground notification,
 * loads the URL list from Firebase Remote Config and then registers the clipboard listener. On
 * each clipboard change the text is read, cleaned, compared with the last forwarded value and
 * checked against that list before it is sent. A start intent whose action is "stop", the same
 * string passed to the notification builder, unregisters the listener and stops the service.
 */
package com.calsalin.repost.services;

import android.app.Notification;
import android.app.Service;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.calsalin.repost.helpers.BroadcastUtils;
import com.calsalin.repost.helpers.CopyLinkUtils;
import com.calsalin.repost.helpers.NotificationUtils;
import com.calsalin.repost.helpers.RemoteConfigUtils;
import com.calsalin.repost.objects.RepostUrl;

import java.util.ArrayList;

public class ClipboardListenerService extends Service {
	/**
	 * Cleared in onDestroy; nothing in this class sets it to true.
	 */
	public static boolean isStarted;
	private static final String ACTION_STOP_SERVICE = "stop";
	private ClipboardManager clipboardManager;
	private String clipboardContent;
	/**
	 * Cleaned text of the last link broadcast, used to drop repeated copies of the same link.
	 */
	private String previousClipboardContent;
	private ArrayList<RepostUrl> urlsToProcess;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		initForeground();
		// Must run before the listener is registered, because the listener reads urlsToProcess on
		// every clipboard change.
		initRemoteConfigUrlsToProcess();
		
		startClipboardListening();
		
		super.onCreate();
	}
	
	private void startClipboardListening() {
		clipboardManager = (ClipboardManager) getSystemService (CLIPBOARD_SERVICE);
		
		if (clipboardManager != null) {
			//Снимаем прежнюю подписку, чтобы слушатель не был зарегистрирован дважды
			clipboardManager.removePrimaryClipChangedListener (clipboardListener);
			clipboardManager.addPrimaryClipChangedListener (clipboardListener);
		}
	}
	
	private void initRemoteConfigUrlsToProcess() {
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		urlsToProcess = RemoteConfigUtils.getUrlsToProcess(remoteConfig);
	}
	
	ClipboardManager.OnPrimaryClipChangedListener clipboardListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		@Override
		public void onPrimaryClipChanged() {
			if (clipboardManager != null) {
				if (clipboardManager.hasPrimaryClip()) {
					if (clipboardManager.getPrimaryClip()
					        .getDescription()
					        .hasMimeType (ClipDescription.MIMETYPE_TEXT_PLAIN)) {
						// A text clip whose first item has no text makes getText() return null, so
						// toString() throws; the catch turns that into null and the change is
						// ignored.
						try {
							clipboardContent = clipboardManager.getPrimaryClip()
							        .getItemAt (0)
							        .getText()
							        .toString();
						} catch (Exception e) {
							clipboardContent = null;
						}
						
						//проверка, что буфер не пустой
						if (clipboardContent != null
						        && !CopyLinkUtils.cleanUrl (clipboardContent).equals (previousClipboardContent)
						        && RemoteConfigUtils.isClipboardContentForProcessing (urlsToProcess, clipboardContent)) {
							// The duplicate check and the broadcast both use the cleaned form, so
							// two copies that clean to the same string produce only one broadcast.
							clipboardContent = CopyLinkUtils.cleanUrl (clipboardContent);
							previousClipboardContent = clipboardContent;
							
							//Отсылаем в активити ссылку для её обработки
							Intent intent = new Intent ("from_service_to_activity")
							        .putExtra("action", BroadcastUtils.ACTION_RECEIVED_CLIPBOARD_URL)
							        .putExtra("url", clipboardContent);
							sendBroadcastIntentToActivity (intent);
						}
					}
				}
			}
		}
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.getAction() != null) {
				//Сигнал на остановку сервиса
				if(ACTION_STOP_SERVICE.equals(intent.getAction())) {
					clipboardManager.removePrimaryClipChangedListener (clipboardListener);
					stopSelf();
				}
			}
		}
		
		// With START_STICKY the system may recreate the service after killing it and pass a null
		// intent here, which the null check above covers.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		isStarted = false;
		clipboardManager.removePrimaryClipChangedListener (clipboardListener);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		}
		super.onDestroy();
	}
	
	private void initForeground() {
		Notification notification = NotificationUtils.getServiceForegroundNotification(this, ACTION_STOP_SERVICE);

		startForeground(NotificationUtils.CLIPBOARD_SERVICE_NOTIFICATION_ID, notification);
	}
	
	/**
	 * Delivered only to receivers registered with LocalBroadcastManager inside this app's process.
	 */
	private void sendBroadcastIntentToActivity(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
