/*
 * Callback that gets a downloaded message list and supplies a Context on request.
 */
package org.selmevan.crashtv.interfaces;

import android.content.Context;

import java.util.ArrayList;

import org.selmevan.crashtv.objects.Message;

public interface IMessagesDownloadCallback {

    void onMessagesDownloaded(ArrayList<Message> result);
    Context getContext();

}
