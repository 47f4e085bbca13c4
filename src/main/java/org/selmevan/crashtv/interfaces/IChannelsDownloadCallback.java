/*
 * Callback that gets a downloaded channel list on success, or a no-argument failure signal.
 */
package org.selmevan.crashtv.interfaces;

import java.util.ArrayList;

import org.selmevan.crashtv.objects.Channel;

public interface IChannelsDownloadCallback {

    void onChannelsDownloadComplete(ArrayList<Channel> result);
    void onChannelsDownloadFail();

}
