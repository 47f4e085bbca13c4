/*
 * Builds a TV-style settings menu from leanback guided steps and keeps every choice in the default
 * SharedPreferences. A main step lists each option with its current value. Choosing an option
 * pushes a sub-step that lists the allowed values, with the stored value preselected. Clicking a
 * value commits it and pushes a fresh main step, which rebuilds its list from the updated
 * preferences. Two static fields are shared by the fragments and the activity's Back handling: the
 * last clicked main-menu id and a flag saying whether the main step is showing.
 */
package org.selmevan.crashtv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;

/**
 * Hosts the guided steps in the activity's content view and decides when the Back key closes the
 * whole screen instead of stepping back through fragments.
 */
public class ActivitySettings extends Activity {
    /**
     * Id of the main-menu action clicked last, reused as the selected position whenever a main
     * step's view is created, so focus returns to the row the user left. Being static, it is
     * shared by every MainFragment instance and outlives a single activity instance in the same
     * process. Ids equal list positions only while the full list is shown, which happens when the
     * stored player is 0.
     */
    private static int mLastPos=0;
    /**
     * True while a main step is on screen and false while a sub-step is open. onKeyUp finishes the
     * activity on Back only when this is true.
     */
    private static boolean isRoot=true;
    /**
     * Appends one read-only, focusable action to the step's list. hasnext marks rows that open
     * another step, and desc may be null to show no second line. The list is raw so that both the
     * raw and the typed action lists of the fragments can be passed in.
     */
    private static void addAction(Context context, boolean hasnext, List actions, long id, String title, String desc){
        actions.add(new GuidedAction.Builder(context)
                .id(id)
                .title(title)
                .hasNext(hasnext)
                .editable(false)
                .focusable(true)
                .hasEditableActivatorView(false)
                .description(desc)
                .build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the root step only on a fresh start. After recreation the fragment manager restores
        // its own fragments, and adding another root here would stack a second main step.
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new MainFragment(), android.R.id.content);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Each value choice pushes a new main step, and that step's onViewCreated sets isRoot back
        // to true. So Back from a main step finishes the activity at once rather than unwinding
        // every stacked step. From a sub-step, the default key handling runs instead.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&(isRoot)) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Root step that shows each setting as a row whose description is the current stored value and
     * opens the matching sub-step on click. It is rebuilt from scratch each time a sub-step saves
     * a value.
     */
    public static class MainFragment extends GuidedStepFragment {
        /**
         * These ids serve as both the action ids and the switch cases in onGuidedActionClicked.
         * When every option is shown they also equal the row positions 0 through 10.
         */
        private static final int ACTION_SOURCE = 0;
        private static final int ACTION_PLAYER = 1;
        private static final int ACTION_ASPECTRATIO = 2;
        private static final int ACTION_DEINTERLACE_SD = 3;
        private static final int ACTION_DEINTERLACE_HD = 4;
        private static final int ACTION_DECODER_SD = 5;
        private static final int ACTION_DECODER_HD = 6;
        private static final int ACTION_BUFFER_SD = 7;
        private static final int ACTION_BUFFER_HD = 8;
        private static final int ACTION_DEBUG = 9;
        private static final int ACTION_BACK = 10;

        /**
         * Assigned in onCreateActions and read only there, so each new main step sees the
         * preferences as they are when it is built.
         */
        SharedPreferences mPreferences;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // Title-only guidance; description, breadcrumb and icon are left null.
            return new GuidanceStylist.Guidance(getResources().getString(R.string.settings), null, null, null);
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Restores focus to the last clicked row and marks the main step as visible again,
            // which re-enables the direct finish on Back.
            setSelectedActionPosition(mLastPos);
            isRoot=true;
        }

        @Override
        public void onCreateActions(@NonNull List actions, Bundle savedInstanceState) {
            // Preferences are read afresh for every main step, so a value a sub-step has just
            // committed shows up in this list's descriptions.
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // The defaults passed to each getter here match those the sub-steps use when they
            // preselect a row. For example, an unset source reads as 0 and is described as Auto,
            // the same row SourceFragment focuses.
            addAction(getActivity(), true, actions, ACTION_SOURCE, getResources().getString(R.string.source),
                    getSourceDescription(mPreferences.getInt("source", 0)));
            addAction(getActivity(), true, actions, ACTION_PLAYER, getResources().getString(R.string.player),
                    getPlayerDescription(mPreferences.getInt("player", 0)));
            // The remaining options only apply to the libVLC player
            if (mPreferences.getInt("player", 0)==0) {
                addAction(getActivity(), true, actions, ACTION_ASPECTRATIO, getResources().getString(R.string.aspectratio),
                        mPreferences.getString("aspectratio", "16:9"));
                addAction(getActivity(), true, actions, ACTION_DEINTERLACE_SD, getResources().getString(R.string.deinterlace_sd),
                        mPreferences.getString("deinterlacesdmode", "off"));
                addAction(getActivity(), true, actions, ACTION_DEINTERLACE_HD, getResources().getString(R.string.deinterlace_hd),
                        mPreferences.getString("deinterlacehdmode", "off"));
                addAction(getActivity(), true, actions, ACTION_DECODER_SD, getResources().getString(R.string.decoder_sd),
                        getDecoderDescription(mPreferences.getInt("decodersd", 0)));
                addAction(getActivity(), true, actions, ACTION_DECODER_HD, getResources().getString(R.string.decoder_hd),
                        getDecoderDescription(mPreferences.getInt("decoderhd", 0)));
                // Buffer sizes are stored as decimal strings, so they are shown without
                // conversion. An unset value appears as 500.
                addAction(getActivity(), true, actions, ACTION_BUFFER_SD, getResources().getString(R.string.buffer_sd),
                        mPreferences.getString("buffersizesd", "500"));
                addAction(getActivity(), true, actions, ACTION_BUFFER_HD, getResources().getString(R.string.buffer_hd),
                        mPreferences.getString("buffersizehd", "500"));
                // The boolean is turned into an Enabled or Disabled label, not shown as true or
                // false.
                addAction(getActivity(), true, actions, ACTION_DEBUG, getResources().getString(R.string.debug),
                        getDebugDescription(mPreferences.getBoolean("debugmode", false)));
            }
            // The Back row has no next marker and no description. Clicking it finishes the
            // activity instead of opening a step.
            addAction(getActivity(), false, actions, ACTION_BACK, getResources().getString(R.string.back), null);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // The id is saved before navigating so the row can be reselected later. isRoot is
            // cleared so that Back pressed while the sub-step is open goes through default
            // handling instead of closing the activity.
            mLastPos=(int)action.getId();
            isRoot=false;
            FragmentManager fm = getFragmentManager();
            // The ids are small constants, so the cast from long loses nothing. An id with no case
            // does nothing.
            switch ((int)action.getId()) {
                case ACTION_SOURCE:
                    // GuidedStepFragment.add pushes the sub-step on top of the current main step
                    // in this fragment manager.
                    GuidedStepFragment.add(fm, new SourceFragment());
                    break;
                case ACTION_ASPECTRATIO:
                    GuidedStepFragment.add(fm, new AspectRatioFragment());
                    break;
                case ACTION_PLAYER:
                    GuidedStepFragment.add(fm, new PlayerFragment());
                    break;
                case ACTION_DEINTERLACE_SD:
                    GuidedStepFragment.add(fm, new SdDeinterlaceFragment());
                    break;
                case ACTION_DEINTERLACE_HD:
                    GuidedStepFragment.add(fm, new HdDeinterlaceFragment());
                    break;
                case ACTION_DECODER_SD:
                    GuidedStepFragment.add(fm, new SdDecoderFragment());
                    break;
                case ACTION_DECODER_HD:
                    GuidedStepFragment.add(fm, new HdDecoderFragment());
                    break;
                case ACTION_BUFFER_SD:
                    GuidedStepFragment.add(fm, new SdBufferFragment());
                    break;
                case ACTION_BUFFER_HD:
                    GuidedStepFragment.add(fm, new HdBufferFragment());
                    break;
                case ACTION_DEBUG:
                    GuidedStepFragment.add(fm, new DebugFragment());
                    break;
                case ACTION_BACK:
                    // Only ACTION_BACK ends the activity from the menu. Every other case opens a
                    // sub-step.
                    getActivity().finish();
                    break;
            }
        }
        /**
         * Turns the stored source index into its label. 0 and any value outside 0 to 2 both give
         * Auto, matching the row SourceFragment focuses for an unknown value.
         */
        private String getSourceDescription(int id){
            String result;
            switch (id){
                case 0:
                    result=getResources().getString(R.string.auto);
                    break;
                case 1:
                    result=getResources().getString(R.string.internet);
                    break;
                case 2:
                    result=getResources().getString(R.string.local_network);
                    break;
                default:
                    result=getResources().getString(R.string.auto);
                    break;
            }
            return result;
        }
        /**
         * Uses fixed strings rather than resources, the same titles PlayerFragment gives its two
         * rows. Any value other than 1 reads as libVLC.
         */
        private String getPlayerDescription(int id){
            String result;
            switch (id){
                case 0:
                    result="libVLC";
                    break;
                case 1:
                    result="Native";
                    break;
                default:
                    result="libVLC";
                    break;
            }
            return result;
        }
        /**
         * Turns the stored decoder index into Auto, Hardware or Software. Values outside 0 to 2
         * fall back to Auto.
         */
        private String getDecoderDescription(int id){
            String result;
            switch (id){
                case 0:
                    result=getResources().getString(R.string.auto);
                    break;
                case 1:
                    result=getResources().getString(R.string.hardware);
                    break;
                case 2:
                    result=getResources().getString(R.string.software);
                    break;
                default:
                    result=getResources().getString(R.string.auto);
                    break;
            }
            return result;
        }
        /**
         * Picks the localized Enabled or Disabled label for the debug flag.
         */
        private String getDebugDescription(boolean state){
            String result;
            if(state){
                result=getResources().getString(R.string.enabled);
            }else{
                result=getResources().getString(R.string.disabled);
            }
            return result;
        }
    }

    /**
     * Sub-step that saves the source choice as an int under "source". Each row's id equals both
     * its position and the value stored.
     */
    public static class SourceFragment extends GuidedStepFragment {
        private static final int SOURCE_AUTO = 0;
        private static final int SOURCE_INTERNET = 1;
        private static final int SOURCE_LOCAL_NETWORK = 2;

        SharedPreferences mPreferences;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getResources().getString(R.string.source);
            return new GuidanceStylist.Guidance(title, null, null, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // The application context gives the same default preferences file the main step reads.
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            addAction(getActivity(), false, actions, SOURCE_AUTO, getResources().getString(R.string.auto), null);
            addAction(getActivity(), false, actions, SOURCE_INTERNET, getResources().getString(R.string.internet), null);
            addAction(getActivity(), false, actions, SOURCE_LOCAL_NETWORK, getResources().getString(R.string.local_network), null);
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The stored index is used directly as the row position. This works because the ids 0
            // to 2 are added in order and equal their positions.
            setSelectedActionPosition(mPreferences.getInt("source", 0));
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm= getFragmentManager();
            SharedPreferences.Editor ed=mPreferences.edit();
            // Stores the clicked id as is. Choosing the local network row, for example, stores 2,
            // which getSourceDescription shows as the local network label.
            ed.putInt("source", (int)action.getId());
            // commit writes to disk before returning. The SuppressLint annotation silences the
            // lint hint that prefers apply.
            ed.commit();
            // Pushes a new main step instead of popping back, so each saved change adds a sub-step
            // and a main step to the back stack. The new main step lists the value just stored.
            GuidedStepFragment.add(fm, new MainFragment());
        }
    }
    /**
     * Sub-step that stores the player as an int under "player": 0 for libVLC, 1 for Native. Row
     * ids equal both positions and stored values.
     */
    public static class PlayerFragment extends GuidedStepFragment {
        private static final int PLAYER_VLC = 0;
        private static final int PLAYER_NATIVE = 1;

        SharedPreferences mPreferences;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getResources().getString(R.string.player);
            return new GuidanceStylist.Guidance(title, null, null, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            addAction(getActivity(), false, actions, PLAYER_VLC, "libVLC", getResources().getString(R.string.vlc_description));
            addAction(getActivity(), false, actions, PLAYER_NATIVE, "Native", getResources().getString(R.string.native_description));
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The stored int is the row position. The default 0 focuses libVLC.
            setSelectedActionPosition(mPreferences.getInt("player", 0));
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm= getFragmentManager();
            SharedPreferences.Editor ed=mPreferences.edit();
            // Changing this value changes the main list's shape. With a value other than 0, only
            // Source, Player and Back are listed.
            ed.putInt("player", (int)action.getId());
            ed.commit();
            GuidedStepFragment.add(fm, new MainFragment());
        }
    }
    /**
     * Sub-step that stores the SD deinterlace mode as a string under "deinterlacesdmode". Each
     * row's title is the exact string saved, and the int ids are only the row positions.
     */
    public static class SdDeinterlaceFragment extends GuidedStepFragment {
        /**
         * Ids 0 to 10 follow the order the rows are added in onCreateActions, so each also works
         * as a row position.
         */
        private static final int INTERLACE_OFF = 0;
        private static final int INTERLACE_DISCARD = 1;
        private static final int INTERLACE_BLEND = 2;
        private static final int INTERLACE_MEAN = 3;
        private static final int INTERLACE_BOB = 4;
        private static final int INTERLACE_LINEAR = 5;
        private static final int INTERLACE_X = 6;
        private static final int INTERLACE_YADIF = 7;
        private static final int INTERLACE_YADIF2X = 8;
        private static final int INTERLACE_PHOSPHOR = 9;
        private static final int INTERLACE_IVTC = 10;

        /**
         * Each string is both the row title and the stored value. The main step shows the stored
         * string as the description without change.
         */
        private static final String PARAM_OFF = "off";
        private static final String PARAM_DISCARD = "discard";
        private static final String PARAM_BLEND = "blend";
        private static final String PARAM_MEAN = "mean";
        private static final String PARAM_BOB = "bob";
        private static final String PARAM_LINEAR = "linear";
        private static final String PARAM_X = "x";
        private static final String PARAM_YADIF = "yadif";
        private static final String PARAM_YADIF2X = "yadif2x";
        private static final String PARAM_PHOSPHOR = "phosphor";
        private static final String PARAM_IVTC = "ivtc";

        SharedPreferences mPreferences;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getResources().getString(R.string.deinterlace_sd);
            return new GuidanceStylist.Guidance(title, null, null, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            addAction(getActivity(), false, actions, INTERLACE_OFF, PARAM_OFF, null);
            addAction(getActivity(), false, actions, INTERLACE_DISCARD, PARAM_DISCARD, null);
            addAction(getActivity(), false, actions, INTERLACE_BLEND, PARAM_BLEND, null);
            addAction(getActivity(), false, actions, INTERLACE_MEAN, PARAM_MEAN, null);
            addAction(getActivity(), false, actions, INTERLACE_BOB, PARAM_BOB, null);
            addAction(getActivity(), false, actions, INTERLACE_LINEAR, PARAM_LINEAR, null);
            addAction(getActivity(), false, actions, INTERLACE_X, PARAM_X, null);
            addAction(getActivity(), false, actions, INTERLACE_YADIF, PARAM_YADIF, null);
            addAction(getActivity(), false, actions, INTERLACE_YADIF2X, PARAM_YADIF2X, null);
            addAction(getActivity(), false, actions, INTERLACE_PHOSPHOR, PARAM_PHOSPHOR, null);
            addAction(getActivity(), false, actions, INTERLACE_IVTC, PARAM_IVTC, null);
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Maps the stored string back to a row through String equality. For example, "yadif"
            // selects position 7, the eighth row. An unknown string falls through to the off row.
            switch (mPreferences.getString("deinterlacesdmode", PARAM_OFF)){
                case PARAM_OFF:
                    setSelectedActionPosition(INTERLACE_OFF);
                    break;
                case PARAM_DISCARD:
                    setSelectedActionPosition(INTERLACE_DISCARD);
                    break;
                case PARAM_BLEND:
                    setSelectedActionPosition(INTERLACE_BLEND);
                    break;
                case PARAM_MEAN:
                    setSelectedActionPosition(INTERLACE_MEAN);
                    break;
                case PARAM_BOB:
                    setSelectedActionPosition(INTERLACE_BOB);
                    break;
                case PARAM_LINEAR:
                    setSelectedActionPosition(INTERLACE_LINEAR);
                    break;
                case PARAM_X:
                    setSelectedActionPosition(INTERLACE_X);
                    break;
                case PARAM_YADIF:
                    setSelectedActionPosition(INTERLACE_YADIF);
                    break;
                case PARAM_YADIF2X:
                    setSelectedActionPosition(INTERLACE_YADIF2X);
                    break;
                case PARAM_PHOSPHOR:
                    setSelectedActionPosition(INTERLACE_PHOSPHOR);
                    break;
                case PARAM_IVTC:
                    setSelectedActionPosition(INTERLACE_IVTC);
                    break;
                default:
                    setSelectedActionPosition(INTERLACE_OFF);
                    break;
            }
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm= getFragmentManager();
            SharedPreferences.Editor ed=mPreferences.edit();
            // Maps the clicked id back to its string. An id outside the listed rows stores "off",
            // the same default the main step and onViewCreated use.
            switch ((int)action.getId()) {
                case INTERLACE_OFF:
                    ed.putString("deinterlacesdmode",PARAM_OFF);
                    break;
                case INTERLACE_DISCARD:
                    ed.putString("deinterlacesdmode",PARAM_DISCARD);
                    break;
                case INTERLACE_BLEND:
                    ed.putString("deinterlacesdmode",PARAM_BLEND);
                    break;
                case INTERLACE_MEAN:
                    ed.putString("deinterlacesdmode",PARAM_MEAN);
                    break;
                case INTERLACE_BOB:
                    ed.putString("deinterlacesdmode",PARAM_BOB);
                    break;
                case INTERLACE_LINEAR:
                    ed.putString("deinterlacesdmode",PARAM_LINEAR);
                    break;
                case INTERLACE_X:
                    ed.putString("deinterlacesdmode",PARAM_X);
                    break;
                case INTERLACE_YADIF:
                    ed.putString("deinterlacesdmode",PARAM_YADIF);
                    break;
                case INTERLACE_YADIF2X:
                    ed.putString("deinterlacesdmode",PARAM_YADIF2X);
                    break;
                case INTERLACE_PHOSPHOR:
                    ed.putString("deinterlacesdmode",PARAM_PHOSPHOR);
                    break;
                case INTERLACE_IVTC:
                    ed.putString("deinterlacesdmode",PARAM_IVTC);
                    break;
                default:
                    ed.putString("deinterlacesdmode",PARAM_OFF);
                    break;
            }
            // Only one key changes per click, so the commit writes a single value.
            ed.commit();
            GuidedStepFragment.add(fm, new MainFragment());
        }
    }
    /**
     * The same as SdDeinterlaceFragment, but its title and stored key, "deinterlacehdmode", are
     * for HD. The two keys are independent, so SD and HD can use different modes.
     */
    public static class HdDeinterlaceFragment extends GuidedStepFragment {
        private static final int INTERLACE_OFF = 0;
        private static final int INTERLACE_DISCARD = 1;
        private static final int INTERLACE_BLEND = 2;
        private static final int INTERLACE_MEAN = 3;
        private static final int INTERLACE_BOB = 4;
        private static final int INTERLACE_LINEAR = 5;
        private static final int INTERLACE_X = 6;
        private static final int INTERLACE_YADIF = 7;
        private static final int INTERLACE_YADIF2X = 8;
        private static final int INTERLACE_PHOSPHOR = 9;
        private static final int INTERLACE_IVTC = 10;

        private static final String PARAM_OFF = "off";
        private static final String PARAM_DISCARD = "discard";
        private static final String PARAM_BLEND = "blend";
        private static final String PARAM_MEAN = "mean";
        private static final String PARAM_BOB = "bob";
        private static final String PARAM_LINEAR = "linear";
        private static final String PARAM_X = "x";
        private static final String PARAM_YADIF = "yadif";
        private static final String PARAM_YADIF2X = "yadif2x";
        private static final String PARAM_PHOSPHOR = "phosphor";
        private static final String PARAM_IVTC = "ivtc";

        SharedPreferences mPreferences;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getResources().getString(R.string.deinterlace_hd);
            return new GuidanceStylist.Guidance(title, null, null, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            addAction(getActivity(), false, actions, INTERLACE_OFF, PARAM_OFF, null);
            addAction(getActivity(), false, actions, INTERLACE_DISCARD, PARAM_DISCARD, null);
            addAction(getActivity(), false, actions, INTERLACE_BLEND, PARAM_BLEND, null);
            addAction(getActivity(), false, actions, INTERLACE_MEAN, PARAM_MEAN, null);
            addAction(getActivity(), false, actions, INTERLACE_BOB, PARAM_BOB, null);
            addAction(getActivity(), false, actions, INTERLACE_LINEAR, PARAM_LINEAR, null);
            addAction(getActivity(), false, actions, INTERLACE_X, PARAM_X, null);
            addAction(getActivity(), false, actions, INTERLACE_YADIF, PARAM_YADIF, null);
            addAction(getActivity(), false, actions, INTERLACE_YADIF2X, PARAM_YADIF2X, null);
            addAction(getActivity(), false, actions, INTERLACE_PHOSPHOR, PARAM_PHOSPHOR, null);
            addAction(getActivity(), false, actions, INTERLACE_IVTC, PARAM_IVTC, null);
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Reads the HD key with "off" as the default. An unknown stored string selects the off
            // row.
            switch (mPreferences.getString("deinterlacehdmode", PARAM_OFF)){
                case PARAM_OFF:
                    setSelectedActionPosition(INTERLACE_OFF);
                    break;
                case PARAM_DISCARD:
                    setSelectedActionPosition(INTERLACE_DISCARD);
                    break;
                case PARAM_BLEND:
                    setSelectedActionPosition(INTERLACE_BLEND);
                    break;
                case PARAM_MEAN:
                    setSelectedActionPosition(INTERLACE_MEAN);
                    break;
                case PARAM_BOB:
                    setSelectedActionPosition(INTERLACE_BOB);
                    break;
                case PARAM_LINEAR:
                    setSelectedActionPosition(INTERLACE_LINEAR);
                    break;
                case PARAM_X:
                    setSelectedActionPosition(INTERLACE_X);
                    break;
                case PARAM_YADIF:
                    setSelectedActionPosition(INTERLACE_YADIF);
                    break;
                case PARAM_YADIF2X:
                    setSelectedActionPosition(INTERLACE_YADIF2X);
                    break;
                case PARAM_PHOSPHOR:
                    setSelectedActionPosition(INTERLACE_PHOSPHOR);
                    break;
                case PARAM_IVTC:
                    setSelectedActionPosition(INTERLACE_IVTC);
                    break;
                default:
                    setSelectedActionPosition(INTERLACE_OFF);
                    break;
            }
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm= getFragmentManager();
            SharedPreferences.Editor ed=mPreferences.edit();
            // Every branch writes the HD key. A clicked id outside 0 to 10 stores "off".
            switch ((int)action.getId()) {
                case INTERLACE_OFF:
                    ed.putString("deinterlacehdmode",PARAM_OFF);
                    break;
                case INTERLACE_DISCARD:
                    ed.putString("deinterlacehdmode",PARAM_DISCARD);
                    break;
                case INTERLACE_BLEND:
                    ed.putString("deinterlacehdmode",PARAM_BLEND);
                    break;
                case INTERLACE_MEAN:
                    ed.putString("deinterlacehdmode",PARAM_MEAN);
                    break;
                case INTERLACE_BOB:
                    ed.putString("deinterlacehdmode",PARAM_BOB);
                    break;
                case INTERLACE_LINEAR:
                    ed.putString("deinterlacehdmode",PARAM_LINEAR);
                    break;
                case INTERLACE_X:
                    ed.putString("deinterlacehdmode",PARAM_X);
                    break;
                case INTERLACE_YADIF:
                    ed.putString("deinterlacehdmode",PARAM_YADIF);
                    break;
                case INTERLACE_YADIF2X:
                    ed.putString("deinterlacehdmode",PARAM_YADIF2X);
                    break;
                case INTERLACE_PHOSPHOR:
                    ed.putString("deinterlacehdmode",PARAM_PHOSPHOR);
                    break;
                case INTERLACE_IVTC:
                    ed.putString("deinterlacehdmode",PARAM_IVTC);
                    break;
                default:
                    ed.putString("deinterlacehdmode",PARAM_OFF);
                    break;
            }
            ed.commit();
            GuidedStepFragment.add(fm, new MainFragment());
        }
    }
    /**
     * Sub-step that stores the SD decoder as an int under "decodersd": 0 Auto, 1 Hardware, 2
     * Software. These are the same values getDecoderDescription turns back into labels.
     */
    public static class SdDecoderFragment extends GuidedStepFragment {
        private static final int DECODER_AUTO = 0;
        private static final int DECODER_HW = 1;
        private static final int DECODER_SW = 2;

        SharedPreferences mPreferences;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getResources().getString(R.string.decoder_sd);
            return new GuidanceStylist.Guidance(title, null, null, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            addAction(getActivity(), false, actions, DECODER_AUTO, getResources().getString(R.string.auto), null);
            addAction(getActivity(), false, actions, DECODER_HW, getResources().getString(R.string.hardware), null);
            addAction(getActivity(), false, actions, DECODER_SW, getResources().getString(R.string.software), null);
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The stored int is used directly as the row position, and the default 0 focuses Auto.
            setSelectedActionPosition(mPreferences.getInt("decodersd", 0));
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm= getFragmentManager();
            SharedPreferences.Editor ed=mPreferences.edit();
            // The id is stored unchanged, so the saved value, the row position and the description
            // index all agree.
            ed.putInt("decodersd", (int)action.getId());
            ed.commit();
            GuidedStepFragment.add(fm, new MainFragment());
        }
    }
    /**
     * The same as SdDecoderFragment, but the value is stored under "decoderhd" for HD streams.
     */
    public static class HdDecoderFragment extends GuidedStepFragment {
        private static final int DECODER_AUTO = 0;
        private static final int DECODER_HW = 1;
        private static final int DECODER_SW = 2;

        SharedPreferences mPreferences;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getResources().getString(R.string.decoder_hd);
            return new GuidanceStylist.Guidance(title, null, null, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            addAction(getActivity(), false, actions, DECODER_AUTO, getResources().getString(R.string.auto), null);
            addAction(getActivity(), false, actions, DECODER_HW, getResources().getString(R.string.hardware), null);
            addAction(getActivity(), false, actions, DECODER_SW, getResources().getString(R.string.software), null);
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Reads the HD key with default 0, so an unset value focuses Auto.
            setSelectedActionPosition(mPreferences.getInt("decoderhd", 0));
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm= getFragmentManager();
            SharedPreferences.Editor ed=mPreferences.edit();
            ed.putInt("decoderhd", (int)action.getId());
            ed.commit();
            GuidedStepFragment.add(fm, new MainFragment());
        }
    }
    /**
     * Sub-step offering SD buffer sizes from 500 to 50000 in steps of 500. The chosen size is
     * stored as a decimal string under "buffersizesd".
     */
    public static class SdBufferFragment extends GuidedStepFragment {

        SharedPreferences mPreferences;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getResources().getString(R.string.buffer_sd);
            return new GuidanceStylist.Guidance(title, null, null, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // Adds 100 rows, since (50000 - 500) / 500 + 1 = 100. The loop stops before 50500, so
            // 50000 is the last row. Each row's id is its buffer value, not its position.
            for (int i=500;i<50500;i=i+500){
                addAction(getActivity(), false, actions, i, String.valueOf(i), null);
            }
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Turns the stored value back into a position as value / 500 - 1. For example, "1500"
            // gives 3 - 1 = 2, the third row, and the default "500" gives row 0. The stored string
            // must parse as a decimal integer, and values that are not multiples of 500 round
            // down, so "1200" selects the 1000 row.
            setSelectedActionPosition(Integer.parseInt(mPreferences.getString("buffersizesd", "500"))/500-1);
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm= getFragmentManager();
            SharedPreferences.Editor ed=mPreferences.edit();
            // Stores the id, which is the buffer value, as a string. Clicking the fourth row
            // stores "2000", which the main step shows as is.
            ed.putString("buffersizesd", String.valueOf((int)action.getId()));
            ed.commit();
            GuidedStepFragment.add(fm, new MainFragment());
        }
    }
    /**
     * The same as SdBufferFragment, but for HD, storing under "buffersizehd".
     */
    public static class HdBufferFragment extends GuidedStepFragment {

        SharedPreferences mPreferences;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getResources().getString(R.string.buffer_hd);
            return new GuidanceStylist.Guidance(title, null, null, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // Builds the same 100 rows, 500 to 50000, with each row's id equal to its value.
            for (int i=500;i<50500;i=i+500){
                addAction(getActivity(), false, actions, i, String.valueOf(i), null);
            }
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Uses the same value / 500 - 1 mapping as the SD step. For example, "50000" gives row
            // 99, the last one.
            setSelectedActionPosition(Integer.parseInt(mPreferences.getString("buffersizehd", "500"))/500-1);
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm= getFragmentManager();
            SharedPreferences.Editor ed=mPreferences.edit();
            ed.putString("buffersizehd", String.valueOf((int)action.getId()));
            ed.commit();
            GuidedStepFragment.add(fm, new MainFragment());
        }
    }
    /**
     * Sub-step that stores the debug flag as a boolean under "debugmode". Enabled is listed first,
     * so row 0 means true.
     */
    public static class DebugFragment extends GuidedStepFragment {
        private static final int ENABLED = 0;
        private static final int DISABLED = 1;

        SharedPreferences mPreferences;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getResources().getString(R.string.debug);
            return new GuidanceStylist.Guidance(title, null, null, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            addAction(getActivity(), false, actions, ENABLED, getResources().getString(R.string.enabled), null);
            addAction(getActivity(), false, actions, DISABLED, getResources().getString(R.string.disabled), null);
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Maps true to row 0 and false to row 1. An unset flag reads as false and focuses
            // Disabled.
            setSelectedActionPosition((mPreferences.getBoolean("debugmode", false))?ENABLED:DISABLED);
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm= getFragmentManager();
            SharedPreferences.Editor ed=mPreferences.edit();
            // Only the Enabled row stores true. Any other id, including an unknown one, stores
            // false.
            switch ((int)action.getId()){
                case ENABLED:
                    ed.putBoolean("debugmode", true);
                    break;
                case DISABLED:
                    ed.putBoolean("debugmode", false);
                    break;
                default:
                    ed.putBoolean("debugmode", false);
                    break;
            }
            ed.commit();
            GuidedStepFragment.add(fm, new MainFragment());
        }
    }
    /**
     * Sub-step that stores the aspect ratio as the literal string "16:9" or "4:3" under
     * "aspectratio". Each row's title is the value it saves.
     */
    public static class AspectRatioFragment extends GuidedStepFragment {
        private static final int RATIO_WIDE = 0;
        private static final int RATIO_NORMAL = 1;

        private static final String PARAM_WIDE="16:9";
        private static final String PARAM_NORMAL="4:3";

        SharedPreferences mPreferences;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getResources().getString(R.string.aspectratio);
            return new GuidanceStylist.Guidance(title, null, null, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            addAction(getActivity(), false, actions, RATIO_WIDE, PARAM_WIDE, null);
            addAction(getActivity(), false, actions, RATIO_NORMAL, PARAM_NORMAL, null);
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // An unset or unknown stored string selects the 16:9 row, matching the main step's
            // default description.
            switch (mPreferences.getString("aspectratio", PARAM_WIDE)){
                case PARAM_WIDE:
                    setSelectedActionPosition(RATIO_WIDE);
                    break;
                case PARAM_NORMAL:
                    setSelectedActionPosition(RATIO_NORMAL);
                    break;
                default:
                    setSelectedActionPosition(RATIO_WIDE);
                    break;
            }
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm= getFragmentManager();
            SharedPreferences.Editor ed=mPreferences.edit();
            // Maps the row id back to its ratio string. An id outside the two rows stores 16:9.
            switch ((int)action.getId()) {
                case RATIO_WIDE:
                    ed.putString("aspectratio",PARAM_WIDE);
                    break;
                case RATIO_NORMAL:
                    ed.putString("aspectratio",PARAM_NORMAL);
                    break;
                default:
                    ed.putString("aspectratio",PARAM_WIDE);
                    break;
            }
            ed.commit();
            GuidedStepFragment.add(fm, new MainFragment());
        }
    }

}
