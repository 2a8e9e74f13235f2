/*
 * Row that binds a ZCTimer data object and starts or stops it on tap. Start and stop both go
 * through the controller: a start registers the timer in the controller's timers map, saves it and
 * starts the timer thread. stop, reached from a tap or from finish, stops the timer and the thread
 * running for it, saves the timer and shows the final elapsed time.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.Util;

/**
 * Timer element row (type 47). Tapping the row starts or stops its ZCTimer through the
 * activity's TimerCallbacks; the timer thread writes the running time into element_details.
 */
public class TimerListViewItem extends ZCListViewItem implements View.OnClickListener {

    private TextView mTimeView;
    private ZCTimer mTimer;

    public TimerListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTimeView = (TextView) findViewById(R.id.element_details);
        setOnClickListener(this);
    }

    @Override
    public void setElementAndDataObject(ZCElement element, Object dataObject) {
        super.setElementAndDataObject(element, dataObject);
        // Any other data object leaves mTimer null; the row then shows 0 and ignores taps.
        mTimer = dataObject instanceof ZCTimer ? (ZCTimer) dataObject : null;
        mTimeView.setText(Util.formatNanoseconds(mTimer != null ? mTimer.getElapsedTimeNanos() : 0));
    }

    @Override
    public void onClick(View view) {
        // Taps do nothing without a timer, on a read-only row, or before setController has been
        // called.
        if (mTimer == null || isReadOnly() || mController == null) {
            return;
        }
        if (mTimer.isActive()) {
            stop();
        } else {
            // The flags are set before the timer is registered and saved, so the stored copy is
            // already active when the thread starts.
            mTimer.setStartTimerOnOpen(true);
            mTimer.setActive(true);
            mController.getTimers().put(mTimer.getElementId(), mTimer);
            mController.saveObject(mTimer, mTimer.getElementId());
            mController.getTimerCallbacks().startTimerThread();
        }
    }

    /**
     * Stops a running timer when the record is submitted, keeping its elapsed time.
     */
    public void finish() {
        // Only an active timer is stopped, so finishing a stopped timer, or finishing twice, does
        // not save again.
        if (mTimer != null && mTimer.isActive() && mController != null) {
            stop();
        }
    }

    private void stop() {
        mTimer.stopTimer();
        mController.getTimerCallbacks().stopTimerThread(mTimer);
        mController.saveObject(mTimer, mTimer.getElementId());
        mTimeView.setText(Util.formatNanoseconds(mTimer.getElapsedTimeNanos()));
    }
}
