/*
 * Downloads the user's video list from the "videos" endpoint, with the username and password as
 * query parameters. Each entry is parsed into a Video holding its id and title. getVideos stores
 * the callback and credentials and clears the shared list before it starts the task. onPostExecute
 * always calls the complete callback, so a failed request or parse reaches the caller only as an
 * empty or partial list.
 */
package org.selmevan.crashtv.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selmevan.crashtv.interfaces.IVideosDownloadCallback;
import org.selmevan.crashtv.objects.Video;

public class VideosDownloader {

	private final Context mContext;
	/**
	 * The same instance is cleared and refilled on each getVideos call and passed to the callback.
	 */
	private final ArrayList<Video> mVideos = new ArrayList<>();
	private IVideosDownloadCallback mCallback;
	private String mUsername;
	private String mPassword;

	public VideosDownloader(Context context) {
		mContext = context;
	}

	public void getVideos(IVideosDownloadCallback callback, String username, String password) {
		mCallback = callback;
		mUsername = username;
		mPassword = password;
		mVideos.clear();
		// Unlike the channel download, empty credentials are not checked here; the request is sent
		// regardless.
		new DownloadTask().execute();
	}

	private class DownloadTask extends AsyncTask<Void, Void, Void> {

		HttpURLConnection mUrlConnection = null;
		BufferedReader mReader = null;
		String mResultJson = "";

		@Override
		protected Void doInBackground(Void... params) {
			String TAG = "VideosDownloader";
			try {
				// URL-encoding keeps "&" or "=" in the credentials from splitting the query; a
				// null username or password makes encode throw, which is logged and leaves the
				// list empty.
				URL mUrl = new URL(Helpers.getServerUrl(mContext) + "videos?" + "u=" + URLEncoder.encode(mUsername, "UTF-8") + "&p=" + URLEncoder.encode(mPassword, "UTF-8"));
				mUrlConnection = (HttpURLConnection) mUrl.openConnection();
				mUrlConnection.setRequestMethod("GET");
				mUrlConnection.connect();
				InputStream mInputStream = mUrlConnection.getInputStream();
				StringBuilder mBuffer = new StringBuilder();
				mReader = new BufferedReader(new InputStreamReader(mInputStream));
				String mLine;
				while ((mLine = mReader.readLine()) != null) {
					mBuffer.append(mLine);
				}
				mReader.close();
				mResultJson = mBuffer.toString();
			} catch (Exception e) {
				Log.err(TAG, Helpers.getStackTraceString(e), mContext);
			}
			try {
				JSONObject mDataJsonObj = new JSONObject(mResultJson);
				JSONArray mItems = mDataJsonObj.getJSONArray("videos");
				for (int i = 0; i < mItems.length(); i++) {
					// There is no per-entry try, so one entry missing "id" or "title" stops
					// parsing and keeps only the videos added before it.
					JSONObject mItem = mItems.getJSONObject(i);
					Video mVideo = new Video(mItem.getInt("id"), mItem.getString("title"));
					mVideos.add(mVideo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// There is no empty check here, so the complete callback fires even when nothing was
			// loaded.
			mCallback.onVideosDownloadComplete(mVideos);
		}
	}
}
