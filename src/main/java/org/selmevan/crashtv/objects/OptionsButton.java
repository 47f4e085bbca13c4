/*
 * Holds a menu button's type code (settings or logout), title and icon, all fixed at construction.
 */
package org.selmevan.crashtv.objects;

import android.graphics.drawable.Drawable;

public class OptionsButton {

    /**
     * Codes start at 1, so a type of 0 matches neither.
     */
    public static final int TYPE_SETTINGS = 1;
    public static final int TYPE_LOGOUT = 2;

    private final int mType;
    private final String mTitle;
    private final Drawable mIcon;

    public OptionsButton(int type, String title, Drawable icon) {
        mType = type;
        mTitle = title;
        mIcon = icon;
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

}
