// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A horizontal LinearLayout of cards that remembers its selected child: the one last focused
 * or set with setSelectedPosition. Focus requested on the grid goes to that child.
 */
public class HorizontalGridView extends LinearLayout {
    private int selectedPosition;

    public HorizontalGridView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /** Selects child position, focusing it if the grid has focus; out-of-range values are ignored. */
    public void setSelectedPosition(int position) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        selectedPosition = position;
        if (hasFocus()) {
            getChildAt(position).requestFocus();
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        selectedPosition = indexOfChild(child);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        View selected = getChildAt(selectedPosition);
        if (selected != null && selected.requestFocus(direction, previouslyFocusedRect)) {
            return true;
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }
}
