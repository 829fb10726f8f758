/*
 * A HorizontalScrollView that tells its GMSScoreFragment whether the user is scrolling during
 * playback, and whose scrolling can be switched off. onTouchEvent tracks finger velocity for each
 * gesture. On MOVE and UP it clears the user-scroll flag when playback is stopped or paused and
 * not playing through SfSynth. Otherwise it sets the flag and shows the catch head for a touch
 * held over 250 ms or a fast horizontal move. setGmsScoreFragment must be called before the first
 * MOVE or UP event, since the fragment is used without a null check.
 */
package com.fensavio.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    private GMSScoreFragment gmsScoreFragment;
    // scrolling이 가능한지 여부
    private boolean scrollable = true;
    private VelocityTracker velocityTracker;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGmsScoreFragment(GMSScoreFragment gmsScoreFragment) {
        this.gmsScoreFragment = gmsScoreFragment;
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollable = enabled;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean skip = false;
        // The tracker keeps the events of the current gesture, so the computed velocity comes from
        // its recent movements.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
        // Only UP and MOVE reach the playback logic; DOWN and any other action are recorded in the
        // tracker and then passed straight to the default handling.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // A units value of 1 gives pixels per millisecond, so the threshold of 3 below
                // equals 3000 pixels per second.
                velocityTracker.computeCurrentVelocity(1);
                float velocityX = Math.abs(velocityTracker.getXVelocity());

                if (velocityX >= 3) {
                    skip = true;
                }
                break;
            default:
                return super.onTouchEvent(ev);
        }

        if (!gmsScoreFragment.isPlayingSongForSfSynth() && (gmsScoreFragment.isStopedPlayingSong() || gmsScoreFragment.isPausedPlaySong())) {
            gmsScoreFragment.setScrolledByUserWhilePlayBack(false);
        } else {
            // a long press or a fast horizontal move counts as a user scroll during playback
            if ((ev.getEventTime() - ev.getDownTime()) > 250 || skip) {
                gmsScoreFragment.setCatchHeadVisible(true);
                gmsScoreFragment.setScrolledByUserWhilePlayBack(true);
            }
        }

        // Releasing the tracker at UP makes the next gesture obtain a fresh one.
        if (ev.getAction() == MotionEvent.ACTION_UP && velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        if (scrollable) {
            return super.onTouchEvent(ev);
        } else {
            // When scrolling is off the event is not consumed and no scrolling happens, though the
            // playback flags above are still updated.
            return scrollable;
        }

    }

    // Return false if scrolling is disabled
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollable) return false;

        return super.onInterceptTouchEvent(ev);
    }
}
