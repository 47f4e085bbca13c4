// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a settings-style flow: a guidance title beside a vertical list of actions.
 * The actions are created once, in onCreate, before the view exists.
 */
public class GuidedStepFragment extends Fragment {
    private final List<GuidedAction> actions = new ArrayList<>();
    private LinearLayout actionList;
    private int selectedPosition;

    /** Adds fragment to containerId of activity as the first step, without a back stack entry. */
    public static int addAsRoot(Activity activity, GuidedStepFragment fragment, int containerId) {
        return activity.getFragmentManager().beginTransaction()
                .add(containerId, fragment)
                .commit();
    }

    /** Replaces the step in android.R.id.content with fragment; Back returns to the old one. */
    public static int add(FragmentManager fragmentManager, GuidedStepFragment fragment) {
        return fragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    /** Returns the text shown beside the actions; the default has an empty title. */
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance("", null, null, null);
    }

    /** Adds this step's actions to actions; called from onCreate. */
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
    }

    /** Called when an action row is clicked. */
    public void onGuidedActionClicked(GuidedAction action) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actions.clear();
        onCreateActions(actions, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        TextView title = text(context, onCreateGuidance(savedInstanceState).getTitle());
        title.setTextSize(28);
        root.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        actionList = new LinearLayout(context);
        actionList.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < actions.size(); i++) {
            actionList.addView(createActionRow(context, actions.get(i), i));
        }
        ScrollView scroller = new ScrollView(context);
        scroller.addView(actionList);
        root.addView(scroller, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        return root;
    }

    private View createActionRow(Context context, GuidedAction action, int position) {
        LinearLayout row = new LinearLayout(context);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(context, action.getTitle()));
        if (action.getDescription() != null) {
            texts.addView(text(context, action.getDescription()));
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (action.hasNext()) {
            row.addView(text(context, ">"));
        }
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        row.setOnFocusChangeListener((view, hasFocus) -> {
            view.setBackgroundColor(hasFocus ? 0x40FFFFFF : 0);
            if (hasFocus) {
                selectedPosition = position;
            }
        });
        row.setOnClickListener(view -> onGuidedActionClicked(action));
        return row;
    }

    private static TextView text(Context context, CharSequence value) {
        TextView view = new TextView(context);
        view.setText(value);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        focusSelected();
    }

    /** Selects and focuses the action at position; out-of-range values are ignored. */
    public void setSelectedActionPosition(int position) {
        if (position >= 0 && position < actions.size()) {
            selectedPosition = position;
            focusSelected();
        }
    }

    /** The last selected or focused action position. */
    public int getSelectedActionPosition() {
        return selectedPosition;
    }

    private void focusSelected() {
        if (actionList != null && selectedPosition < actionList.getChildCount()) {
            actionList.getChildAt(selectedPosition).requestFocus();
        }
    }
}
