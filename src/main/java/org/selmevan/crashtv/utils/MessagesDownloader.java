/*
 * Fetches the stored user's server messages on an AsyncTask and hands them to the callback when
 * done. The constructor starts the task at once, so the callback must already return a usable
 * context. The background step fills the shared list, and onPostExecute passes it on.
 */
package org.selmevan.crashtv.utils;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selmevan.crashtv.interfaces.IMessagesDownloadCallback;
import org.selmevan.crashtv.objects.Message;

/**
 * Starts downloading the server messages for the stored user as soon as it is built. The callback
 * always gets a list, empty when there are none or the download fails.
 */
public class MessagesDownloader {

	private final IMessagesDownloadCallback mCallback;
	private final ArrayList<Message> mMessages = new ArrayList<>();

	public MessagesDownloader(IMessagesDownloadCallback callback) {
		mCallback = callback;
		new DownloadTask().execute();
	}

	private class DownloadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String TAG = "MessagesDownloader";
			SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mCallback.getContext());
			try {
				// Missing credentials become empty strings, and encoding keeps characters such as
				// & or = from breaking the query.
				String mResultJson = Helpers.getHtml(Helpers.getServerUrl(mCallback.getContext()) + "messages?u=" + URLEncoder.encode(mPreferences.getString("username", ""), "UTF-8") + "&p=" + URLEncoder.encode(mPreferences.getString("password", ""), "UTF-8"));
				JSONArray mItems = new JSONObject(mResultJson).getJSONArray("messages");
				for (int i = 0; i < mItems.length(); i++) {
					JSONObject mItem = mItems.getJSONObject(i);
					mMessages.add(new Message(mItem.getString("title"), mItem.getString("text")));
				}
			} catch (Exception e) {
				// Any network or JSON failure is only logged; entries parsed before a failing one
				// stay in the list.
				Log.err(TAG, Helpers.getStackTraceString(e), mCallback.getContext());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Runs on the main thread after the background step, so the callback sees the finished
			// list.
			mCallback.onMessagesDownloaded(mMessages);
		}
	}
}
