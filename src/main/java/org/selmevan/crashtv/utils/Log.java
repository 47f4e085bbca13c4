/*
 * Console logging helpers plus remote error reporting. err prints to standard error and also sends
 * the tag and message to the server's "error" endpoint through a SendError task. The out overloads
 * only print to standard output. Each report is a separate GET request whose reply is ignored.
 */
package org.selmevan.crashtv.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Log {

	public static void err(String tag, String error, Context context) {
		System.err.println(tag + " " + error);
		// SendError starts itself in its constructor, so the new object is not kept.
		new SendError(tag, error, context);
	}

	public static void out(String text) {
		System.out.println(text);
	}

	public static void out(String tag, String text) {
		System.out.println(tag + " " + text);
	}

	public static void out(String tag, int value) {
		System.out.println(tag + " " + value);
	}

	public static void out(String tag, boolean value) {
		System.out.println(tag + " " + value);
	}

	public static void out(String tag, float value) {
		System.out.println(tag + " " + value);
	}

	public static void out(String tag, double value) {
		System.out.println(tag + " " + value);
	}

	/**
	 * Prints one line per element, each prefixed with the tag.
	 */
	public static void out(String tag, String[] array) {
		for (String tmp : array) {
			System.out.println(tag + " " + tmp);
		}
	}

	static class SendError extends AsyncTask<Void, Void, Void> {

		private final String mReportUrl;
		private String mDevice;
		private String mTag;
		private String mError;

		/**
		 * Values are encoded before execute, so doInBackground only concatenates them; if encoding
		 * fails, no request is sent.
		 */
		public SendError(String tag, String error, Context context) {
			mReportUrl = Helpers.getServerUrl(context) + "error";
			try {
				mDevice = URLEncoder.encode(Helpers.getDeviceName(), "UTF-8");
				mTag = URLEncoder.encode(tag, "UTF-8");
				mError = URLEncoder.encode(error, "UTF-8");
				execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Everything travels in the query string, so a long stack trace produces a long
				// URL.
				URL mUrl = new URL(mReportUrl + "?version=" + URLEncoder.encode("72", "UTF-8") + "&device=" + mDevice + "&tag=" + mTag + "&error=" + mError);
				HttpURLConnection mUrlConnection = (HttpURLConnection) mUrl.openConnection();
				mUrlConnection.setRequestMethod("GET");
				// Caches are off so that each report reaches the server; getContent performs the
				// request and its result is discarded.
				mUrlConnection.setUseCaches(false);
				mUrlConnection.getContent();
				mUrlConnection.disconnect();
			} catch (Exception e) {
				// Failures here are only printed and never passed back to err, so a report that
				// cannot be sent does not trigger another report.
				e.printStackTrace();
			}
			return null;
		}
	}

}
