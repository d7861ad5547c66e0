/*
 * Follows one finger per gesture: ACTION_DOWN finds the row under it and starts a VelocityTracker,
 * ACTION_MOVE becomes a swipe once the drag passes the touch slop and then moves and fades the
 * row, and ACTION_UP picks between dismissing and springing back. A dismiss runs two animations in
 * turn, the slide in realDismiss and the height collapse in performDismiss.
 * mDismissAnimationRefCount counts dismisses not yet collapsed, and only when it falls to zero are
 * all pending positions handed to the callback in one array and the row views restored.
 * makeScrollListener disables the listener during touch scrolling.
 */
package ru.pelraro.search.tabs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets a row of a ListView be swiped sideways out of the list. A row dragged past half its width,
 * or flung, slides out and its height collapses; then OnDismissCallback.onDismiss reports its
 * position. A shorter drag springs back. realDismiss does the same for a row without a gesture.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Positions arrive sorted highest first, so the receiver can remove them from its data one by
     * one without shifting those still to remove.
     */
    public interface OnDismissCallback {
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    /**
     * Thresholds from the list's ViewConfiguration, in pixels and pixels per second, and the
     * platform's short animation time in milliseconds.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final ListView mListView;
    private final OnDismissCallback mCallback;

    // Rows dismissed while others are still collapsing are reported together.
    private final List<PendingDismissData> mPendingDismisses = new ArrayList<PendingDismissData>();
    /**
     * Raised in realDismiss and lowered when a collapse ends; the pending rows are reported only
     * at zero.
     */
    private int mDismissAnimationRefCount = 0;

    /**
     * Per-gesture state, set on ACTION_DOWN over a row and reset on ACTION_UP; a null
     * mVelocityTracker means no row gesture is under way.
     */
    private float mDownX;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;
    private boolean mEnabled = true;

    public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallback = callback;
    }

    /**
     * While disabled, touches pass through untouched.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * No swipes are looked for while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any state other than a finger-driven scroll re-enables swiping, including the
                // fling that can follow it.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!mEnabled) {
            return false;
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Find the row under the finger; raw coordinates, since the event may come from a
                // parent of the list.
                Rect rect = new Rect();
                int[] listViewCoords = new int[2];
                mListView.getLocationOnScreen(listViewCoords);
                // Screen coordinates minus the list's screen position give coordinates inside the
                // list, the frame getHitRect of each child uses.
                int x = (int) motionEvent.getRawX() - listViewCoords[0];
                int y = (int) motionEvent.getRawY() - listViewCoords[1];
                mDownView = null;
                // Only attached children are checked; a touch between rows or below the last one
                // leaves mDownView null, and MOVE and UP then do nothing for this gesture.
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }

                if (mDownView != null) {
                    mDownX = motionEvent.getRawX();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                }
                // Returns false so the list still gets the down event and can scroll or click
                // until a swipe starts.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }

                // Example: a row 400 px wide dragged 250 px right has an absolute delta of 250,
                // above half the width of 200, so it is dismissed to the right at any speed.
                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                if (Math.abs(deltaX) > mDownView.getWidth() / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fling counts only in the direction of the drag.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                // A dismiss also needs mSwiping: a tap or a drag within the slop never dismisses,
                // even with a fling-like velocity.
                if (dismiss && mSwiping) {
                    realDismiss(mDownView, mDownPosition, dismissRight);
                } else {
                    // setListener(null) clears a listener left on this reused row by an earlier
                    // realDismiss, so springing back cannot start another collapse.
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                // The tracker goes back to the pool and the gesture state is reset, so the next
                // down starts afresh.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownX = 0;
                mDownView = null;
                mDownPosition = ListView.INVALID_POSITION;
                mSwiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                if (Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    // Once past the slop the list's parents are told not to intercept, so they do
                    // not take the drag over for scrolling.
                    mListView.requestDisallowInterceptTouchEvent(true);

                    // Cancel the list's own handling of this touch (pressed state, clicks).
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // The pointer index is kept in the action bits, since setAction replaces the
                    // whole action value.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Alpha falls linearly to 0 at half the width: a 400 px row dragged 100 px
                    // gets 1 - 2 * 100 / 400 = 0.5, and the clamp keeps longer drags at 0.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mDownView.getWidth())));
                    // Consuming the move keeps the list from scrolling while the row is dragged.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Slides the row out (to the right when dismissRight), collapses it and reports its position,
     * as a swipe does.
     */
    public void realDismiss(final View view, final int position, boolean dismissRight) {
        // The count goes up before the slide starts, so rows already collapsing wait for this one
        // before anything is reported.
        ++mDismissAnimationRefCount;
        view.animate()
                .translationX(dismissRight ? view.getWidth() : -view.getWidth())
                .alpha(0)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        performDismiss(view, position);
                    }
                });
    }

    /**
     * A dismissed row's list position and view, kept until the last running collapse ends; sorting
     * orders them highest position first.
     */
    class PendingDismissData implements Comparable<PendingDismissData> {
        public int position;
        public View view;

        public PendingDismissData(int position, View view) {
            this.position = position;
            this.view = view;
        }

        @Override
        public int compareTo(PendingDismissData other) {
            // Sort by descending position
            return other.position - position;
        }
    }

    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        // The height before the collapse, written back into the rows once they have been reported.
        final int originalHeight = dismissView.getHeight();

        // The height animates from its full value down to 1 px over the same short animation time
        // as the slide.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --mDismissAnimationRefCount;
                // Example: two rows dismissed together raise the count to 2; the first collapse to
                // end leaves 1 and reports nothing, the second reports both positions.
                if (mDismissAnimationRefCount == 0) {
                    // No active animations: report every pending row, highest position first.
                    Collections.sort(mPendingDismisses);

                    int[] dismissPositions = new int[mPendingDismisses.size()];
                    for (int i = mPendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = mPendingDismisses.get(i).position;
                    }
                    // The callback runs while the rows are still collapsed, before their look is
                    // restored below.
                    mCallback.onDismiss(mListView, dismissPositions);

                    // The rows are reused by the list, so they get their look back.
                    for (PendingDismissData pendingDismiss : mPendingDismisses) {
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();
                        lp.height = originalHeight;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    mPendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated height into the row's layout params, so the list
                // lays the row out shorter.
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        // Queued as the collapse starts, so the row is already pending when any collapse's end
        // brings the count to zero.
        mPendingDismisses.add(new PendingDismissData(dismissPosition, dismissView));
        animator.start();
    }
}
