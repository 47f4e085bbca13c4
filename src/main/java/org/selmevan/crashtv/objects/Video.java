/*
 * Immutable pair of a numeric id and a title, set once in the constructor and read through
 * getters.
 */
package org.selmevan.crashtv.objects;

public class Video {

    private final int mId;
    private final String mTitle;

    public Video(int id, String title) {
        mId = id;
        mTitle = title;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
