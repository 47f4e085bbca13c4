/*
 * Callback that gets downloaded program-guide events, as event lists in a SparseArray keyed by
 * int, or a failure signal.
 */
package org.selmevan.crashtv.interfaces;

import android.util.SparseArray;

import java.util.ArrayList;

import org.selmevan.crashtv.objects.EpgEvent;

public interface IEpgDownloadCallback {

    void onEpgDownloadComplete(SparseArray<ArrayList<EpgEvent>> result);
    void onEpgDownloadFail();

}
