/*
 * Immutable pair of a numeric id and a title, both fixed by the constructor and read through
 * getters.
 */
package org.selmevan.crashtv.objects;

public class AudioTrack {

    private final int mId;
    private final String mTitle;

    public AudioTrack(int id, String title) {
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
