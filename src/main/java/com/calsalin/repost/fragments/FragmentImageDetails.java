/*
 * Shows one Instagram media item, a photo or a video, with its owner, like and comment counts,
 * date and linked caption, and lets the user like, unlike or repost it. newInstance packs the
 * media and access token into the arguments, and onCreateView reads them back and fills the views.
 * When the media has neither comments nor likes, onCreateView starts GetMediaInfo, whose result
 * replaces the media field and refreshes the same views. The like toggle starts LikeTask, which
 * calls like or unlike according to userHasLiked and flips that flag only when no error was
 * recorded. Navigation requests go to the host through callBack.onFragmentOperation as a Bundle
 * carrying an operationAction code.
 */
package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.calsalin.repost.R;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.InstagramMediaDetailsResponse;
import com.calsalin.repost.objects.InstagramMediaResponse;
import com.calsalin.repost.objects.Media;
import com.calsalin.repost.objects.User;
import com.utils.instagram.wrapper.InstagramUtils;
import com.utils.instagram.wrapper.InstagramWrapper;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class FragmentImageDetails extends BaseFragment {
	private ImageLoader imageLoader;

	private String accessToken;

	private Media media;

	/**
	 * Like state as last confirmed by the server, taken from the media or flipped after a LikeTask
	 * with no error; the toggle listener compares the button against it, and LikeTask reads it to
	 * choose between like and unlike.
	 */
	private boolean userHasLiked;
	/**
	 * Image dimensions used only for aspect ratios; a zero value is replaced by the screen width
	 * in onCreateView so the later divisions never divide by zero.
	 */
	private int mediaHeight = 0;
	private int mediaWidth = 0;

	private LinearLayout layStats, layLiked;

	private TextView txtUserName;
	private TextView txtComments;
	private TextView txtLikes;
	private TextView txtDate;
	private TextView txtComment;

	private VideoView viPlayer;
	private ImageView imgImage;
	private ImageView imgPlay;
	/**
	 * Flipped by taps on the video view to choose between starting and stopping playback.
	 */
	private boolean isPlaying;

	private ImageView imgProfileImage;

	private ToggleButton btnLike;
	private Button btnRepost;

	private ProgressBar spinner;

	/**
	 * Kept so onDestroy can cancel whichever tasks were started.
	 */
	private LikeTask likeTask;
	private GetMediaInfo getMediaInfo;

	/**
	 * The keys "item" and "accessToken" must match the ones onCreateView reads back.
	 */
	public static FragmentImageDetails newInstance(String accessToken,
			Media item) {
		FragmentImageDetails frag = new FragmentImageDetails();
		Bundle args = new Bundle();
		args.putParcelable("item", item);
		args.putString("accessToken", accessToken);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_details,
				container, false);

		imageLoader = new ImageLoader(getActivity());

		if (getArguments() != null) {
			// Media is taken from the arguments only while the field is null, so a value already
			// set on this instance, such as the fuller one stored by GetMediaInfo, is kept when
			// the view is rebuilt.
			if (media == null) {
				media = getArguments().getParcelable("item");
			}

			mediaHeight = media.getImages().getMediaRealHeight();
			if (mediaHeight == 0) {
				mediaHeight = Utils.getScreenWidth(getActivity());
			}

			mediaWidth = media.getImages().getMediaRealWidth();
			if (mediaWidth == 0) {
				mediaWidth = Utils.getScreenWidth(getActivity());
			}

			accessToken = getArguments().getString("accessToken");
		}

		// Stats are missing, so load the full media details
		if ((media.getComments() == null) && (media.getLikes() == null)) {
			getMediaInfo = new GetMediaInfo();
			// On newer platforms execute() runs tasks one after another, so the thread pool
			// executor lets this load run alongside other tasks; older versions fall back to
			// execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getMediaInfo
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getMediaInfo.execute();
			}
		}

		// The spinner is hidden when the image finishes loading or when the details load fails;
		// the repost button refuses to act while it is still visible.
		spinner = (ProgressBar) view.findViewById(R.id.spinner);
		layStats = (LinearLayout) view.findViewById(R.id.layStats);

		LinearLayout layBack = (LinearLayout) view.findViewById(R.id.layBack);
		layBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callBack != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", C.OPERATION_BACK);
					callBack.onFragmentOperation(getTag(), bundle);
				}
			}
		});

		TextView txtHeader = (TextView) view.findViewById(R.id.txtHeader);

		imgProfileImage = (ImageView) view.findViewById(R.id.imgProfileImage);

		txtUserName = (TextView) view.findViewById(R.id.txtUserName);
		txtUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callBack != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", C.OPERATION_USER_DETAILS);
					// Only the media owner is sent to the host, not the whole media.
					bundle.putParcelable("item", media.getUser());
					callBack.onFragmentOperation(getTag(), bundle);
				}
			}
		});

		LinearLayout layMenu = (LinearLayout) view.findViewById(R.id.layMenu);
		layMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Sends the whole media as "item" under action code 5.
				bundle.putInt("operationAction", 5);
				bundle.putParcelable("item", media);
				callBack.onFragmentOperation(getTag(), bundle);
			}
		});

		btnLike = (ToggleButton) view.findViewById(R.id.btnLike);

		txtLikes = (TextView) view.findViewById(R.id.txtLikes);
		txtComments = (TextView) view.findViewById(R.id.txtComments);
		txtDate = (TextView) view.findViewById(R.id.txtDate);
		txtComment = (TextView) view.findViewById(R.id.txtComment);

		layLiked = (LinearLayout) view.findViewById(R.id.layLiked);

		// Profile picture is requested at 35dp converted to pixels for this screen.
		imageLoader.DisplayImage(media.getUser().getProfilePicture(),
				imgProfileImage, Utils.dipToPixels(getActivity(), 35), true);

		// Image-only branch, taken when the media has no videos.
		if (media.getVideos() == null) {
			if (media.getImages() != null) {
				imgImage = (ImageView) view.findViewById(R.id.imgImage);
				imgImage.setVisibility(View.VISIBLE);

				// Double tap on the image toggles the like button
				imgImage.setOnTouchListener(new View.OnTouchListener() {
					/** Time the latest click was pressed */
					long startTime = 0;
					/** Time the latest click was released */
					long endTime = 0;
					/** Time between two consecutive clicks */
					long timeBetweenTwoClick = 0;
					/** Sum up the pressed down time of two consecutive clicks */
					long consecutiveTwoClickTime = 0;
					/** Previous click duration */
					long previousClickTime = 0;
					/** Number of ms in which you should click twice */
					final long doubleClickTimeDifference = 500;
					/** Zero until the first up action */
					long upCounter = 0;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Detects a double tap from timings alone. Example: press at 0 and release
						// at 100 stores previousClickTime 100 and sets upCounter to 1; press at
						// 250 gives timeBetweenTwoClick 250 - 100 = 150; release at 330 gives
						// currentClickTime 80, so 80 + 100 + 150 = 330, which is within 500 and
						// toggles the like button.
						switch (event.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
							startTime = System.currentTimeMillis();
							// upCounter is zero only before the first release, so no gap is
							// measured for the very first press.
							if (upCounter != 0) {
								timeBetweenTwoClick = startTime - endTime;
							}
							break;
						case MotionEvent.ACTION_UP:
							endTime = System.currentTimeMillis();
							long currentClickTime = endTime - startTime;
							consecutiveTwoClickTime = currentClickTime
									+ previousClickTime;
							if (upCounter == 0) {
								upCounter++;
								previousClickTime = currentClickTime;
								break;
							}
							previousClickTime = currentClickTime;

							// Each later release is compared with the one before it, so a third
							// quick tap can toggle again; changing btnLike fires its change
							// listener, which starts LikeTask when the new state differs from
							// userHasLiked.
							if (consecutiveTwoClickTime
									+ timeBetweenTwoClick <= doubleClickTimeDifference) {
								if (btnLike.isChecked()) {
									btnLike.setChecked(false);
								} else {
									btnLike.setChecked(true);
								}
							}
							break;
						default:
							break;
						}
						// Consuming every event keeps the following move and up events coming to
						// this listener, which the timing logic needs.
						return true;
					}
				});

				ImageLoader.OnLoadCompleteListener onLoad = new ImageLoader.OnLoadCompleteListener() {
							@Override
							public void onLoadComplete(Boolean isLoaded, Media parentMedia) {
								Utils.log("onLoadComplete");
								// Hides the spinner whether or not the load succeeded, since
								// isLoaded is not checked.
								spinner.setVisibility(View.GONE);
							}
						};

				// The cast holds only while the image sits in a FrameLayout.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imgImage
						.getLayoutParams();
				// Full screen width with height scaled by the media aspect ratio; multiplying
				// before dividing keeps integer precision. Example: a 1080 px screen and 640x800
				// media give 1080 * 800 / 640 = 1350 px.
				params.height = (Utils.getScreenWidth(getActivity())
						* mediaHeight / mediaWidth);
				params.width = Utils.getScreenWidth(getActivity());
				imgImage.setLayoutParams(params);
				imgImage.requestLayout();

				imageLoader.DisplayImage(media.getImages()
						.getEnhancedResolution(), imgImage, Utils
						.getScreenWidth(getActivity()), false, media, onLoad);
			}
		}

		// Video branch: the still image is laid over the player as a thumbnail until playback
		// starts, and it reuses the same spinner-hiding load.
		if (media.getVideos() != null) {
			viPlayer = (VideoView) view.findViewById(R.id.viPlayer);
			imgPlay = (ImageView) view.findViewById(R.id.imgPlay);
			imgPlay.setVisibility(View.VISIBLE);
			viPlayer.setVisibility(View.VISIBLE);

			imgImage = (ImageView) view.findViewById(R.id.imgImage);
			imgImage.setVisibility(View.VISIBLE);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imgImage.getLayoutParams();
			params.height = (Utils.getScreenWidth(getActivity())
					* mediaHeight / mediaWidth);
			params.width = Utils.getScreenWidth(getActivity());
			imgImage.setLayoutParams(params);
			imgImage.requestLayout();

			ImageLoader.OnLoadCompleteListener onLoad = new ImageLoader.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(Boolean isLoaded, Media parentMedia) {
							spinner.setVisibility(View.GONE);
						}
					};
			imageLoader.DisplayImage(media.getImages()
					.getEnhancedResolution(), imgImage, Utils
					.getScreenWidth(getActivity()), false, media, onLoad);

			// Play
			final Uri vidUri = Uri.parse(media.getVideos()
					.getStandard_resolution().getUrl());
			viPlayer.setVideoURI(vidUri);

			FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) viPlayer.getLayoutParams();

			// Height comes from the video's own resolution when both sides are known, otherwise
			// from the media aspect ratio, otherwise a square of screen width.
			if ((media.getVideos().getStandard_resolution().getHeight() != 0)
					&& (media.getVideos().getStandard_resolution().getWidth() != 0)) {
				params2.height = (Utils.getScreenWidth(getActivity()) * media
						.getVideos().getStandard_resolution().getHeight())
						/ media.getVideos().getStandard_resolution().getWidth();
			} else if ((mediaWidth != 0) && (mediaHeight != 0)) {
				params2.height = (Utils.getScreenWidth(getActivity())
						* mediaHeight / mediaWidth);
			} else {
				params2.height = (Utils.getScreenWidth(getActivity()));
			}
			params2.width = Utils.getScreenWidth(getActivity());
			viPlayer.setLayoutParams(params2);
			viPlayer.requestLayout();

			viPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Moves playback to 1 ms once prepared; the reset paths below call seekTo(1)
					// as well, so each reset goes back to the start.
					viPlayer.seekTo(1);
				}
			});

			viPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (isAdded()) {
						Utils.makeToast(
								getActivity(),
								getString(R.string.video_download_error))
								.show();
					}
					// Returning false leaves the error unhandled, so VideoView's own default error
					// handling still runs after the toast.
					return false;
				}
			});

			viPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// After playback ends, the view returns to the paused state with the thumbnail
					// and play icon shown, and the URI is reloaded so the next tap starts from the
					// beginning; any exception here is ignored.
					try {
						isPlaying = false;
						viPlayer.setVideoURI(vidUri);
						viPlayer.seekTo(1);
						imgPlay.setVisibility(View.VISIBLE);
						imgImage.setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}
				}
			});

			viPlayer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only the release acts, and returning true keeps the full gesture coming to
					// this listener.
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						if (isPlaying) {
							isPlaying = false;
							// stopPlayback releases the player, so the URI has to be set again
							// before the video can be started next time.
							viPlayer.stopPlayback();
							viPlayer.setVideoURI(vidUri);
							viPlayer.seekTo(1);
							imgPlay.setVisibility(View.VISIBLE);
							imgImage.setVisibility(View.VISIBLE);
						} else {
							isPlaying = true;
							viPlayer.start();
							imgPlay.setVisibility(View.GONE);
							imgImage.setVisibility(View.GONE);
						}
						break;
					}
					return true;
				}
			});
		}

		if (media.isVideo()) {
			txtHeader.setText(R.string.video);
		} else {
			txtHeader.setText(R.string.photo);
		}
		txtUserName.setText(media.getUser().getUserName());
		if (media.getLikes() != null) {
			txtLikes.setText(InstagramUtils.formatNumber(media.getLikes()
					.getCount()));
		}

		if (media.getComments() != null) {
			txtComments.setText(InstagramUtils.formatNumber(media.getComments()
					.getCount()));
		}

		// Reads the token again here, so it is set even on the path that skipped the earlier read.
		accessToken = getArguments().getString("accessToken");
		userHasLiked = media.userHasLiked();
		// The toggle is set before its listener is attached further down, so this initial state
		// never starts LikeTask.
		if (userHasLiked) {
			btnLike.setChecked(true);
		} else {
			btnLike.setChecked(false);
		}

		try {
			// Created time is read as seconds since the epoch, so it is multiplied by 1000 for
			// milliseconds; a missing or non-numeric value falls to the catch and shows "-".
			SimpleDateFormat parser = new SimpleDateFormat("dd MMM.");
			txtDate.setText(parser.format(Long.valueOf(media.getCreatedTime())
					* 1000));
		} catch (Exception e) {
			txtDate.setText("-");
		}

		// Caption
		if (media.getCaption() != null) {
			setCommentTextWithLinking(media.getCaption());
		}

		btnLike = (ToggleButton) view.findViewById(R.id.btnLike);
		btnLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == userHasLiked) {
					return; // shows what the server holds, e.g. once the details are loaded
				}
				// Reached only when the toggle now differs from the confirmed state, so the task
				// sends the matching like or unlike request.
				likeTask = new LikeTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					likeTask.execute();
				}
			}
		});

		btnRepost = (Button) view.findViewById(R.id.btnRepost);
		btnRepost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A visible spinner means the image is still downloading, so reposting is refused
				// until it finishes.
				if (spinner.getVisibility() == View.VISIBLE) {
					Utils.makeToast(getActivity(),
							getString(R.string.wait_download)).show();
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", C.OPERATION_REPOST);
					// The key "mediaid" carries the whole media object, not just its id.
					bundle.putParcelable("mediaid", media);
					callBack.onFragmentOperation(getTag(), bundle);
				}
			}
		});

		return view;
	}

	private void setCommentTextWithLinking(String caption) {
		SpannableString ss = new SpannableString(caption);
		// Mentions and hashtags become clickable links
		String regexStr = "[@#]\\w+\\b";
		Pattern p = Pattern.compile(regexStr);
		Matcher m = p.matcher(caption);
		while (m.find()) {
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					TextView tv = (TextView) textView;
					Spanned s = (Spanned) tv.getText();
					int start = s.getSpanStart(this);
					int end = s.getSpanEnd(this);
					String word = String.valueOf(s.subSequence(start, end));

					if (word.startsWith("#")) {
						if (callBack != null) {
							Bundle bundle = new Bundle();
							// Action code 11 carries the hashtag text without its leading "#".
							bundle.putInt("operationAction", 11);
							bundle.putString("item", word.substring(1));
							callBack.onFragmentOperation(getTag(), bundle);
						}
					} else if (word.startsWith("@")) {
						if (callBack != null) {
							Bundle bundle = new Bundle();
							bundle.putInt("operationAction", C.OPERATION_USER_DETAILS);
							// The host receives a User whose only field set is the name taken from
							// the mention.
							User user = new User();
							user.setUserName(word.substring(1));
							bundle.putParcelable("item", user);
							callBack.onFragmentOperation(getTag(), bundle);
						}
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) { // override
															// updateDrawState
					ds.setUnderlineText(false); // set to false to remove
												// underline
					ds.setColor(Color.parseColor("#1681B6"));
				}
			};
			ss.setSpan(clickableSpan, m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		txtComment.setText(ss);
		// LinkMovementMethod is what delivers taps to the spans; without it the links would be
		// drawn but never clicked.
		txtComment.setHighlightColor(Color.WHITE);
		txtComment.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onDestroy() {
		// A cancelled task runs onCancelled instead of onPostExecute, so after cancelling here
		// neither task updates the views.
		Utils.cleanDrawableView(imgImage);

		if ((likeTask != null) && (!likeTask.isCancelled())) {
			likeTask.cancel(true);
		}

		if ((getMediaInfo != null) && (!getMediaInfo.isCancelled())) {
			getMediaInfo.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * Loads the full details of the media in the background; error holds a message to report, and
	 * data stays null without error when there is no connection or the task was cancelled, so
	 * onPostExecute then changes nothing.
	 */
	protected class GetMediaInfo extends AsyncTask<Void, Void, Media> {
		private String error = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Media doInBackground(Void... params) {
			Media data = null;

			try {
				if (Utils.hasInternet(getActivity()) && (!isCancelled())) {
					String stringResponse = InstagramWrapper.getMediaDetails(
							media.getMedia_id(), accessToken);

					if (stringResponse != null) {
						Gson gson = new Gson();
						InstagramMediaDetailsResponse webResponse = gson
								.fromJson(stringResponse,
										InstagramMediaDetailsResponse.class);

						// A non-200 meta code records the server's message, but the data field is
						// still read below.
						if ((webResponse != null)
								&& (webResponse.getMeta() != null)
								&& (webResponse.getMeta().getCode() != 200)) {
							error = webResponse.getMeta().getError_message();
						}

						data = webResponse.getData();
					} else {
						error = getString(R.string.error_media);
					}
				}
			} catch (Exception ex) {
				// Any exception, including a JSON parse failure, becomes the reported error.
				error = Utils.getErrorMessage(ex);
				Utils.log(error);
			}

			return data;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Media result) {
			super.onPostExecute(result);

			// On error, the host gets the message and the stats row and spinner are hidden.
			if (error != null) {
				if (callBack != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
					bundle.putString("item", error);
					callBack.onFragmentOperation(getTag(), bundle);
				}

				layStats.setVisibility(View.GONE);
				spinner.setVisibility(View.GONE);
			} else {
				if (result != null) {
					// Replacing the field means later likes, reposts and the menu action use the
					// fresher media.
					media = result;

					if (media.getLikes() != null) {
						txtLikes.setText(InstagramUtils.formatNumber(media
								.getLikes().getCount()));
					}

					if (media.getComments() != null) {
						txtComments.setText(InstagramUtils.formatNumber(media
								.getComments().getCount()));
					}

					// userHasLiked is updated before setChecked, so the toggle listener sees a
					// match and returns without starting LikeTask.
					userHasLiked = media.userHasLiked();
					if (userHasLiked) {
						btnLike.setChecked(true);
					} else {
						btnLike.setChecked(false);
					}

					try {
						SimpleDateFormat parser = new SimpleDateFormat(
								"dd MMM.");
						txtDate.setText(parser.format(Long.valueOf(media
								.getCreatedTime()) * 1000));
					} catch (Exception e) {
						txtDate.setText("-");
					}

					// Caption
					if (media.getCaption() != null) {
						setCommentTextWithLinking(media.getCaption());
					}
				}
			}
		}
	}

	/**
	 * Sends one like or unlike request in the background and, when no error was recorded, flips
	 * userHasLiked to match the toggle.
	 */
	protected class LikeTask extends AsyncTask<Void, Void, Void> {
		private String error = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// No connection, or cancellation before the request, is reported as a network
				// error.
				if (!Utils.hasInternet(getActivity()) || isCancelled()) {
					error = getString(R.string.error_network);
					return null;
				}

				String stringResponse;

				// userHasLiked still holds the state from before the toggle, so a confirmed like
				// leads to unlike and the reverse.
				if (userHasLiked) {
					stringResponse = InstagramWrapper.unlikeMedia(
							media.getMedia_id(), accessToken);
				} else {
					stringResponse = InstagramWrapper.likeMedia(media.getMedia_id(),
							accessToken);
				}

				Gson gson = new Gson();
				InstagramMediaResponse webResponse = gson.fromJson(
						stringResponse, InstagramMediaResponse.class);
				if ((webResponse != null) && (webResponse.getMeta() != null)
						&& (webResponse.getMeta().getCode() != 200)) {
					error = webResponse.getMeta().getError_message();
				}
			} catch (Exception ex) {
				error = Utils.getErrorMessage(ex);
				Utils.log(error);
				return null;
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (error != null) {
				if (callBack != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
					bundle.putString("item", error);
					callBack.onFragmentOperation(getTag(), bundle);
				}
			} else {
				// With no error the confirmed state flips to match the toggle; only a new like
				// plays the overlay animation.
				if (userHasLiked) {
					userHasLiked = false;
				} else {
					userHasLiked = true;

					// Show liked state and animate!
					try {
						// The liked overlay is shown, faded out, and hidden again when the
						// animation ends; any exception while doing this is ignored.
						Animation animation = AnimationUtils.loadAnimation(
								getActivity(), R.anim.fade_out);
						animation
								.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										layLiked.setVisibility(View.GONE);
									}
								});
						layLiked.setAnimation(animation);
						layLiked.setVisibility(View.VISIBLE);
						animation.start();
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
