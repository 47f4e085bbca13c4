/*
 * Downloads the user's channel list, sending the credentials and device name as query parameters.
 * Each JSON entry becomes a Channel with its type, EPG id, time-shift window and favourite flag.
 * getChannels resets the shared state and sets up the date parser and preferences before it starts
 * the background task, which reads those fields. onPostExecute sorts the result and reports it.
 * Empty credentials fail at once, with no request. Errors are logged or swallowed, so every
 * failure reaches the caller as an empty list and the fail callback.
 */
package org.selmevan.crashtv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selmevan.crashtv.interfaces.IChannelsDownloadCallback;
import org.selmevan.crashtv.objects.Channel;

public class ChannelsDownloader {

	private final Context mContext;
	/**
	 * Reused across calls: it is cleared in getChannels before each new task, and this same
	 * instance is passed to the callback.
	 */
	private final ArrayList<Channel> mChannels = new ArrayList<>();
	private DateFormat mDateFormat;
	private IChannelsDownloadCallback mCallback;
	private String mUsername;
	private String mPassword;
	private SharedPreferences mPreferences;

	public ChannelsDownloader(Context context) {
		mContext = context;
	}

	public void getChannels(IChannelsDownloadCallback callback, String username, String password) {
		mCallback = callback;
		mUsername = username;
		mPassword = password;
		// Used to parse shift_start; the pattern must match the server text exactly, for example
		// "2000-01-01 12:30:00".
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Calendar mCalendar = Calendar.getInstance();
		// Builds a TimeZone from the default calendar's zone ID, so shift_start times are read in
		// the device's current zone.
		TimeZone mTz = TimeZone.getTimeZone(mCalendar.getTimeZone().getID());
		mDateFormat.setTimeZone(mTz);
		mChannels.clear();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// isEmpty requires non-null username and password; an empty value for either skips the
		// network entirely.
		if ((!mUsername.isEmpty()) && (!mPassword.isEmpty())) {
			new DownloadTask().execute();
		} else {
			// On this path the failure is reported synchronously on the caller's thread, unlike
			// the asynchronous result of a download.
			callback.onChannelsDownloadFail();
		}
	}

	/**
	 * Favourites are stored as per-channel booleans in the default SharedPreferences under
	 * "favchannel_" plus the id, so id 12 reads "favchannel_12"; a missing key means not a
	 * favourite.
	 */
	private boolean isFavorite(int id) {
		return mPreferences.getBoolean("favchannel_" + id, false);
	}

	private class DownloadTask extends AsyncTask<Void, Void, Void> {

		HttpURLConnection mUrlConnection = null;
		BufferedReader mReader = null;
		String mResultJson = "";

		@Override
		protected Void doInBackground(Void... params) {
			String TAG = "ChannelsDownloader";
			try {
				// Each value is URL-encoded so that characters such as "&", "=" or spaces in the
				// username, password or device name cannot break the query string.
				URL mUrl = new URL(Helpers.getServerUrl(mContext) + "channels?v=" + URLEncoder.encode("72", "UTF-8") + "&u=" + URLEncoder.encode(mUsername, "UTF-8") + "&p=" + URLEncoder.encode(mPassword, "UTF-8") + "&d=" + URLEncoder.encode(Helpers.getDeviceName(), "UTF-8"));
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
				JSONArray mItems = mDataJsonObj.getJSONArray("channels");
				for (int i = 0; i < mItems.length(); i++) {
					JSONObject mItem = mItems.getJSONObject(i);
					try {
						int mType;
						// Only exact "SD" and "HD" are recognised; any other text, lowercase
						// included, maps to TYPE_AUTO.
						switch (mItem.getString("type")) {
							case "SD":
								mType = Channel.TYPE_SD;
								break;
							case "HD":
								mType = Channel.TYPE_HD;
								break;
							default:
								mType = Channel.TYPE_AUTO;
								break;
						}
						int epgId;
						// When Helpers.isInteger rejects epg_id, the channel is still kept, with
						// EPG id 0.
						if (Helpers.isInteger(mItem.getString("epg_id"))) {
							epgId = Integer.parseInt(mItem.getString("epg_id"));
						} else {
							epgId = 0;
						}

						// A missing field or a shift_start that doesn't match the pattern throws
						// here, and only this channel is skipped.
						Channel mChannel = new Channel(mItem.getInt("id"),                        // Channel id
										mItem.getInt("category"),                // Channel category
										mItem.getString("title"),                // Channel title
										mItem.getInt("lcn"),                    // LCN
										epgId,                                     // Epg ID
										mType,                                    // Channel type
										mItem.getInt("shift_duration"),            // Shift duration
										mDateFormat.parse(mItem.getString("shift_start")),            // Shift start date
										isFavorite(mItem.getInt("id"))            // Favorite channel
						);
						mChannels.add(mChannel);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (mChannels.size() == 0) {
				mCallback.onChannelsDownloadFail();
			} else {
				// This takes two passes. Collections.sort is stable, so the favourite sort keeps
				// the reversed-LCN order inside each favourite group.
				Collections.sort(mChannels, Collections.reverseOrder(Channel.LcnComparator));
				Collections.sort(mChannels, Channel.FavoriteComparator);
				mCallback.onChannelsDownloadComplete(mChannels);
			}
		}
	}
}
