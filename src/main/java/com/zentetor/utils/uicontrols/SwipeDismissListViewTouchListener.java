package com.zentetor.utils.uicontrols;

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
 * Touch listener for a ListView that lets the user remove a row by sliding it sideways off the
 * list. The row follows the finger; once released past half of its width, or flung sideways, it
 * slides out, its height shrinks to nothing and the callbacks are told which positions went.
 * Touches that do not turn into a sideways slide are left to the list, so clicks, long clicks and
 * the list's choice mode keep working.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Callbacks of the list that owns the rows.
     */
    public interface DismissCallbacks {
        /**
         * Asked when a touch starts on a row: false keeps the row in place.
         */
        boolean canDismiss(int position);

        /**
         * The rows at these positions were slid away; the positions come from highest to lowest, so
         * removing them in order keeps the lower ones valid.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks dismissCallbacks;

    private final int touchSlop;
    private final int minimumFlingVelocity;
    private final int maximumFlingVelocity;
    private final long animationDuration;

    // Set while the list scrolls, so a scroll is never taken for a slide.
    private boolean paused = false;

    // The touch in progress.
    private View touchedRow = null;
    private int touchedPosition = ListView.INVALID_POSITION;
    private float downX;
    private float downY;
    private boolean sliding = false;
    private VelocityTracker velocityTracker = null;

    // Rows slid out whose height is still shrinking; the callbacks hear of them all at once, when
    // the last one is gone, so the list changes only once.
    private final List<Integer> dismissedPositions = new ArrayList<>();
    private final List<View> dismissedRows = new ArrayList<>();
    private final List<Integer> dismissedRowsHeights = new ArrayList<>();
    private int shrinkingRows = 0;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks dismissCallbacks) {
        this.listView = listView;
        this.dismissCallbacks = dismissCallbacks;

        ViewConfiguration viewConfiguration = ViewConfiguration.get(listView.getContext());
        touchSlop = viewConfiguration.getScaledTouchSlop();
        // The platform minimum times 16, so a release short of half the width dismisses only on a
        // fast sideways flick.
        minimumFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity() * 16;
        maximumFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
        animationDuration = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Scroll listener to set on the same list: slides are ignored while the list is being
     * scrolled by the finger.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a finger-driven scroll pauses; a flinging or idle list accepts slides
                // again.
                paused = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean consumed = false;

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                consumed = moveTouch(motionEvent);
                break;
            case MotionEvent.ACTION_UP:
                consumed = endTouch(motionEvent);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel during a slide puts the row back; a touch that never slid has not moved
                // the row.
                if (touchedRow != null && sliding) {
                    touchedRow.animate().translationX(0).alpha(1).setDuration(animationDuration).setListener(null);
                }
                clearTouch();
                break;
            default:
                break;
        }

        return consumed;
    }

    private void startTouch(MotionEvent motionEvent) {
        // Drops the state of an earlier touch that got no up or cancel, and recycles its tracker.
        clearTouch();

        if (paused) {
            return;
        }

        // The row under the finger, among the rows the list shows now.
        Rect rowRect = new Rect();
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            row.getHitRect(rowRect);
            if (rowRect.contains(x, y)) {
                int position = listView.getPositionForView(row);
                // Rows still sliding out or shrinking cannot be touched again. A refused row still
                // stops the search, so no other row is taken.
                if (position != ListView.INVALID_POSITION && !dismissedRows.contains(row) && dismissCallbacks.canDismiss(position)) {
                    touchedRow = row;
                    touchedPosition = position;
                }
                break;
            }
        }

        if (touchedRow != null) {
            downX = motionEvent.getRawX();
            downY = motionEvent.getRawY();
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(motionEvent);
        }
    }

    private boolean moveTouch(MotionEvent motionEvent) {
        if (touchedRow == null || paused) {
            return false;
        }

        velocityTracker.addMovement(motionEvent);
        float deltaX = motionEvent.getRawX() - downX;
        float deltaY = motionEvent.getRawY() - downY;

        // The finger must go sideways past the slop at less than half that slope: deltaX 30 with
        // deltaY 14 starts a slide, deltaY 15 does not. Once sliding, vertical movement no longer
        // matters.
        if (!sliding && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
            sliding = true;
            // From here on the touch belongs to the slide: the list must neither scroll nor go on
            // with the press or long press it may have started.
            listView.requestDisallowInterceptTouchEvent(true);
            // The cancel is sent as a copy, so the event being dispatched keeps its own action;
            // the copy is recycled at once.
            MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
            listView.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }

        if (sliding) {
            touchedRow.setTranslationX(deltaX);
            // Fades evenly over one row width: on a 400 px row, 100 px gives alpha 0.75 and 400 px
            // or more gives 0. The floor of 1 avoids dividing by zero before layout.
            touchedRow.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / Math.max(1, touchedRow.getWidth())));
        }

        // Moves are consumed only during a slide; otherwise the list scrolls and presses as usual.
        return sliding;
    }

    private boolean endTouch(MotionEvent motionEvent) {
        boolean wasSliding = sliding;

        if (touchedRow != null && sliding) {
            velocityTracker.addMovement(motionEvent);
            velocityTracker.computeCurrentVelocity(1000);
            float velocityX = velocityTracker.getXVelocity();
            float velocityY = velocityTracker.getYVelocity();
            float deltaX = motionEvent.getRawX() - downX;
            int rowWidth = Math.max(1, touchedRow.getWidth());

            // A fling must be within the platform's speed range, more sideways than vertical, and
            // in the direction the row was dragged, so flicking back toward the start does not
            // dismiss.
            boolean flung = Math.abs(velocityX) >= minimumFlingVelocity && Math.abs(velocityX) <= maximumFlingVelocity
                    && Math.abs(velocityY) < Math.abs(velocityX) && (velocityX > 0) == (deltaX > 0);

            // Integer half: a 401 px row needs more than 200 px.
            if (Math.abs(deltaX) > rowWidth / 2 || flung) {
                final View row = touchedRow;
                final int position = touchedPosition;
                // Counted at release, not when shrinking starts, so the report also waits for rows
                // still sliding out.
                shrinkingRows++;
                dismissedRows.add(row);
                // The layout height is kept so the row's own setting comes back when it is reused.
                dismissedRowsHeights.add(row.getLayoutParams().height);
                row.animate().translationX(deltaX > 0 ? rowWidth : -rowWidth).alpha(0).setDuration(animationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                row.animate().setListener(null);
                                shrinkRow(row, position);
                            }
                        });
            } else {
                touchedRow.animate().translationX(0).alpha(1).setDuration(animationDuration).setListener(null);
            }
        }

        clearTouch();
        // An up that ended a slide is consumed, so the list does not also take it as a click.
        return wasSliding;
    }

    private void shrinkRow(final View row, int position) {
        final ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
        dismissedPositions.add(position);

        ValueAnimator heightAnimator = ValueAnimator.ofInt(row.getHeight(), 1).setDuration(animationDuration);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                row.setLayoutParams(layoutParams);
            }
        });
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                shrinkingRows--;
                // Only the last row to finish triggers the report, and every position collected
                // until then goes in it.
                if (shrinkingRows == 0) {
                    reportDismissedRows();
                }
            }
        });
        heightAnimator.start();
    }

    private void reportDismissedRows() {
        // Highest first: positions 2, 5, 3 are reported as 5, 3, 2.
        Collections.sort(dismissedPositions, Collections.<Integer>reverseOrder());
        int[] reverseSortedPositions = new int[dismissedPositions.size()];
        for (int i = 0; i < reverseSortedPositions.length; i++) {
            reverseSortedPositions[i] = dismissedPositions.get(i);
        }

        dismissCallbacks.onDismiss(listView, reverseSortedPositions);

        // The row views are reused by the list for other rows: they get back their place and look.
        for (int i = 0; i < dismissedRows.size(); i++) {
            View row = dismissedRows.get(i);
            row.setTranslationX(0);
            row.setAlpha(1);
            ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
            layoutParams.height = dismissedRowsHeights.get(i);
            row.setLayoutParams(layoutParams);
        }

        // Emptied only after onDismiss and the reset, so the next batch starts empty.
        dismissedPositions.clear();
        dismissedRows.clear();
        dismissedRowsHeights.clear();
    }

    private void clearTouch() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        touchedRow = null;
        touchedPosition = ListView.INVALID_POSITION;
        sliding = false;
    }
}
