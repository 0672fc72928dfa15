package com.zentetor.utils.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects a single-finger move (drag). A move begins once the finger has travelled farther than
 * the touch slop from where it went down, so a tap never begins a move. After onMoveBegin returns
 * true, each further ACTION_MOVE gives onMove, and ACTION_UP or ACTION_CANCEL gives onMoveEnd.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector);

        public boolean onMoveBegin(MoveGestureDetector detector);

        public void onMoveEnd(MoveGestureDetector detector);
    }

    private OnMoveGestureListener onMoveGestureListener = null;
    private float touchSlopSquare = 0f;
    private float downX = 0f;
    private float downY = 0f;
    private boolean waitingForMove = false;   //Down seen, finger not yet past the slop.
    private boolean moveInProgress = false;   //onMoveBegin accepted the move.

    public MoveGestureDetector(Context context, OnMoveGestureListener onMoveGestureListener) {
        this.onMoveGestureListener = onMoveGestureListener;
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Squared once here so each move compares squared distances without a square root. A slop
        // of 8 gives 64, so a move of 6 by 6 (72) passes it.
        this.touchSlopSquare = touchSlop * touchSlop;
    }

    /**
     * Returns true when the event was given to the listener and it handled it.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = false;

        switch (motionEvent.getActionMasked()) {
            // A down is never reported as handled, whatever the listener does.
            case MotionEvent.ACTION_DOWN:
                // A down starts a new gesture; a move left open (no up or cancel seen) is ended first.
                if (moveInProgress) {
                    onMoveGestureListener.onMoveEnd(this);
                }
                moveInProgress = false;
                // Only a down arms the slop check, so moves that come without a down first are
                // ignored.
                waitingForMove = true;
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (moveInProgress) {
                    // The listener's answer is returned as is; false here does not end the move.
                    handled = onMoveGestureListener.onMove(this);
                }
                else if (waitingForMove) {
                    float deltaX = motionEvent.getX() - downX;
                    float deltaY = motionEvent.getY() - downY;
                    if (deltaX * deltaX + deltaY * deltaY > touchSlopSquare) {
                        // Begin is asked once a gesture; a refused move is not asked again before the next down.
                        waitingForMove = false;
                        moveInProgress = onMoveGestureListener.onMoveBegin(this);
                        handled = moveInProgress;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onMoveEnd comes only for a move that onMoveBegin accepted.
                if (moveInProgress) {
                    onMoveGestureListener.onMoveEnd(this);
                    handled = true;
                }
                moveInProgress = false;
                waitingForMove = false;
                break;
        }

        return handled;
    }
}
