/*
 * Checks the server for a newer app build and can download and launch its APK installer. Creating
 * an Updater starts CheckUpdate at once. CheckUpdate reads the update response line by line and,
 * on the UI thread, compares the first line with the built-in version number. It then calls
 * onHaveUpdate with the download URL, or onNoUpdates. upgrade starts an Upgrade task that saves
 * crashtv.apk at the external storage root and opens it with an ACTION_VIEW intent for the package
 * installer. Both tasks start themselves in their constructors.
 */
package org.selmevan.crashtv.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.selmevan.crashtv.ActivityMain;

public class Updater {

    private final ActivityMain mActivityMain;

    public Updater(ActivityMain activityMain) {
        mActivityMain = activityMain;
        // No reference to the task is kept; the result reaches the activity only through
        // onHaveUpdate or onNoUpdates.
        new CheckUpdate(mActivityMain);
    }

    public void upgrade(String url) {
        new Upgrade(mActivityMain, url);
    }

    /**
     * Builds the installer intent for the file Upgrade has just written, so this path must match
     * the directory and file name used there.
     */
    private void startUpgrade() {
        mActivityMain.hideUpdateDialog();
        Intent mUpdateIntent = new Intent(Intent.ACTION_VIEW);
        mUpdateIntent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/crashtv.apk")), "application/vnd.android.package-archive");
        mUpdateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivityMain.startActivity(mUpdateIntent);
    }

    class Upgrade extends AsyncTask<Void, Void, Void> {

        final ActivityMain mActivityMain;
        final String mUrl;

        public Upgrade(ActivityMain activityMain, String url) {
            mActivityMain = activityMain;
            mUrl = url;
            execute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(mUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.connect();

                String PATH = Environment.getExternalStorageDirectory().getPath();
                File file = new File(PATH);
                // mkdirs returns false when the directory already exists; that result is ignored
                // and the write goes ahead.
                file.mkdirs();
                File outputFile = new File(file, "crashtv.apk");
                FileOutputStream fos = new FileOutputStream(outputFile);

                InputStream is = c.getInputStream();

                // Copies in 1 KB chunks; read returns -1 only at end of stream, and a partial read
                // writes only the len1 bytes it filled.
                byte[] buffer = new byte[1024];
                int len1;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                is.close();
                // Reached only after the whole body is written and both streams are closed; an
                // IOException skips the install and is reported through Log.err.
                startUpgrade();
            } catch (IOException e) {
                Log.err("Update", Helpers.getStackTraceString(e), mActivityMain);
            }
            return null;
        }
    }

    class CheckUpdate extends AsyncTask<Void, Void, Void> {

        final ActivityMain mActivityMain;
        final ArrayList<String> content = new ArrayList<>();
        final float current_version = Float.parseFloat("72");

        public CheckUpdate(ActivityMain activityMain) {
            mActivityMain = activityMain;
            execute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(Helpers.getServerUrl(mActivityMain) + "/update");
                URLConnection connection = url.openConnection();
                // Five-second connect and read limits stop the check from hanging on an
                // unreachable server; a timeout lands in the catch and leaves content empty.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                InputStream in = connection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    content.add(line);
                }

                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.err("Update", "Update Error: " + Helpers.getStackTraceString(e), mActivityMain);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // The first response line must parse as an integer: "73" is greater than 72.0f and
                // offers the update, while "72" does not. An empty response or a non-numeric line
                // throws, and the catch falls back to onNoUpdates.
                if (Integer.parseInt(content.get(0)) > current_version) {
                    mActivityMain.onHaveUpdate(Helpers.getServerUrl(mActivityMain) + "/getupdate");
                } else {
                    mActivityMain.onNoUpdates();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.err("Update", "Update Error: " + Helpers.getStackTraceString(e), mActivityMain);
                mActivityMain.onNoUpdates();
            }

        }

    }

}
