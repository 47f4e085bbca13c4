/*
 * Immutable title and text of one server message; MessagesDownloader builds one from each entry of
 * the messages array.
 */
package org.selmevan.crashtv.objects;

public class Message {

    private final String mTitle;
    private final String mText;

    public Message(String title, String text) {
        mTitle = title;
        mText = text;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }
}
