/*
 * Sorts each touch gesture into a tap or a swipe and reports it through the abstract callbacks. A
 * down event stores the start point and clears the swipe flag. Each move checks the total offset
 * against the touch slop and reports a swipe on the larger axis. An up event reports the release
 * and, if no swipe began, a tap.
 */
package org.selmevan.crashtv.gui.activitytv;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns touches on the video surface into swipes, each given the distance moved since the touch
 * began, and taps. A touch that never moves past the touch slop is a tap.
 */
public abstract class SurfaceSwipeListener implements View.OnTouchListener {
    /**
     * In pixels, already scaled for the screen density.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mIsSwiping;

    public SurfaceSwipeListener(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onTouchDown();

    public abstract void onTouchUp();

    public abstract void onClick();

    public abstract void onSwipeRight(int distanceX);

    public abstract void onSwipeLeft(int distanceX);

    public abstract void onSwipeTop(int distanceY);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int distanceX = (int) (event.getX() - mDownX);
        int distanceY = (int) (event.getY() - mDownY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mIsSwiping = false;
                onTouchDown();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once either axis passes the slop, the gesture stays a swipe until the next down,
                // even if the finger comes back.
                if (Math.abs(distanceX) > mTouchSlop || Math.abs(distanceY) > mTouchSlop) {
                    mIsSwiping = true;
                }
                if (!mIsSwiping) {
                    break;
                }
                // Ties go horizontal, and downward moves report nothing. With slop 16, a down at
                // (100, 200) and a move to (160, 180) give 60 and -20, so onSwipeRight(60) runs.
                // Each later move reports the total distance again, not the change.
                if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                    if (distanceX > 0) {
                        onSwipeRight(distanceX);
                    } else {
                        onSwipeLeft(distanceX);
                    }
                } else if (distanceY < 0) {
                    onSwipeTop(distanceY);
                }
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp();
                if (!mIsSwiping) {
                    onClick();
                }
                break;
        }
        // Consuming every event, the down included, keeps the rest of the gesture coming to this
        // listener.
        return true;
    }
}
