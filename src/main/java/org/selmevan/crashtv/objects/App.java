/*
 * Immutable holder for another app's label, icon and package name, all set once by the constructor
 * and only read back through the getters; nothing here checks them for null.
 */
package org.selmevan.crashtv.objects;

import android.graphics.drawable.Drawable;

/**
 * Another launcher app of the device, shown in the Applications row.
 */
public class App {

    private final String mLabel;
    private final Drawable mIcon;
    private final String mPackageName;

    public App(String label, Drawable icon, String packageName) {
        mLabel = label;
        mIcon = icon;
        mPackageName = packageName;
    }

    public String getLabel() {
        return mLabel;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
