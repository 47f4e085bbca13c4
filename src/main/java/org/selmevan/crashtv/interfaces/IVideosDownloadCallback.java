/*
 * Callback that gets a downloaded video list; it has no failure method.
 */
package org.selmevan.crashtv.interfaces;

import java.util.ArrayList;

import org.selmevan.crashtv.objects.Video;

public interface IVideosDownloadCallback {

    void onVideosDownloadComplete(ArrayList<Video> result);

}
