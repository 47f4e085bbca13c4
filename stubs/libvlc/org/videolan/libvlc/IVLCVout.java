// Plain stand-in for LibVLC (whose native engine cannot run on the JVM), written for this app's calls.
package org.videolan.libvlc;

import android.view.SurfaceView;

/** The video output of a MediaPlayer; nothing is drawn. */
public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    /** Reports onSurfacesCreated to the callbacks when a view is set. */
    void attachViews();

    /** Reports onSurfacesDestroyed to the callbacks if views were attached. */
    void detachViews();

    void addCallback(Callback callback);

    void setWindowSize(int width, int height);

    /** Told when the output surfaces come and go. */
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }
}
