// Part of the stand-in Android system (see Host): Robolectric's SurfaceView holder has no Surface
// (getSurface() is null), but on a device a SurfaceView's holder always has one, valid or not.
// Registered in src/test/resources/robolectric.properties.
package host;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowVideoSurface extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** The fake holder, with the Surface a device's holder has. */
    public static class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface();

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
