/*
 * An AsyncTask that starts itself in its constructor and downloads the gzip-compressed EPG feed.
 * It groups the events by EPG id into a SparseArray and sorts each list with
 * EpgEvent.DateComparator. The work runs at the lowest thread priority, and onPreExecute and
 * onCancelled clear the map and ask for garbage collection. onPostExecute hands the whole map to
 * the callback, or reports failure when no events were parsed. An AsyncTask runs only once, so
 * each refresh needs a new EpgDownloader.
 */
package org.selmevan.crashtv.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.selmevan.crashtv.R;
import org.selmevan.crashtv.interfaces.IEpgDownloadCallback;
import org.selmevan.crashtv.objects.EpgEvent;

public class EpgDownloader extends AsyncTask<Void, Void, Void> {

	/**
	 * Keyed by EpgEvent.getEpgId(); each value holds every event parsed for that id.
	 */
	private SparseArray<ArrayList<EpgEvent>> mEpgItems = new SparseArray<>();
	private final DateFormat mDateFormat;
	private String resultJson = "";
	private final IEpgDownloadCallback mCallback;
	private final Context mContext;

	public EpgDownloader(IEpgDownloadCallback callback, Context context) {
		mCallback = callback;
		mContext = context;
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Calendar mCalendar = Calendar.getInstance();
		TimeZone mTimeZone = TimeZone.getTimeZone(mCalendar.getTimeZone().getID());
		mDateFormat.setTimeZone(mTimeZone);
		// Because execute() is called here, constructing the object starts the download, and the
		// instance cannot be executed again.
		this.execute();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		mEpgItems.clear();
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mEpgItems.clear();
		Runtime.getRuntime().gc();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Both the Linux thread priority and the Java thread priority are lowered, so parsing a
		// large feed competes less with other threads.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		String TAG = "EpgDownloader";
		try {
			HttpURLConnection mUrlConnection;
			BufferedReader mReader;
			mUrlConnection = (HttpURLConnection) new URL(Helpers.getServerUrl(mContext) + "epg").openConnection();
			mUrlConnection.setRequestMethod("GET");
			mUrlConnection.connect();
			// Do not use mUrlConnection.disconnect(); method
			GZIPInputStream mInputStream = new GZIPInputStream(mUrlConnection.getInputStream());
			StringBuilder mBuffer = new StringBuilder();
			mReader = new BufferedReader(new InputStreamReader(mInputStream));
			String mLine;
			while ((mLine = mReader.readLine()) != null) {
				mBuffer.append(mLine);
			}
			mReader.close();
			resultJson = mBuffer.toString();
		} catch (Exception e) {
			Log.err(TAG, Helpers.getStackTraceString(e), mContext);
		}
		try {
			JSONArray mItems = new JSONObject(resultJson).getJSONArray("result");
			for (int i = 0; i < mItems.length(); i++) {
				JSONObject mItem = mItems.getJSONObject(i);
				try {
					String title;
					String desc;

					// getString returns the text "null" for a JSON null, so that text is treated
					// as a missing value: the title becomes an empty string and the description
					// becomes the localized no-description text.
					if (mItem.getString("title").equals("null")) {
						title = "";
					} else {
						title = mItem.getString("title");
					}

					if (mItem.getString("desc").equals("null")) {
						desc = mContext.getResources().getString(R.string.no_description);
					} else {
						desc = mItem.getString("desc");
					}

					// A bad date skips only this event. A JSONException from a missing field is
					// caught only by the outer handler, so it ends the loop, keeps the events
					// grouped so far and skips the sorting step below.
					EpgEvent epgItem = new EpgEvent(mItem.getInt("id"), mDateFormat.parse(mItem.getString("start")), mDateFormat.parse(mItem.getString("end")), title, desc);
					int tmpEpgId = epgItem.getEpgId();
					// The first event for an id creates its list, and later events with the same
					// id append to it.
					ArrayList<EpgEvent> tmpEpgItems = mEpgItems.get(tmpEpgId);
					if (tmpEpgItems == null) {
						tmpEpgItems = new ArrayList<>();
					}
					tmpEpgItems.add(epgItem);
					mEpgItems.put(tmpEpgId, tmpEpgItems);
				} catch (ParseException e) {
					Log.err(TAG, Helpers.getStackTraceString(e), mContext);
				}
			}
			// Sorting once per group after all events are inserted avoids re-sorting on every
			// insert; keyAt walks the ids in ascending key order.
			for (int i = 0; i < mEpgItems.size(); i++) {
				int key = mEpgItems.keyAt(i);
				ArrayList<EpgEvent> tmpEpgItems = mEpgItems.get(key);
				Collections.sort(tmpEpgItems, EpgEvent.DateComparator);
				mEpgItems.put(key, tmpEpgItems);
			}
		} catch (JSONException e) {
			Log.out(TAG, Helpers.getStackTraceString(e));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		if (mEpgItems.size() == 0) {
			mCallback.onEpgDownloadFail();
		} else {
			mCallback.onEpgDownloadComplete(mEpgItems);
		}
		// Requests a collection after the map is handed over, matching the clearing done in
		// onPreExecute and onCancelled.
		Runtime.getRuntime().gc();
	}
}
