/*
 * Starts by creating an Updater with this activity, then waits for onHaveUpdate or onNoUpdates
 * before showing any layout, since setContentView is called only from setMainView and
 * setLoginView. Accepting an update stores the url, asks for write-storage permission and shows a
 * blocking progress dialog. The upgrade runs once the permission is already held or is granted,
 * while a denial only dismisses that dialog. setLoginView fills in the saved username and
 * password, and its login button writes them back to the default shared preferences and relaunches
 * this activity.
 */
package org.selmevan.crashtv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.selmevan.crashtv.utils.Log;
import org.selmevan.crashtv.utils.Updater;

public class ActivityMain extends Activity {
    /**
     * Default preferences; the "username" and "password" keys written here are the ones
     * ActivityVideo reads to build its stream url.
     */
    private SharedPreferences mPreferences;
    /**
     * Non-null once an update prompt has been shown and not declined; onHaveUpdate builds a prompt
     * only when this is null, so repeated calls don't stack dialogs.
     */
    private AlertDialog.Builder builder;
    private ProgressDialog mDownloadUpdateDialog;
    private Updater mUpdater;
    /**
     * Set when the user accepts the update, so onRequestPermissionsResult can still start the
     * upgrade after the permission prompt returns.
     */
    private String mUpdateUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // No layout is set here; the screen stays empty until an update answer or onNoUpdates
        // calls setMainView.
        checkUpdates();
    }

    private void requestPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is not checked in onRequestPermissionsResult, which treats any result
            // as the answer to this request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            mUpdater.upgrade(mUpdateUrl);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is cancelled, counts as a denial and only
        // hides the download dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            mUpdater.upgrade(mUpdateUrl);
        else
            hideUpdateDialog();
    }

    private void checkUpdates() {
        mUpdater = new Updater(this);
    }

    /**
     * Shows a yes/no prompt for url. Yes stores the url, starts the permission and upgrade path,
     * shows an indeterminate progress dialog and the main layout. No clears builder so a later
     * call can prompt again. Any exception while building the prompt falls back to the main
     * layout.
     */
    public void onHaveUpdate(final String url) {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        mUpdateUrl = url;
                        requestPermissions();
                        mDownloadUpdateDialog = ProgressDialog.show(ActivityMain.this, "", getResources().getString(R.string.wait_update_download), true);
                        mDownloadUpdateDialog.show();
                        setMainView();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        builder = null;
                        setMainView();
                        break;
                }
            }
        };
        if(builder == null) {
            try {
                builder  = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.have_update_message))
                        .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.no), dialogClickListener)
                        .setCancelable(false)
                        .show();
            } catch (Exception e){
                e.printStackTrace();
                Log.err("UpdateDialogBuilder", e.getMessage(), this);
                setMainView();
            }
        }
    }

    /**
     * Does nothing if the download dialog was never created.
     */
    public void hideUpdateDialog() {
        if(mDownloadUpdateDialog != null)
            mDownloadUpdateDialog.dismiss();
    }

    public void onNoUpdates() {
        Log.out("No updates");
        setMainView();
    }

    private void setMainView() {
        setContentView(R.layout.activity_main);
    }

    public void setLoginView(){
        Log.out("Perform login view");
        setContentView(R.layout.activity_main_layout_login);
        final Button mButtonLogin = (Button) findViewById(R.id.activity_main_login_button);
        final EditText mLoginEdit = (EditText) findViewById(R.id.activity_main_login_text);
        final EditText mPasswordEdit = (EditText) findViewById(R.id.activity_main_passwd_text);

        // Empty strings when nothing has been saved yet.
        mLoginEdit.setText(mPreferences.getString("username", ""));
        mPasswordEdit.setText(mPreferences.getString("password", ""));
        mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The Done action on the password keyboard acts like pressing login; other actions
                // return false so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mButtonLogin.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        mButtonLogin.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor ed = mPreferences.edit();
                ed.putString("username", mLoginEdit.getText().toString());
                ed.putString("password", mPasswordEdit.getText().toString());
                // commit writes synchronously, so the values are stored before the activity is
                // relaunched below.
                ed.commit();

                Intent mIntent = new Intent(getApplicationContext(), ActivityMain.class);
                // NEW_TASK is needed because the start goes through the application context;
                // CLEAR_TOP clears activities above ActivityMain in its task.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(mIntent);
            }
        });
    }
}
