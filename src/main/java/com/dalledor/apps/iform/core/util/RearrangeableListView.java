/*
 * ListView that turns a long press into a grab and then drives reordering from its own touch
 * handling. mGrabbedPosition is the shared state: the long-click listener sets it, and while it is
 * set onTouchEvent consumes every event, asks the listener for a move each time the finger reaches
 * another row, and clears it on up or cancel. Nothing is grabbed until setRearrangeEnabled(true)
 * has been called.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging: a long press grabs a row, moving over
 * another row asks the listener to move it there, and lifting the finger drops it.
 */
public class RearrangeableListView extends ListView {

    public interface RearrangeListener {
        void onGrab(int index);

        boolean onRearrangeRequested(int fromIndex, int toIndex);

        void onDrop();
    }

    private RearrangeListener mRearrangeListener;
    private boolean mRearrangeEnabled;
    private int mGrabbedPosition = INVALID_POSITION;

    public RearrangeableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                // Returning false reports the long press as unhandled and leaves mGrabbedPosition
                // unset, so no drag starts.
                if (!mRearrangeEnabled) {
                    return false;
                }
                mGrabbedPosition = position;
                if (mRearrangeListener != null) {
                    mRearrangeListener.onGrab(position);
                }
                return true;
            }
        });
    }

    public void setRearrangeEnabled(boolean enabled) {
        mRearrangeEnabled = enabled;
    }

    public void setRearrangeListener(RearrangeListener listener) {
        mRearrangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGrabbedPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Finds the row under the finger; a point between rows or outside the list gives
                // INVALID_POSITION, and then nothing moves.
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                // The grab follows the finger only when the listener accepts the move: if row 2 is
                // grabbed and the finger is over row 4, a true result makes 4 the index used for
                // the next comparison.
                if (position != INVALID_POSITION && position != mGrabbedPosition && mRearrangeListener != null
                        && mRearrangeListener.onRearrangeRequested(mGrabbedPosition, position)) {
                    mGrabbedPosition = position;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mGrabbedPosition = INVALID_POSITION;
                if (mRearrangeListener != null) {
                    mRearrangeListener.onDrop();
                }
                return true;
            // Other actions are consumed as well, so the list neither scrolls nor clicks while a
            // row is grabbed.
            default:
                return true;
        }
    }
}
