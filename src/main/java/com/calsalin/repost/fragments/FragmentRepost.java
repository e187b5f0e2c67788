/*
 * Shows one image or video post in a RepostView, along with the poster's name, profile picture,
 * border corner and theme, and turns that view into a repost. The Media arrives through
 * newInstance arguments. onCreateView uses files already in cache, or asks the host through
 * callBack bundles keyed by "operationAction" to download them; the host answers later through
 * imageCached, videoCached, updateUserProfileUrl or updateOnError. Pressing repost renders the
 * view at the media's pixel size. For images this gives a PNG and opens the paste dialog at once.
 * For videos it gives a watermark PNG and a processing request, whose end the host reports through
 * updateVideoCompleteStatus. exportMedia then shares the result with the first matching app and
 * records the repost time.
 */
package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.calsalin.repost.R;
import com.calsalin.repost.customviews.RepostView;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.CopyLinkUtils;
import com.calsalin.repost.helpers.DBAdapter;
import com.calsalin.repost.helpers.FileCache;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State is shared between UI listeners and later host calls, so media, the rendered files and the
 * video flags must stay in step across them.
 */
@SuppressLint("NewApi")
public class FragmentRepost extends BaseFragment {

	private RepostView repostView;
	private FrameLayout layFlash;
	private Media media;
	private VideoView viPlayer;
	private ImageLoader imageLoader;
	private ImageView imgPlay;
	private ImageView imgVideoImage;
	private boolean isPlaying;
	private ProgressBar spinner;
	private LinearLayout btnRepost;
	/**
	 * Read from the "item" argument; it decides whether the no-border option is allowed and
	 * whether the pro or free caption template is used.
	 */
	private boolean isPro;
	/**
	 * Decoded full-size image of an image post; its pixel size overwrites the media width and
	 * height, which later become the render size.
	 */
	private Bitmap fullBackground;
	/**
	 * Preview size: the screen width, and the screen width divided by the aspect ratio, e.g. 1080
	 * / 0.8 = 1350; when either is zero the decoded bitmap's size is used instead.
	 */
	private int mediaHeightForDisplay;
	private int mediaWidthforDisplay;
	/**
	 * Output directory for repost_temp.png, watermark.png and repost_video.mp4, set in
	 * onCreateView.
	 */
	File processedDir = null;
	/**
	 * Last chosen corner, so that a refused no-border choice can return to it; starts at bottom
	 * left.
	 */
	private int prevPressedRadioBorder = R.id.radBorderBottomLeft;
	//Video related
	private File exportedVideoFile;
	/**
	 * Both are written by prepareVideoRender; the video file is the path the host is asked to
	 * produce and the one exportVideoRepost shares.
	 */
	private File watermarkFile;
	/**
	 * Set only by prepareImageRender and read by exportImageRepost, so the render has to happen
	 * before the export.
	 */
	private File fullRenderedImageFile;
	private File fullRenderedVideoFile;
	private File videoFile;
	//Caption for sharing
	private String caption;
	/**
	 * Started is set when the processing request goes out, completed is set by the host, and shown
	 * is cleared on each new request and set when the video paste dialog opens.
	 */
	private boolean isVideoProcessingStarted = false;
	private boolean isVideoProcessingCompleted = false;
	private boolean isPasteDialogShown = false;
	
	
	/**
	 * The Media is stored under "mediaid" and the pro flag under "item"; onCreateView reads the
	 * same keys, so both places must change together.
	 */
	public static FragmentRepost newInstance(Media item, boolean isPro) {
		FragmentRepost fragment = new FragmentRepost();
		Bundle args = new Bundle();
		args.putParcelable("mediaid", item);
		args.putBoolean("item", isPro);
		fragment.setArguments(args);
		return fragment;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_repost, container, false);
		media = getArguments().getParcelable("mediaid");
		
		// Without media nothing is wired up: the host receives an error message, then a back
		// request, and the bare inflated view is returned.
		if(media == null){
			Bundle b1 = new Bundle();
			b1.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
			b1.putString("item", getString(R.string.error_no_media));
			callBack.onFragmentOperation(getTag(), b1);
			b1 = new Bundle();
			b1.putInt("operationAction", C.OPERATION_BACK);
			callBack.onFragmentOperation(getTag(), b1);
		}else{
			caption = null;
			isPro = getArguments().getBoolean("item");
			imageLoader = new ImageLoader(getActivity());
			processedDir = FileCache.getProcessingDir(getActivity());
			layFlash = (FrameLayout) view.findViewById(R.id.layFlash);
			spinner = (ProgressBar) view.findViewById(R.id.spinner);
			TextView txtHeader = (TextView) view.findViewById(R.id.txtHeader);
			btnRepost = (LinearLayout) view.findViewById(R.id.btnRepost);
			// Stays disabled until the needed files are cached; each later load checks it again
			// through getRepostButtonState.
			btnRepost.setEnabled(false);
			
			btnRepost.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Image-only posts render straight to a PNG. Anything with a video first
					// clears the custom background, so the render holds only what the view draws
					// without that bitmap.
					if(repostView.allowRepost()){
						if(media.getVideo() == null && media.getImage() != null){
							prepareImageRender();
						}else{
							repostView.setCustomBackground(null);
							repostView.invalidate();
							prepareVideoRender();
						}
					}
				}
			});
			
			repostView = (RepostView) view.findViewById(R.id.repostView);
			repostView.setVisibility(View.VISIBLE);
			// Image posts: e.g. a 1080-wide screen at aspect ratio 1.5 gives a height of (int)
			// 720.
			if(media != null && media.getVideo() == null){
				mediaWidthforDisplay = Utils.getScreenWidth(getActivity());
				mediaHeightForDisplay = (int) (Utils.getScreenWidth(getActivity())/media.getAspect_ratio());
				
				// If the image is cached, it is decoded asynchronously and the preview is sized
				// when it arrives; otherwise the host downloads it and imageCached continues the
				// work.
				if(imageLoader.hasCache(media.getImage())){
					imageLoader.DownloadBitmapAsync(media.getImage(), 0, false, true, media, new ImageLoader.OnDownloadCompleteListener() {
						@Override
						public void onDownloadComplete(Bitmap bmp, String url, Media media) {
							fullBackground = bmp;
							if(fullBackground != null){
								// The decoded bitmap's pixel size becomes the media size, which
								// the render later uses as the output bitmap size.
								FragmentRepost.this.media.setWidth(fullBackground.getWidth());
								FragmentRepost.this.media.setHeight(fullBackground.getHeight());
								try{
									if(mediaHeightForDisplay == 0 || mediaWidthforDisplay == 0){
										mediaWidthforDisplay = fullBackground.getWidth();
										mediaHeightForDisplay = fullBackground.getHeight();
									}
									FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)repostView.getLayoutParams();	
									params.height = mediaHeightForDisplay;
									params.width = mediaWidthforDisplay;
									repostView.setLayoutParams(params);
									repostView.requestLayout();
									repostView.setCustomBackground(fullBackground);
								}catch(Exception e){}
								btnRepost.setEnabled(getRepostButtonState());
							}
						}
					});
				}else {
					btnRepost.setEnabled(getRepostButtonState());
					spinner.setVisibility(View.VISIBLE);
					media.setNotifyApp(true);
					media.setNotifyUser(false);
					//Starts download media
					Bundle b1 = new Bundle();
					b1.putInt("operationAction", C.BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_IMAGE);
					b1.putParcelable("item", media);
					callBack.onFragmentOperation(getTag(), b1);
				}
			}
			if(media != null && media.getVideo() != null){ //Video posts
				mediaWidthforDisplay = Utils.getScreenWidth(getActivity());
				mediaHeightForDisplay = (int) (Utils.getScreenWidth(getActivity()) / media.getAspect_ratio());
				viPlayer = (VideoView) view.findViewById(R.id.viPlayer);
				imgPlay = (ImageView) view.findViewById(R.id.imgPlay);
				imgVideoImage = (ImageView) view.findViewById(R.id.imgVideoImage);
				imgVideoImage.setVisibility(View.VISIBLE);
				viPlayer.setVisibility(View.VISIBLE);
				// The post's still image covers the player until playback starts, and it is sized
				// to the display size rather than the video's size.
				imageLoader.DisplayImage(media.getImage(), imgVideoImage, Utils.getScreenWidth(getActivity()), false);
				//Update VideoImage view only to keep video size as per screen
				FrameLayout.LayoutParams imgVideoParams = (FrameLayout.LayoutParams)imgVideoImage.getLayoutParams(); 
				imgVideoParams.height = mediaHeightForDisplay;
				imgVideoParams.width = mediaWidthforDisplay;
				imgVideoImage.setLayoutParams(imgVideoParams);
				imgVideoImage.requestLayout();
				
				// A cached video is loaded at once. Otherwise the host downloads it and
				// videoCached loads it later.
				if(imageLoader.hasCache(media.getVideo())){
					viPlayer.setVideoPath(imageLoader.getFilePathFromCache(media.getVideo()));
					imgPlay.setVisibility(View.VISIBLE);
					btnRepost.setEnabled(getRepostButtonState());
				}else{
					btnRepost.setEnabled(false);
					spinner.setVisibility(View.VISIBLE);
					Bundle b1 = new Bundle();
					b1.putInt("operationAction", C.BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_VIDEO);
					b1.putParcelable("item", media);
					callBack.onFragmentOperation(getTag(), b1);
					btnRepost.setEnabled(getRepostButtonState());
				}
				FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams)viPlayer.getLayoutParams(); 
				videoParams.height = mediaHeightForDisplay;
				videoParams.width = mediaWidthforDisplay;
				viPlayer.setLayoutParams(videoParams);
				viPlayer.requestLayout();
				
				viPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						// The real video pixel size replaces the media size, so the watermark
						// render matches the video frame. Seeking to 1 ms shows a first frame
						// instead of a blank player.
						media.setHeight(player.getVideoHeight());
						media.setWidth(player.getVideoWidth());
						viPlayer.seekTo(1);
					}
				});
				
				viPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer player, int error, int extra) {
						// The toast needs an attached activity, hence the isAdded check. Returning
						// true marks the error as handled.
						if(isAdded())
							Utils.makeToast(getActivity(), getString(R.string.video_download_error)).show();
						return true;
					}
				});
				
				viPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try{
							isPlaying = false;
							// Reloading the path and seeking to 1 ms puts the player back on its
							// first frame, ready for the next touch.
							viPlayer.setVideoPath(imageLoader.getFilePathFromCache(media.getVideo()));
							viPlayer.seekTo(1);
						}catch(Exception e){}
					}
				});
				
				viPlayer.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						String videoUrl = media.getVideo();
						// Touches do nothing until the video file is cached.
						if (!imageLoader.hasCache(videoUrl)){
							return false;
						}
						// A touch toggles playback. A playing video is stopped and reset to its
						// first frame, with the play icon and still image shown again. Otherwise
						// both are hidden and playback starts. Returning false leaves the event to
						// other handlers.
						if (isPlaying) {
							isPlaying = false;
							viPlayer.stopPlayback();
							viPlayer.setVideoPath(imageLoader.getFilePathFromCache(videoUrl));
							viPlayer.seekTo(1);
							imgPlay.setVisibility(View.VISIBLE);
							imgVideoImage.setVisibility(View.VISIBLE);
						} else {
							repostView.setCustomBackground(null);
							repostView.invalidate();
							isPlaying = true;
							viPlayer.start();
							imgPlay.setVisibility(View.GONE);
							imgVideoImage.setVisibility(View.GONE);
						}
						return false;
					}
				});
			}
			// Applies the display size worked out above to the preview, for both kinds of post.
			FrameLayout.LayoutParams repostParams = (FrameLayout.LayoutParams)repostView.getLayoutParams();	
			repostParams.height = mediaHeightForDisplay;
			repostParams.width = mediaWidthforDisplay;
			repostView.setLayoutParams(repostParams);
			repostView.requestLayout();
			if(imageLoader.hasCache(media.getProfile_picture())){
				Bitmap bmp = imageLoader.getBitmapImage(media.getProfile_picture(), 50, false); //user account image size 50
				if(bmp != null){
					repostView.setUserImage(bmp);
					repostView.invalidate();
				}
				btnRepost.setEnabled(getRepostButtonState());
			}else{
				btnRepost.setEnabled(false);
				spinner.setVisibility(View.VISIBLE);
				media.setNotifyApp(true);
				media.setNotifyUser(false);
				Bundle b1 = new Bundle();
				b1.putInt("operationAction", C.BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_USER_IMAGE);
				b1.putParcelable("item", media);
				callBack.onFragmentOperation(getTag(), b1);
				btnRepost.setEnabled(getRepostButtonState());
			}
			repostView.setUserName(media.getUsername());
			repostView.invalidate();
			RadioGroup radGroupPosition = (RadioGroup)view.findViewById(R.id.radGroupPosition);
			radGroupPosition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Each corner choice is remembered before it is applied.
					switch(checkedId){
					case R.id.radBorderTopLeft:
						prevPressedRadioBorder = checkedId;
						repostView.setBorderTopLeft(false);
					break;
					case R.id.radBorderTopRight:
						prevPressedRadioBorder = checkedId;
						repostView.setBorderTopRight(false);
					break;
					case R.id.radBorderBottomLeft:
						prevPressedRadioBorder = checkedId;
						repostView.setBorderBottomLeft(false);
					break;
					case R.id.radBorderBottomRight:
						prevPressedRadioBorder = checkedId;
						repostView.setBorderBottomRight(false);
					break;
					case R.id.radBorderNone:
						// Only pro users may remove the border. For others, group.check below
						// fires this listener again with the remembered corner id, which applies
						// that corner again, and the host is asked to offer the pro unlock.
						if(isPro){
							repostView.setBorderNone();
						}else{
							// Restore previous selection and show pro ad
							group.check(prevPressedRadioBorder);
							Bundle b1 = new Bundle();
							b1.putInt("operationAction", C.OPERATION_UNLOCK_PRO);
							callBack.onFragmentOperation(getTag(), b1);
						}
					break;
					}
				}
			});
			
			RadioGroup radGroupTheme = (RadioGroup)view.findViewById(R.id.radGroupTheme);
			radGroupTheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch(checkedId){
					case R.id.radThemeDark:
						repostView.setThemeDark();
					break;
					case R.id.radThemeLight:
						repostView.setThemeLight();
					break;
					}
				}
			});
			// A final check after all branches, covering the case where everything was already
			// cached and nothing else updates the button.
			btnRepost.setEnabled(getRepostButtonState());
		}
		return view;
	}
	
	
	// Render the RepostView to image
	private void prepareImageRender(){
		// The display-size params are kept so the view can be restored after the full-size render.
		final FrameLayout.LayoutParams layoutParamsBeforeScale = 
				(FrameLayout.LayoutParams)repostView.getLayoutParams();
		// The flash overlay fades out as visual feedback and is hidden when the animation ends.
		layFlash.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				layFlash.setVisibility(View.GONE);
			}
		});
		layFlash.startAnimation(animation);
		
		// Use given media size to prepare full dimension bitmap from RepostView
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(media.getWidth(), media.getHeight());
		repostView.setLayoutParams(params);
		// Drawing has to wait for the next layout pass, when the view really has the media size;
		// the listener then removes itself, so it runs only once per render.
		final ViewTreeObserver vto = repostView.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override 
		    public void onGlobalLayout() { 
				try{
					// The bitmap matches the laid-out view, e.g. 1080x1350 for a 1080x1350 image,
					// at 4 bytes per pixel.
					Bitmap bitmap = Bitmap.createBitmap(repostView.getWidth(), repostView.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					repostView.draw(canvas);
					// The fixed name means each render overwrites the one before it.
					fullRenderedImageFile = new File(processedDir, "repost_temp.png");
					FileOutputStream outStream = new FileOutputStream(fullRenderedImageFile);
					try{
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.flush();
					}finally{
						// Closing in finally releases the stream even when compress or flush
						// throws.
						outStream.close();
					}
					Utils.cleanDrawableView(repostView);
					bitmap.recycle();
					showPasteDialog();
				}catch(Exception e){
					// e.g. storage full: said as an export that fails says it
					Bundle b = new Bundle();
					b.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
					b.putString("item", getString(R.string.error_media_storage));
					callBack.onFragmentOperation(getTag(), b);
				}
				// Runs whether saving worked or not, so the listener never fires again and the
				// preview goes back to its display size.
				vto.removeGlobalOnLayoutListener(this);
				repostView.setLayoutParams(layoutParamsBeforeScale);
		    } 
		});
	}

	// Render 'RepostView' to a watermark file and request processing of the video with it
	private void prepareVideoRender(){
		// Same full-size render as prepareImageRender, but the PNG becomes a watermark and the
		// host is asked to combine it with the cached video.
		final FrameLayout.LayoutParams layoutParamsBeforeScale = 
				(FrameLayout.LayoutParams)repostView.getLayoutParams();
		layFlash.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				layFlash.setVisibility(View.GONE);
			}
		});
		layFlash.startAnimation(animation);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(media.getWidth(), media.getHeight());
		repostView.setLayoutParams(params);
		final ViewTreeObserver vto = repostView.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override 
		    public void onGlobalLayout() {
				try{
					Bitmap bitmap = Bitmap.createBitmap(repostView.getWidth(), repostView.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					repostView.draw(canvas);
					
					// Both names are fixed: the watermark is rewritten on every render, and the
					// processed video always goes to the same path.
					watermarkFile = new File(processedDir, "watermark.png");
					fullRenderedVideoFile = new File(processedDir, "repost_video.mp4");	
					FileOutputStream outStream = new FileOutputStream(watermarkFile);
					try{
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.flush();
					}finally{
						outStream.close();
					}
					Utils.cleanDrawableView(repostView);
					bitmap.recycle();
					
					// Only with a host attached. Clearing shown and setting started lets
					// shouldShowPasteDialog turn true once the host reports completion.
					if(callBack != null){
						isPasteDialogShown = false;
						isVideoProcessingStarted = true;
						Bundle bundle = new Bundle();
						bundle.putInt("operationAction", C.OPERATION_REPOST);
						bundle.putString("item", fullRenderedVideoFile.getName());
						// The source is the cached download's path, built from the video URL and
						// the cache directory. Destination and watermark are absolute paths in
						// processedDir, and item carries only the output file name.
						bundle.putString("source", FileCache.getFullPath(media.getVideo(),FileCache.getCacheDir(getActivity()) + File.separator));
						bundle.putString("destination", fullRenderedVideoFile.getAbsolutePath());
						bundle.putString("watermark", watermarkFile.getAbsolutePath());
						callBack.onFragmentOperation(getTag(), bundle);
					}
				}catch(Exception e){
					// e.g. storage full: said as an export that fails says it
					Bundle b = new Bundle();
					b.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
					b.putString("item", getString(R.string.error_media_storage));
					callBack.onFragmentOperation(getTag(), b);
				}
				vto.removeGlobalOnLayoutListener(this);
				repostView.setLayoutParams(layoutParamsBeforeScale);
		    }
		});
	}
	
	/**
	 * Called by the host when processing ends; passing true lets shouldShowPasteDialog return
	 * true.
	 */
	public void updateVideoCompleteStatus(boolean isCompleted){
		isVideoProcessingCompleted = isCompleted;
	}
	
	/**
	 * True only between completion and the first video paste dialog. E.g. started true, completed
	 * true and shown false give true; once showPasteDialog sets shown, it stays false until the
	 * next render request.
	 */
	public boolean shouldShowPasteDialog(){
		return (isVideoProcessingStarted && isVideoProcessingCompleted && !isPasteDialogShown);
	}

	// Show a paste dialog with media caption
	public void showPasteDialog(){
		// The caption is built once per fragment and reused by the dialog and both exports.
		if(caption == null){
			caption = processCaption();
		}
		// Both branches open the same dialog. Only the video branch marks it as shown, which is
		// the flag shouldShowPasteDialog checks.
		if(media.getVideo() != null){
			isPasteDialogShown = true;
			FragmentPaste.newInstance(getString(R.string.copied_caption), getString(R.string.paste_header), caption , media.getThumbnail()).show(getChildFragmentManager(), "FRAGMENT_PASTE");
		}else{
			FragmentPaste.newInstance(getString(R.string.copied_caption), 
					getString(R.string.paste_header), caption , media.getThumbnail()).show(getChildFragmentManager(), "FRAGMENT_PASTE");
		}
	}
	
	// Exports the rendered image or video through a share intent
	public void exportMedia(){
		// Same test as the repost button: an image with no video goes to the PNG export, and
		// anything else to the processed video.
		if(media.getVideo() == null && media.getImage() != null){
			exportImageRepost();
		}else{
			exportVideoRepost();
		}
	}
	
	/**
	 * Fills the pro or free template with the username, plus the caption passed through the dots
	 * template, or an empty string when there is no caption. On any exception the stack trace is
	 * printed and the text built so far is returned, possibly empty.
	 */
	private String processCaption(){
		String strCaption = "";
		try{
			if(media.getCaption() != null){
				if(isPro){
					strCaption = String.format(getString(R.string.clipboard_pro), media.getUsername(), String.format(getString(R.string.clipboard_dots), (media.getCaption())));
				}else{
					strCaption = String.format(getString(R.string.clipboard_free), media.getUsername(), String.format(getString(R.string.clipboard_dots), (media.getCaption())));
				}
			}else{
				if(isPro){
					strCaption = String.format(getString(R.string.clipboard_pro), media.getUsername(), "");
				}else{
					strCaption = String.format(getString(R.string.clipboard_free), media.getUsername(), "");
				}
			}
			// Reduce hashtags, if there are more than 30 hashtags: each one after the 30th goes, with its space
			Matcher m = Pattern.compile(" ?[#]\\w+\\b").matcher(strCaption);
			StringBuffer reduced = new StringBuffer();
			int count = 0;
			// Tags that are not removed stay, because each appendReplacement copies all the text
			// since the previous one. E.g. with 32 tags, tags 31 and 32 are cut, each with at most
			// one leading space, and tags 1 to 30 are kept.
			while (m.find()) {
				count++;
				if(count > 30){
					m.appendReplacement(reduced, "");
				}
			}
			// Adds everything after the last removed tag, or the whole text when nothing was
			// removed.
			m.appendTail(reduced);
			strCaption = reduced.toString();
		}catch(Exception e){e.printStackTrace();}
		return strCaption;
	}
	
	// Repost prepared image
	public void exportImageRepost(){
		// Lists every activity that accepts an image/jpeg send.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> matches = pm.queryIntentActivities(share, 0);
		boolean appFound = false;
		// Share only to the first Instagram activity found
		for (ResolveInfo info : matches) { 
		    // Matches by substring of the package name. The caption is both copied to the
		    // clipboard and sent as extra text.
		    if (info.activityInfo.packageName.contains("com.instagram.android")) {
				if(caption == null){
					caption = processCaption();
				}
		    	CopyLinkUtils.setClipboardText(getActivity(), caption);
		    	appFound = true;
		    	try{
					share.putExtra(Intent.EXTRA_TEXT, caption);
					// From Lollipop on, the file goes out as a content URI from the FileProvider
					// with authority "<package>.fileprovider", readable through the grant flag;
					// older versions get a plain file URI.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						share.putExtra(Intent.EXTRA_STREAM,	FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", fullRenderedImageFile));
					}else{
						share.putExtra(Intent.EXTRA_STREAM,	Uri.parse("file:///" + fullRenderedImageFile));
					}
					share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// Naming the component directly skips the system chooser.
					share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					startActivity(share);
					// Record repost time for media
					DBAdapter dbAdapter = new DBAdapter(getActivity());
					dbAdapter.updateRepostedMedia(media.getUrl(), System.currentTimeMillis());
				}catch(Exception e){
					if(callBack != null){
						Bundle b = new Bundle();
						b.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
						b.putString("item", getString(R.string.error_media_storage));
						callBack.onFragmentOperation(getTag(), b);
					}
				}
				break;
		    }
		}
		// The host is told only when no package matched; a failure after a match does not count as
		// a missing app.
		if(!appFound){
			Bundle b = new Bundle();
			b.putInt("operationAction", C.BUNDLE_OPERATION_NO_INSTAGRAM);
			callBack.onFragmentOperation(getTag(), b);
		}
	}
	
	// Repost prepared video
	public void exportVideoRepost(){
		// Same flow as exportImageRepost, but for any video type and for the processed video file.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("video/*");
		PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> matches = pm.queryIntentActivities(share, 0);
		boolean appFound = false;
		// Share only to the first Instagram activity found
		for (ResolveInfo info : matches) { 
		    if (info.activityInfo.packageName.contains("com.instagram.android")) {
				if(caption == null){
					caption = processCaption();
				}
		    	CopyLinkUtils.setClipboardText(getActivity(), caption);
		    	appFound = true;
		    	try{
					share.putExtra(Intent.EXTRA_TEXT, caption);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						share.putExtra(Intent.EXTRA_STREAM,	FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", fullRenderedVideoFile));
					}else{
						share.putExtra(Intent.EXTRA_STREAM,	Uri.parse("file:///" + fullRenderedVideoFile));
					}
					share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					startActivity(share);
					// Record repost time for media
					DBAdapter dbAdapter = new DBAdapter(getActivity());
					dbAdapter.updateRepostedMedia(media.getUrl(), System.currentTimeMillis());
				}catch(Exception e){
					if(callBack != null){
						Bundle b = new Bundle();
						b.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
						b.putString("item", getString(R.string.error_media_storage));
						callBack.onFragmentOperation(getTag(), b);
					}
				}
				break;
		    }
		}
		if(!appFound){
			Bundle b = new Bundle();
			b.putInt("operationAction", C.BUNDLE_OPERATION_NO_INSTAGRAM);
			callBack.onFragmentOperation(getTag(), b);
		}
	}
	
	public String getMediaUrl(){
		// Null when the fragment was created without media.
		return media != null ? media.getUrl() : null;
	}
	
	@Override
	public void onDestroy() {
		// Releases the preview's bitmaps; errors are ignored so that super.onDestroy always runs.
		try{ if(repostView != null) repostView.clearBitmaps(); } catch(Exception e){}
		super.onDestroy();
	}
	
	public void videoCached(Media item){
		// Display video only if it belongs to the current media
		if(media.getUrl().equals(item.getUrl())){
			// Loads the cached file into the player and shows the play icon; the spinner and
			// button then follow the cache state.
			if(imageLoader.hasCache(media.getVideo())){
				viPlayer.setVideoPath(imageLoader.getFilePathFromCache(media.getVideo()));
				imgPlay.setVisibility(View.VISIBLE);
			}
			spinner.setVisibility(getSpinnerState()?View.VISIBLE:View.GONE);
			btnRepost.setEnabled(getRepostButtonState());
		}
	}
	
	/**
	 * Host callback after an image download. The incoming item replaces media, the background is
	 * decoded as in onCreateView, and the profile picture is refreshed from the new media.
	 */
	public void imageCached(Media item){
		// Display image only if it belongs to the current media
		if(media.getUrl().equals(item.getUrl())){
			spinner.setVisibility(getSpinnerState()?View.VISIBLE:View.GONE);
			btnRepost.setEnabled(getRepostButtonState());
			this.media = item;
			if(imageLoader.hasCache(media.getImage())){
				imageLoader.DownloadBitmapAsync(media.getImage(), 0, false, true, media, new ImageLoader.OnDownloadCompleteListener() {
					@Override
					public void onDownloadComplete(Bitmap bmp, String url, Media media) {
						fullBackground = bmp;
						if(fullBackground != null){
							FragmentRepost.this.media.setWidth(fullBackground.getWidth());
							FragmentRepost.this.media.setHeight(fullBackground.getHeight());
							try{
								if(mediaHeightForDisplay == 0 || mediaWidthforDisplay == 0){
									mediaWidthforDisplay = fullBackground.getWidth();
									mediaHeightForDisplay = fullBackground.getHeight();
								}
								FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)repostView.getLayoutParams();	
								params.height = mediaHeightForDisplay;
								params.width = mediaWidthforDisplay;
								repostView.setLayoutParams(params);
								repostView.requestLayout();
								repostView.setCustomBackground(fullBackground);
							}catch(Exception e){}
						}
						btnRepost.setEnabled(getRepostButtonState());
					}
				});
			}
			updateUserProfileUrl(media, media.getProfile_picture());
		}
	}
			
	/**
	 * Stores the new profile URL on media and decodes it at size 50 in the background. On success
	 * the preview's user image is replaced; the button is checked again even when decoding gives
	 * null.
	 */
	public void updateUserProfileUrl(Media item, String profileUrl){
		// Display profile picture only if it belongs to the current media
		if(media.getUrl().equals(item.getUrl())){
			spinner.setVisibility(getSpinnerState()?View.VISIBLE:View.GONE);
			media.setProfile_picture(profileUrl);
			imageLoader.DownloadBitmapAsync(media.getProfile_picture(), 50, false, true, media, new ImageLoader.OnDownloadCompleteListener() {
				@Override
				public void onDownloadComplete(Bitmap bmp, String url, Media media) {
					if(bmp != null){
						repostView.updateUserImage(bmp);
						repostView.invalidate();
					}
					btnRepost.setEnabled(getRepostButtonState());
				}
			});
		}
	}
	
	/**
	 * Video posts need the video file cached and the preview's required parts, checked with the
	 * video flag; image posts need only the preview's parts.
	 */
	private boolean getRepostButtonState(){
		if(media.getVideo() != null){
			return imageLoader.hasCache(media.getVideo()) && repostView.hasRequiredComponents(true);
		}else{
			return repostView.hasRequiredComponents(false);
		}
	}
	
	/**
	 * Image posts show the spinner while the preview still lacks its parts. Video posts show it
	 * while the video is uncached and the preview's parts are present.
	 */
	private boolean getSpinnerState(){
		if(media.getVideo() != null){
			return !imageLoader.hasCache(media.getVideo()) && repostView.hasRequiredComponents(true);
		}else{
			return !repostView.hasRequiredComponents(false);
		}
	}
	
	/**
	 * Hides the spinner only when the failed download belongs to this post; the button state is
	 * left unchanged.
	 */
	public void updateOnError(Media item){
		if(media.getUrl().equals(item.getUrl())){
			spinner.setVisibility(View.GONE);
		}
		
	}
}
