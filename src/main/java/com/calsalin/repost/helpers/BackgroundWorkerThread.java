/*
 * Runs background tasks one at a time on its own looper thread: turning a copied link into media,
 * downloading an image, user picture or video into the file cache, and re-querying a user or a
 * media item. Callers start the thread, call prepareHandler, then pass tasks to addToQueue, which
 * drops duplicates, records each task in requestQueue and sends a message whose what is the task
 * type. handleRequestMessage does the network work through CopyLinkUtils, stores the outcome on
 * the task and posts the matching ResultCallback method to the response handler. requestQueue is
 * shared between the two threads; it is used for duplicate checks, for removal by address, and for
 * updating waiting tasks once a requery returns newer data.
 */
package com.calsalin.repost.helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.calsalin.repost.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.calsalin.repost.objects.BackgroundTask;
import com.calsalin.repost.objects.Media;
import com.calsalin.repost.objects.User;
import com.calsalin.repost.objects.WebResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackgroundWorkerThread extends HandlerThread {
    // Added to on the main thread, removed from on the worker
    private List<BackgroundTask> requestQueue;
    /**
     * Handler supplied by the creator; every result callback is posted to it rather than run on
     * this worker thread.
     */
    private Handler responseHandler;
    /**
     * Bound to this thread's looper by prepareHandler and null until then, so addToQueue and
     * removeFromQueue need prepareHandler to have run.
     */
    private Handler backgroundWorkerHandler;
    /**
     * Created on the first retried link, then reused by all later retries, so its wait state
     * carries over from one task to the next.
     */
    private ExponentialBackoff exponentialBackoff;
    private ResultCallback callback;

    /**
     * The thread is not started here. The CopyOnWriteArrayList lets one thread loop over
     * requestQueue while the other adds or removes, because each loop walks a snapshot.
     */
    public BackgroundWorkerThread(Handler handler, ResultCallback callback) {
        super(BackgroundWorkerThread.class.getSimpleName());
        this.responseHandler = handler;
        this.callback = callback;
        requestQueue = new CopyOnWriteArrayList<>();
    }

    /**
     * A task with the same type and the same media address or clipboard link counts as a duplicate
     * and is dropped silently. The message carries the task object itself, so edits made to that
     * task through requestQueue are seen when its message runs.
     */
    public void addToQueue(BackgroundTask task) {
        if (!queueContains(task)) {
            requestQueue.add(task);

            // Video downloads are queued in order, other tasks go to the front
            if (task.getType() == 4) {
                backgroundWorkerHandler.obtainMessage(task.getType(), task).sendToTarget();
            } else {
                // Front insertion makes the newest non-video task run next. For example, with
                // image tasks A then B added while the worker is busy, B runs before A, while
                // videos V1 then V2 keep their order at the back.
                backgroundWorkerHandler.sendMessageAtFrontOfQueue(backgroundWorkerHandler.obtainMessage(task.getType(), task));
            }
        }
    }

    /**
     * Matches case-insensitively on the media address or, failing that, the clipboard link. Hits
     * are collected first so the list is not changed while it is walked. A task whose message is
     * already being handled is not stopped; only pending messages are removed.
     */
    public void removeFromQueue(String urlOrMedia) {
        ArrayList<BackgroundTask> tasksToRemove = null;
        if (requestQueue != null && requestQueue.size() > 0) {
            for (BackgroundTask task : requestQueue) {
                if (task != null) {
                    if (task.getMedia() != null && task.getMedia().getUrl().equalsIgnoreCase(urlOrMedia)) {
                        if (tasksToRemove == null) {
                            tasksToRemove = new ArrayList<BackgroundTask>();
                        }
                        // Found task to remove
                        tasksToRemove.add(task);
                    } else if (task.getUrl() != null && task.getUrl().getClipboardUrl().equalsIgnoreCase(urlOrMedia)) {
                        if (tasksToRemove == null) {
                            tasksToRemove = new ArrayList<BackgroundTask>();
                        }
                        // Found task to remove
                        tasksToRemove.add(task);
                    }
                }
            }
        }

        if (tasksToRemove != null && tasksToRemove.size() > 0) {
            // Remove from both requestQueue and internal queue
            requestQueue.removeAll(tasksToRemove);
            for (BackgroundTask r : tasksToRemove) {
                // removeMessages matches the message object by reference, which works because
                // addToQueue posted this same task object.
                backgroundWorkerHandler.removeMessages(r.getType(), r);
            }
        }
    }

    /**
     * Called after a media requery. Pending image and video downloads for the same address get the
     * fresh thumbnail, image and video addresses copied in, so their messages fetch from the new
     * addresses when they run. Any exception ends the update silently.
     */
    private void updateTasksMediaFromQueue(Media media) {
        try {
            if (requestQueue != null && requestQueue.size() > 0) {
                for (BackgroundTask task : requestQueue) {
                    if (task != null && (task.getType() == 2 || task.getType() == 4)) {
                        // Update media if found
                        if (task.getMedia() != null && task.getMedia().getUrl().equals(media.getUrl())) {
                            task.getMedia().setThumbnail(media.getThumbnail());
                            task.getMedia().setImage(media.getImage());
                            task.getMedia().setVideo(media.getVideo());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Unknown error
            // Do nothing
        }
    }

    /**
     * Called after a user requery. Pending user picture downloads whose media username exactly
     * equals the user's name get the new profile picture address.
     */
    private void updateTasksUserFromQueue(User user) {
        try {
            if (requestQueue != null && requestQueue.size() > 0) {
                for (BackgroundTask task : requestQueue) {
                    if (task != null && task.getType() == 3) {
                        // Update media if found
                        if (task.getMedia() != null && task.getMedia().getUsername().equals(user.getUserName())) {
                            task.getMedia().setProfile_picture(user.getProfilePicture());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Unknown error
            // Do nothing
        }
    }

    /**
     * Duplicate test for addToQueue: the media address is compared first, then the clipboard link,
     * both case-sensitively. An exception makes the answer false, so the task is queued anyway.
     */
    private boolean queueContains(BackgroundTask task) {
        try {
            if (requestQueue != null && requestQueue.size() > 0) {
                for (BackgroundTask t : requestQueue) {
                    if (t != null && t.getType() == task.getType()) {
                        if (t.getMedia() != null && task.getMedia() != null && t.getMedia().getUrl().equals(task.getMedia().getUrl())) {
                            return true;
                        } else if (t.getUrl() != null && task.getUrl() != null && t.getUrl().getClipboardUrl().equals(task.getUrl().getClipboardUrl())) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } catch (Exception e) {
            // Unknown error
            return false;
        }
    }

    /**
     * Must be called after start(), since getLooper waits for the thread's looper, and before any
     * addToQueue. Exceptions from a task are caught here, so one bad task does not end the looper
     * thread; returning true marks the message as handled.
     */
    public void prepareHandler() {
        backgroundWorkerHandler = new Handler(getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    handleRequestMessage(msg.what, (BackgroundTask) msg.obj);
                } catch (Exception e) {
                    // Unknown error
                }

                return true;
            }
        });
    }

    /**
     * Runs on the worker thread. type is the message's what, equal to the task type: 1 process
     * link, 2 image, 3 user picture, 4 video, 5 user requery, 6 media requery. Each branch records
     * the result or an ErrorHandler on the task before posting the callback.
     */
    private void handleRequestMessage(final int type, final BackgroundTask backgroundTask) {
        switch (type) {
            case 1: // Process url
                try {
                    // A retried link waits before any network call. The sleep blocks this thread,
                    // so every other queued task waits as well.
                    if (backgroundTask.getUrl().isRetry()) {
                        if (exponentialBackoff == null) {
                            exponentialBackoff = new ExponentialBackoff(RemoteConfigUtils.getExponentialBackOff(FirebaseRemoteConfig
                                    .getInstance()));
                        }
                        // The shared backoff is advanced before its delay is read; a delay of zero
                        // or less means no wait.
                        exponentialBackoff.getNextExponentialBackOffWait();
                        if (exponentialBackoff.getMillisDelay() > 0) {
                            SystemClock.sleep(exponentialBackoff.getMillisDelay());
                        }
                    }
                    // For a redirect link, the final address is resolved first and cleaned before
                    // it becomes the address to process. On failure, a placeholder media holding
                    // only the clipboard link is stored.
                    if (backgroundTask.getUrl().isRedirect()) {
                        WebResponse response = CopyLinkUtils.getRedirectUrl(backgroundTask.getUrl().getClipboardUrl(), backgroundTask.getUrl()
                                .getHeader());
                        if (response.getError() != null) {
                            backgroundTask.setErrorHandler(new ErrorHandler(response.getError(), response.getMessage(), response
                                    .getMessageResId(), backgroundTask.getType()));
                            backgroundTask.setMedia(new Media(backgroundTask.getUrl().getClipboardUrl()));
                        } else {
                            backgroundTask.getUrl().setUrlToProcess(CopyLinkUtils.cleanUrl(response.getResult()));
                        }
                    }

                    // Process url unless there was an error with redirect
                    if (backgroundTask.getErrorHandler() == null) {
                        // Skipped when the redirect failed, so in that case the id, notify flags
                        // and pre-redirect link below are not copied onto the placeholder.
                        WebResponse response = CopyLinkUtils.processUrl(backgroundTask.getUrl().getUrlToProcess());
                        if (response.getError() != null) {
                            backgroundTask.setErrorHandler(new ErrorHandler(response.getError(), response.getMessage(), response.getMessageResId(),
                                    backgroundTask.getType()));
                            backgroundTask.setMedia(new Media(backgroundTask.getUrl().getClipboardUrl()));
                        } else {
                            // The result is JSON that Gson maps onto Media.
                            backgroundTask.setMedia(new Gson().fromJson(response.getResult(), Media.class));
                        }

                        // Update media with values
                        backgroundTask.getMedia().setNotifyApp(backgroundTask.getUrl().isNotifyApp());
                        // The link's notify flags and database id are copied onto the parsed media
                        // or onto the error placeholder alike.
                        backgroundTask.getMedia().setNotifyUser(backgroundTask.getUrl().isNotifyUser());
                        backgroundTask.getMedia().setId(backgroundTask.getUrl().getDbId());
                        if (backgroundTask.getUrl().isRedirect()) {
                            // Keeps the address the user copied, since urlToProcess now holds the
                            // resolved one.
                            backgroundTask.getMedia().setUrlBeforeRedirect(backgroundTask.getUrl().getClipboardUrl());
                        }
                    }

                    // Posted rather than called, so the callback runs on responseHandler's thread.
                    responseHandler.post(new Runnable() {
                        public void run() {
                            callback.onTaskProcessUrl(backgroundTask.getMedia(), backgroundTask.getErrorHandler());
                        }
                    });
                } catch (Exception e) {
                    // Unknown error, e.g. the answer is no media: reported, so the link can be tried again
                    backgroundTask.setMedia(new Media(backgroundTask.getUrl().getClipboardUrl()));
                    // The id is copied so the caller can still tie the failed media to its link.
                    backgroundTask.getMedia().setId(backgroundTask.getUrl().getDbId());
                    backgroundTask.setErrorHandler(new ErrorHandler(ErrorHandler.CODE_TRY_CATCH, Utils.getErrorMessage(e), R.string.error_media,
                            backgroundTask.getType()));
                    responseHandler.post(new Runnable() {
                        public void run() {
                            callback.onTaskProcessUrl(backgroundTask.getMedia(), backgroundTask.getErrorHandler());
                        }
                    });
                } finally {
                    // Runs in both outcomes after the post; while the task is still in the list,
                    // queueContains rejects duplicates of it.
                    requestQueue.remove(backgroundTask);
                }

                break;
            case 2: // Download image
                try {
                    // Downloads the media's image address to the cache path built from that
                    // address and the task's path. The media is passed back unchanged, with an
                    // error of kind TYPE_CACHE_FAILED_IMAGE when the download fails.
                    WebResponse response = CopyLinkUtils.downloadFile(backgroundTask.getMedia().getImage(), FileCache.getFullPath(backgroundTask
                            .getMedia().getImage(), backgroundTask.getPath()));
                    if (response.getError() != null) {
                        backgroundTask.setErrorHandler(new ErrorHandler(response.getError(), response.getMessage(), response.getMessageResId(),
                                backgroundTask.getType(), ErrorHandler.TYPE_CACHE_FAILED_IMAGE));
                    }

                    responseHandler.post(new Runnable() {
                        public void run() {
                            callback.onTaskDownloadImage(backgroundTask.getMedia(), backgroundTask.getErrorHandler());
                        }
                    });
                } catch (Exception e) {
                    // Unknown error, e.g. no address to download: reported as a failed download
                    backgroundTask.setErrorHandler(new ErrorHandler(ErrorHandler.CODE_TRY_CATCH, Utils.getErrorMessage(e), R.string.error_media,
                            backgroundTask.getType(), ErrorHandler.TYPE_CACHE_FAILED_IMAGE));
                    responseHandler.post(new Runnable() {
                        public void run() {
                            callback.onTaskDownloadImage(backgroundTask.getMedia(), backgroundTask.getErrorHandler());
                        }
                    });
                } finally {
                    requestQueue.remove(backgroundTask);
                }

                break;
            case 3: // Download user image
                try {
                    // Same as the image case, but for the profile picture address and with
                    // TYPE_CACHE_FAILED_USER_PROFILE.
                    WebResponse response = CopyLinkUtils.downloadFile(backgroundTask.getMedia().getProfile_picture(), FileCache.getFullPath
                            (backgroundTask.getMedia().getProfile_picture(), backgroundTask.getPath()));
                    if (response.getError() != null) {
                        backgroundTask.setErrorHandler(new ErrorHandler(response.getError(), response.getMessage(), response.getMessageResId(),
                                backgroundTask.getType(), ErrorHandler.TYPE_CACHE_FAILED_USER_PROFILE));
                    }

                    responseHandler.post(new Runnable() {
                        public void run() {
                            callback.onTaskDownloadUserImage(backgroundTask.getMedia(), backgroundTask.getErrorHandler());
                        }
                    });
                } catch (Exception e) {
                    // Unknown error, e.g. no address to download: reported as a failed download
                    backgroundTask.setErrorHandler(new ErrorHandler(ErrorHandler.CODE_TRY_CATCH, Utils.getErrorMessage(e), R.string.error_media,
                            backgroundTask.getType(), ErrorHandler.TYPE_CACHE_FAILED_USER_PROFILE));
                    responseHandler.post(new Runnable() {
                        public void run() {
                            callback.onTaskDownloadUserImage(backgroundTask.getMedia(), backgroundTask.getErrorHandler());
                        }
                    });
                } finally {
                    requestQueue.remove(backgroundTask);
                }

                break;
            case 4: // Download video
                try {
                    // Same as the image case, but for the video address and with
                    // TYPE_CACHE_FAILED_VIDEO; these are the tasks kept in arrival order.
                    WebResponse response = CopyLinkUtils.downloadFile(backgroundTask.getMedia().getVideo(), FileCache.getFullPath(backgroundTask
                            .getMedia().getVideo(), backgroundTask.getPath()));
                    if (response.getError() != null) {
                        backgroundTask.setErrorHandler(new ErrorHandler(response.getError(), response.getMessage(), response.getMessageResId(),
                                backgroundTask.getType(), ErrorHandler.TYPE_CACHE_FAILED_VIDEO));
                    }

                    responseHandler.post(new Runnable() {
                        public void run() {
                            callback.onTaskDownloadVideo(backgroundTask.getMedia(), backgroundTask.getErrorHandler());
                        }
                    });
                } catch (Exception e) {
                    // Unknown error, e.g. no address to download: reported as a failed download
                    backgroundTask.setErrorHandler(new ErrorHandler(ErrorHandler.CODE_TRY_CATCH, Utils.getErrorMessage(e), R.string.error_media,
                            backgroundTask.getType(), ErrorHandler.TYPE_CACHE_FAILED_VIDEO));
                    responseHandler.post(new Runnable() {
                        public void run() {
                            callback.onTaskDownloadVideo(backgroundTask.getMedia(), backgroundTask.getErrorHandler());
                        }
                    });
                } finally {
                    requestQueue.remove(backgroundTask);
                }

                break;
            case 5: // Requery user
                try {
                    // Looks the user up again by the media's username.
                    WebResponse response = CopyLinkUtils.requeryUser(backgroundTask.getMedia().getUsername());
                    if (response.getError() != null) {

                        // Stop running this task
                        requestQueue.remove(backgroundTask);
                        // The task is removed before the callback is posted, so by the time the
                        // callback runs, an identical requery can be queued again.
                        backgroundTask.setErrorHandler(new ErrorHandler(response.getError(), response.getMessage(), response.getMessageResId(),
                                backgroundTask.getType()));

                        responseHandler.post(new Runnable() {
                            public void run() {
                                callback.onTaskUserRequery(backgroundTask.getMedia(), null, backgroundTask.getErrorHandler());
                            }
                        });
                    } else {
                        // The response JSON is mapped to User and handed to the callback together
                        // with the original media.
                        final User result = new Gson().fromJson(response.getResult(), User.class);

                        // Update queued user image downloads with the new profile picture
                        updateTasksUserFromQueue(result);

                        responseHandler.post(new Runnable() {
                            public void run() {
                                callback.onTaskUserRequery(backgroundTask.getMedia(), result, backgroundTask.getErrorHandler());
                            }
                        });
                    }
                } catch (Exception e) {
                    // Unknown error, e.g. the answer is no user: reported as a failed query

                    // Stop running this task
                    requestQueue.remove(backgroundTask);
                    backgroundTask.setErrorHandler(new ErrorHandler(ErrorHandler.CODE_TRY_CATCH, Utils.getErrorMessage(e), R.string.error_user,
                            backgroundTask.getType()));
                    // The user argument is null on every failure path of this case.
                    responseHandler.post(new Runnable() {
                        public void run() {
                            callback.onTaskUserRequery(backgroundTask.getMedia(), null, backgroundTask.getErrorHandler());
                        }
                    });
                }

                break;
            case 6: // Requery media
                try {
                    // Looks the media up again by its current address.
                    WebResponse response = CopyLinkUtils.requeryMedia(backgroundTask.getMedia().getUrl());
                    if (response.getError() != null) {
                        backgroundTask.setErrorHandler(new ErrorHandler(response.getError(), response.getMessage(), response.getMessageResId(),
                                backgroundTask.getType()));
                        // On failure the media is reduced to a placeholder carrying only its
                        // address, so the notify flags, profile picture and retry count are not
                        // kept.
                        backgroundTask.setMedia(new Media(backgroundTask.getMedia().getUrl()));

                        // Stop running this task
                        requestQueue.remove(backgroundTask);
                    } else {
                        // Keep original values
                        Media media = new Gson().fromJson(response.getResult(), Media.class);
                        // These fields are copied from the old media so they survive the
                        // replacement; for example, a retry count of 2 stays 2 on the fresh media.
                        media.setNotifyApp(backgroundTask.getMedia().isNotifyApp());
                        media.setNotifyUser(backgroundTask.getMedia().isNotifyUser());
                        media.setProfile_picture(backgroundTask.getMedia().getProfile_picture());
                        media.setRetryCount(backgroundTask.getMedia().getRetryCount());
                        backgroundTask.setMedia(media);

                        // Update queued image/video downloads with the new media
                        updateTasksMediaFromQueue(media);
                    }

                    // Posted both for a successful requery and for a reported error; only an
                    // exception reaches the catch below.
                    responseHandler.post(new Runnable() {
                        public void run() {
                            callback.onTaskMediaRequery(backgroundTask.getMedia(), backgroundTask.getErrorHandler());
                        }
                    });
                } catch (Exception e) {
                    // Unknown error, e.g. the answer is no media: reported as a failed query

                    // Stop running this task
                    requestQueue.remove(backgroundTask);
                    backgroundTask.setErrorHandler(new ErrorHandler(ErrorHandler.CODE_TRY_CATCH, Utils.getErrorMessage(e), R.string.error_media,
                            backgroundTask.getType()));
                    responseHandler.post(new Runnable() {
                        public void run() {
                            callback.onTaskMediaRequery(backgroundTask.getMedia(), backgroundTask.getErrorHandler());
                        }
                    });
                }

                break;
        }
    }

    /**
     * Results for each task type; the worker posts one call per finished task to responseHandler.
     * media is the task's media, possibly a placeholder holding only an address, and error is the
     * task's ErrorHandler, null unless one was set.
     */
    public interface ResultCallback {
        void onTaskProcessUrl(Media media, ErrorHandler error);

        /**
         * user is the parsed requery result and is null when the requery failed.
         */
        void onTaskUserRequery(Media media, User user, ErrorHandler error);

        void onTaskMediaRequery(Media media, ErrorHandler error);

        void onTaskDownloadUserImage(Media media, ErrorHandler error);

        void onTaskDownloadImage(Media media, ErrorHandler error);

        void onTaskDownloadVideo(Media media, ErrorHandler error);
    }

}
