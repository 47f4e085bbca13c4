/*
 * Callback for a category download: gets the list on success or a no-argument failure signal, and
 * supplies a Context.
 */
package org.selmevan.crashtv.interfaces;

import android.content.Context;

import java.util.ArrayList;

import org.selmevan.crashtv.objects.Category;

public interface ICategoriesDownloadCallback {

    void onCategoriesDownloadComplete(ArrayList<Category> result);
    void onCategoriesDownloadFail();
    Context getContext();

}
