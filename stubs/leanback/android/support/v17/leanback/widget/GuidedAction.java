// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

import android.content.Context;

/** One choice of a guided step. */
public class GuidedAction {
    private final long id;
    private final CharSequence title;
    private final CharSequence description;
    private final boolean hasNext;

    private GuidedAction(Builder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        hasNext = builder.hasNext;
    }

    public long getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    /** The second line of the action, or null. */
    public CharSequence getDescription() {
        return description;
    }

    /** True when choosing the action opens another step; a ">" mark is shown. */
    public boolean hasNext() {
        return hasNext;
    }

    /** Builds a GuidedAction; editable, focusable and activator settings are accepted but not used. */
    public static class Builder {
        private long id;
        private CharSequence title;
        private CharSequence description;
        private boolean hasNext;

        public Builder(Context context) {
        }

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder description(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder hasNext(boolean hasNext) {
            this.hasNext = hasNext;
            return this;
        }

        public Builder editable(boolean editable) {
            return this;
        }

        public Builder focusable(boolean focusable) {
            return this;
        }

        public Builder hasEditableActivatorView(boolean hasActivatorView) {
            return this;
        }

        public GuidedAction build() {
            return new GuidedAction(this);
        }
    }
}
