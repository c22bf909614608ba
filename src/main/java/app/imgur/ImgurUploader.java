/*
 * Uploads images one at a time in the background and keeps the results by caller-supplied key.
 * enqueue and queueUpload add tasks to a FIFO queue, and startNextUpload starts the head task only
 * when no upload is running and the uploader is not paused. Each task reads the image, rotates and
 * downscales it, JPEG-encodes it and posts it to an endpoint chosen by a remote-config flag. When
 * a task finishes on the UI thread, the next queued upload starts. A failed task is re-queued once
 * before completionListener is told of the failure.
 */
package app.imgur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import app.ansi.AppLog;
import app.ansi.PairCallback;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import imaging.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

import mong.moptt.FeatureFlag;
import mong.moptt.service.SessionManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

public class ImgurUploader
{
    /**
     * Sequential id given to each task in enqueue, starting at 1; it is used only in log messages.
     */
    private int nextId = 1;
    /**
     * Successful tasks by key, filled only in onPostExecute, so getUpload and getCompletedCount
     * see only finished uploads.
     */
    private HashMap completedUploads;
    private ArrayDeque pendingUploads;
    private Activity activity;
    /**
     * True from startUpload until onPostExecute or onCancelled, and it keeps more than one upload
     * from running at once.
     */
    private boolean uploading = false;
    private boolean paused = false;
    /**
     * Keys that are queued, in flight or finished successfully, and it blocks duplicates; a failed
     * task's key is removed so that the key can be queued again.
     */
    private HashSet queuedKeys;

    public ImgurUploader(Activity activity)
    {
        this.activity = activity;
        this.completedUploads = new HashMap();
        this.pendingUploads = new ArrayDeque();
        this.queuedKeys = new HashSet();
    }

    public PairCallback completionListener;
    public PairCallback progressListener;

    /**
     * Runs one task on the thread pool; synchronized with startNextUpload so that setting the
     * uploading flag and taking from the queue happen as one step.
     */
    private synchronized void startUpload(UploadTask task)
    {
        new AsyncTask<UploadTask, UploadTask, UploadTask>()
        {
            @Override
            protected UploadTask doInBackground(UploadTask... tasks)
            {
                UploadTask task = tasks[0];
                AppLog.verbose("ImgurUploader", "Begin upload task " + task.id + ": " + task.uri.toString());

                // Sends the task to progressListener on the UI thread before any work starts,
                // which signals that this upload has begun.
                publishProgress(task);

                byte[] imageData;

                // read image data, limit max resolution to 1280
                try
                {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), task.uri);
                    int rotation = BitmapUtils.getOrientation(activity, task.uri);
                    // Rotates the bitmap first so the size limit applies to the image as it will
                    // be shown.
                    bitmap = BitmapUtils.scaleDown(BitmapUtils.rotate(bitmap, rotation), 1280);

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    bitmap.recycle();
                    imageData = outputStream.toByteArray();
                }
                catch (Exception e)
                {
                    AppLog.error("ImgurUploader", "could not open InputStream", e);
                    task.success = false;
                    return task;
                }

                try
                {
                    RequestBody body = RequestBody.create(
                            MediaType.parse("application/octet-stream"), imageData);

                    // Integer division, so 250000 bytes logs as 250KB and anything under 1000
                    // bytes logs as 0KB.
                    AppLog.info("ImgurUploader", "Upload " + imageData.length / 1000 + "KB data...");

                    final Response response;

                    // The remote-config flag picks the upload endpoint for every task at the time
                    // it runs, so a flag change takes effect on the next upload.
                    if (FirebaseRemoteConfig.getInstance().getBoolean(FeatureFlag.UseMopix.getValue()))
                    {
                        response = SessionManager.getInstance().getApi().getApiInterface().uploadMopixImage(body).execute();
                    }
                    else
                    {
                        response = SessionManager.getInstance().getApi().getApiInterface().uploadImgurImage(body).execute();
                    }

                    // on success, extract the link and delete hash from the response
                    if (response.isSuccessful())
                    {
                        // If handleResponse throws, for example when a JSON field is missing,
                        // control goes to the catch below and the task counts as failed.
                        handleResponse(response, task);
                        task.success = true;
                    }
                    else
                    {
                        AppLog.info("ImgurUploader", "responseCode=" + response.code());
                        AppLog.info("ImgurUploader", "error response: " + response.errorBody().string());
                        task.success = false;
                    }

                    return task;
                }
                catch (Exception e)
                {
                    AppLog.error("ImgurUploader", "Error during POST", e);
                    task.success = false;
                    return task;
                }
            }

            @Override
            protected void onProgressUpdate(UploadTask... progress)
            {
                UploadTask task = progress[0];
                if (progressListener != null)
                    progressListener.accept(ImgurUploader.this, task);
            }

            @Override
            protected void onPostExecute(UploadTask task)
            {
                // This is cleared before the retry call below so that queueUpload's
                // startNextUpload can start the retried task at once.
                uploading = false;
                if (task != null && task.success)
                {
                    AppLog.verbose("ImgurUploader", "Upload task " + task.id + " completed: " + task.uri.toString() + " => " + task.link);
                    completedUploads.put(task.key, task);
                }
                else
                {
                    AppLog.verbose("ImgurUploader", "Upload task " + task.id + " failed");
                    // The key is dropped before re-queuing, because queueUpload would otherwise
                    // skip the task as a duplicate; after a second failure the key stays out.
                    queuedKeys.remove(task.key);
                    // A task gets one retry: on the first failure retryCount goes from 0 to 1 and
                    // the task goes to the back of the queue, and on the second failure it falls
                    // through and the listener is told.
                    if (task.retryCount < 1)
                    {
                        AppLog.verbose("ImgurUploader", "Retry upload task " + task.id);
                        task.retryCount++;
                        queueUpload(task);
                        return;
                    }
                }

                startNextUpload();
                if (completionListener != null)
                    completionListener.accept(ImgurUploader.this, task);
            }

            @Override
            protected void onCancelled(UploadTask task)
            {
                // A cancelled task is neither stored nor retried, and the queue just moves on.
                uploading = false;
                startNextUpload();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);

        uploading = true;
    }

    public static class UploadTask
    {
        public int id;
        public Uri uri;
        public String key;
        public String link;
        public String deleteHash;
        public boolean success;
        public int retryCount;
    }

    private synchronized void startNextUpload()
    {
        if (pendingUploads.isEmpty() || uploading || paused)
            return;
        UploadTask task = (UploadTask) pendingUploads.remove();
        startUpload(task);
    }

    /**
     * Only stops new tasks from starting; an upload already in flight still runs to completion.
     */
    public void pause()
    {
        paused = true;
    }

    public UploadTask getUpload(String key)
    {
        if (completedUploads.containsKey(key))
        {
            return (UploadTask) completedUploads.get(key);
        }
        return null;
    }

    public int getCompletedCount()
    {
        return completedUploads.size();
    }

    public int getPendingCount()
    {
        // Counts the queue plus the task in flight, so 3 queued with one running gives 4.
        return pendingUploads.size() + (uploading ? 1 : 0);
    }

    public boolean isPaused()
    {
        return paused;
    }

    protected void handleResponse(Response response, UploadTask task)
    {
        JsonElement json = (JsonElement) response.body();
        JsonObject data = json.getAsJsonObject();
        // The body must be a JSON object with both fields; a missing field makes get return null
        // and the call throws.
        String link = data.get("url").getAsString();
        String deleteHash = data.get("deletehash").getAsString();
        task.link = link;
        task.deleteHash = deleteHash;
        AppLog.info("ImgurUploader", "new imgur url: " + link);
    }

    /**
     * A key already queued, in flight or completed is ignored, so the same key is uploaded only
     * once unless earlier attempts failed.
     */
    public synchronized void enqueue(Uri uri, String key)
    {
        if (queuedKeys.contains(key))
        {
            AppLog.verbose("ImgurUploader", "Upload task " + key + " exists, skip");
            return;
        }

        UploadTask task = new UploadTask();
        task.id = nextId++;
        task.uri = uri;
        task.key = key;

        queueUpload(task);
    }

    public synchronized void queueUpload(UploadTask task)
    {
        if (queuedKeys.contains(task.key))
        {
            AppLog.verbose("ImgurUploader", "Upload task " + task.key + " exists, skip");
            return;
        }

        pendingUploads.add(task);
        queuedKeys.add(task.key);

        AppLog.verbose("ImgurUploader", "Queue upload task " + task.id + ": " + task.uri.toString());

        startNextUpload();
    }
}
