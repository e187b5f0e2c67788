/*
 * Runs a watermark overlay as an Android service that calls native ffmpeg through JNI. Each start
 * command picks a cache directory, checks the requested output name, then runs ffmpeg on a
 * background thread to overlay watermark.png at the top-left of video_temp.mp4. Afterwards it
 * cancels the 60-second timeout, stops itself and ends the whole process. If the timeout fires
 * first, it also ends the process.
 */
package com.utils.ffmpeg;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.Utils;

import java.io.File;
import java.io.IOException;

public class Videokit extends Service {

	/**
	 * Created on the service's main thread, so the timeout runnable posted here runs on that
	 * thread's looper.
	 */
	private final Handler timeoutHandler = new Handler();
	/**
	 * created to stop possible service from freezing if ffmpeg process hangs up
	 */
	private Runnable timeoutRunnable;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	static {
        // Loads the native library when the class initializes, so run has its implementation
        // before any command arrives.
        System.loadLibrary("videokit");
    }

	@SuppressLint("NewApi") 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// System.exit ends the whole app process, not just this service.
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				Videokit.this.stopSelf();
				System.exit(0);
			}
		};

		/**
		 * Stops the service after 60s unless the ffmpeg process finished earlier
		 */
		timeoutHandler.postDelayed(timeoutRunnable, 60000); //60s
		
		final File APP_CACHE_DIR;
	 	// Uses the app folder on external storage when mounted, otherwise internal cache.
	 	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	 		APP_CACHE_DIR = new File(Environment.getExternalStorageDirectory(), C.APP_FOLDER+File.separator+C.APP_CACHE_FOLDER);

	 		try
	 		{
	 			if(!APP_CACHE_DIR.exists()){
	 				APP_CACHE_DIR.mkdirs();
	 			}
	 		}
	 		catch(Exception ex)
	 		{
	 			Utils.log("Failed to create the cache dir");
	 		}
	 	}
	 	else{
	 		APP_CACHE_DIR = getCacheDir();
	 	}
	 	
		final File watermark = new File(APP_CACHE_DIR, "watermark.png");
		final File subVid = new File(APP_CACHE_DIR, "video_temp.mp4");
		final File out = new File(APP_CACHE_DIR, intent.getExtras().getString("filename"));
		// A name like "../x.mp4" resolves outside the cache dir, so the service cancels the
		// timeout and stops without running ffmpeg.
		if(!isInsideDir(APP_CACHE_DIR, out)){
			timeoutHandler.removeCallbacks(timeoutRunnable);
			stopSelf();
			return START_NOT_STICKY;
		}
		
		if(out.exists()){ out.delete(); }
		
		new AsyncTask<Void, Integer, Void>(){
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				try{
					File outVid = new File(Environment.getExternalStorageDirectory() + "/outVid.mp4");
					if(outVid.exists()){ outVid.delete(); }
					Videokit.this.process(new String[]{
						"-i",
						subVid.getAbsolutePath(),

						"-i",
						watermark.getAbsolutePath(),

						"-b:v", "1500k",
						"-strict",
						"experimental",

						"-c:a",
						"aac",

						"-b:a",
						"128k",

						"-filter_complex",
						"overlay=0:0",

						out.getAbsolutePath()
					});
					
			        
				} catch(Exception e){
					out.delete(); // no output: the app's wait for it ends with its error
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try{
					Videokit.this.timeoutHandler.removeCallbacks(timeoutRunnable);
					Videokit.this.stopSelf();
					System.exit(0);
				}
				catch(Exception ex){
					Videokit.this.stopSelf();
					System.exit(0);
				}
			}
		}.execute((Void) null);

        return START_NOT_STICKY; // the process exits when done: a restart would come without the intent
    }

	public boolean process(String[] cmd) {
		// Prepends "ffmpeg" as argv[0], so {"-i","a"} becomes {"ffmpeg","-i","a"}.
		String[] ffmpegCommand = new String[cmd.length + 1];
		ffmpegCommand[0] = "ffmpeg";
		System.arraycopy(cmd, 0, ffmpegCommand, 1, cmd.length);
		
		return run(ffmpegCommand);
	}

	private native boolean run(String[] cmd);

	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator stops base "/cache" from matching "/cache2/x".
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			// An unresolvable path counts as outside the directory.
			return false;
		}
	}

}
