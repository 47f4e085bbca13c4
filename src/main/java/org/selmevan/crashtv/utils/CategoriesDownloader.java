/*
 * Downloads the category list from the server's "categories" endpoint on a background AsyncTask
 * and returns the parsed result through the callback. onPreExecute makes a fresh list on the UI
 * thread. doInBackground reads the whole response into one string and turns each JSON entry into a
 * Category. onPostExecute then either reports failure or sorts the list and delivers it. Network
 * and parse errors are swallowed, so they show up only as an empty list, which leads to the fail
 * callback.
 */
package org.selmevan.crashtv.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selmevan.crashtv.interfaces.ICategoriesDownloadCallback;
import org.selmevan.crashtv.objects.Category;

public class CategoriesDownloader {

	private final ICategoriesDownloadCallback mCallback;
	/**
	 * Replaced with a new list each time a task starts, in onPreExecute; the callback receives
	 * this same list object.
	 */
	private ArrayList<Category> mCategories;

	public CategoriesDownloader(ICategoriesDownloadCallback callback) {
		mCallback = callback;
	}

	/**
	 * Returns at once; the result arrives later on the UI thread through one of the two callback
	 * methods.
	 */
	public void getCategories() {
		new DownloadTask().execute();
	}

	private class DownloadTask extends AsyncTask<Void, Void, Void> {

		HttpURLConnection mUrlConnection = null;
		BufferedReader mReader = null;
		String mResultJson = "";

		@Override
		protected Void doInBackground(Void... params) {
			String TAG = "CategoriesDownloader";
			// If the request fails, mResultJson stays empty, so the JSON parse below throws and no
			// categories are added.
			try {
				URL mUrl = new URL(Helpers.getServerUrl(mCallback.getContext()) + "categories");
				mUrlConnection = (HttpURLConnection) mUrl.openConnection();
				mUrlConnection.setRequestMethod("GET");
				mUrlConnection.connect();
				InputStream mInputStream = mUrlConnection.getInputStream();
				StringBuilder mBuffer = new StringBuilder();
				mReader = new BufferedReader(new InputStreamReader(mInputStream));
				String mLine;
				// readLine drops line terminators, so the lines are joined with no separators;
				// JSON treats line breaks only as whitespace between tokens.
				while ((mLine = mReader.readLine()) != null) {
					mBuffer.append(mLine);
				}
				mReader.close();
				mResultJson = mBuffer.toString();
			} catch (Exception e) {
				Log.err(TAG, Helpers.getStackTraceString(e), mCallback.getContext());
			}
			try {
				JSONObject mDataJsonObj = new JSONObject(mResultJson);
				JSONArray mItems = mDataJsonObj.getJSONArray("categories");
				for (int i = 0; i < mItems.length(); i++) {
					JSONObject mItem = mItems.getJSONObject(i);
					// Each entry has its own try, so an entry missing "id" or "name" is skipped
					// and the rest still load.
					try {
						Category mCategory = new Category(mItem.getInt("id"), mItem.getString("name"));
						mCategories.add(mCategory);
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
		protected void onPreExecute() {
			super.onPreExecute();
			mCategories = new ArrayList<>();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// An empty list stands for every failure path: no response, unparsable JSON, or no
			// valid entries.
			if (mCategories.size() == 0) {
				mCallback.onCategoriesDownloadFail();
			} else {
				// The list is ordered by the reverse of Category.idComparator before it is handed
				// over.
				Collections.sort(mCategories, Collections.reverseOrder(Category.idComparator));
				mCallback.onCategoriesDownloadComplete(mCategories);
			}
		}
	}
}
