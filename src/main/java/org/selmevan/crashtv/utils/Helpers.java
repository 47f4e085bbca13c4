/*
 * Stateless static helpers: the server address from the stored source preference, stack-trace and
 * device-name strings, pixel and screen maths, duration formatting, percentages, MD5 hex digests,
 * and a blocking HTTP GET that returns the body as text. Callers such as MessagesDownloader
 * combine getServerUrl with getHtml to fetch server data.
 */
package org.selmevan.crashtv.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

import org.selmevan.crashtv.R;

public class Helpers {

	/**
	 * The server address, ending in "/", for the stored "source" (0 auto, 1 internet, 2 local
	 * network). Auto uses the internet address.
	 */
	public static String getServerUrl(Context context) {
		// Only the value 2 selects the local address; 0, 1 and any other value fall through to the
		// internet one.
		int source = PreferenceManager.getDefaultSharedPreferences(context).getInt("source", 0);
		return context.getString(source == 2 ? R.string.server_url_local : R.string.server_url_internet);
	}

	public static String getStackTraceString(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static boolean isInteger(String string) {
		try {
			// Parsing serves only as a test. Null, blanks, decimals and values outside the int
			// range all throw NumberFormatException and give false.
			Integer.parseInt(string);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static int dpToPx(int dp) {
		// Uses the system density rather than a context's, so 10 dp at density 1.5 gives 15 px
		// after rounding.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static void initImageLoader(Context context) {
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
	}

	public static Typeface getFontLight(Context context) {
		return Typeface.create("sans-serif-light", Typeface.NORMAL);
	}

	public static Typeface getFontBold(Context context) {
		return Typeface.create("sans-serif", Typeface.BOLD);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenPercentWidth(int percent, Context context) {
		// Multiplying first means only one truncation: 1920 px at 25 percent gives 480.
		return getScreenWidth(context) * percent / 100;
	}

	/**
	 * For example 3725000 gives "1:02:05".
	 */
	public static String millisToHmsString(long millis) {
		long seconds = millis / 1000;
		// Hours are not wrapped at 24. For 3725 s: 3725 / 3600 = 1 hour, 3725 / 60 % 60 = 2
		// minutes and 3725 % 60 = 5 seconds. Locale.US keeps ASCII digits on any device.
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * For example 3725000 gives "1:02".
	 */
	public static String millisToHmString(long millis) {
		// Leftover seconds are dropped, so 3725000 ms is 62 minutes, shown as 1 and 2.
		long minutes = millis / 60000;
		return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
	}

	/**
	 * Milliseconds from now until the date.
	 */
	public static long getLeftTime(Date date) {
		return date.getTime() - System.currentTimeMillis();
	}

	/**
	 * Whole seconds from the date until now.
	 */
	public static int getOffset(Date date) {
		return (int) ((System.currentTimeMillis() - date.getTime()) / 1000);
	}

	/**
	 * Part of total in percent.
	 */
	public static int calcProgress(long part, long total) {
		// Multiplying before dividing keeps small shares: 30 of 120 gives 3000 / 120 = 25. The
		// total must be nonzero.
		return (int) (part * 100 / total);
	}

	public static String md5(String string) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8))) {
				// %02x formats a byte's unsigned value, so negative bytes still give two digits,
				// and the 16 digest bytes make 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this exception is not expected and is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The body of a GET, without surrounding white space.
	 */
	public static String getHtml(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips each line ending, so CRLF and LF bodies both come back joined by
				// \n, and the trim removes the last one. An error status makes getInputStream
				// throw IOException before any reading.
				buffer.append(line).append('\n');
			}
			return buffer.toString().trim();
		}
	}
}
