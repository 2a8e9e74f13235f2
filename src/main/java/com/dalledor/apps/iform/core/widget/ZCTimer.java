/*
 * Holds the saved state of one form element's timer: a running flag, a start-on-open flag, a start
 * timestamp and the elapsed time in nanoseconds. getJsonString writes this state as a JSON object
 * keyed by the element id as text, with elapsed time given in seconds, and the JSONObject
 * constructor reads that same shape back. A start time of -1 marks that none is recorded, and
 * resetTimer and stopTimer both set it back to -1.
 */
package com.dalledor.apps.iform.core.widget;

import android.util.Log;

import com.dalledor.apps.iform.core.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ZCTimer {

    private final static String TAG = "ZCTimer";

    private boolean mIsActive;
    /**
     * Elapsed time is kept in nanoseconds; getTimeInSeconds and setTimeInSeconds convert to and
     * from seconds with the factor 1000000000.
     */
    private long mElapsedTimeNanos;
    /**
     * -1 means no start time is set; both constructors begin with -1.
     */
    private long mStartTime;
    private boolean mStartTimerOnOpen;
    /**
     * Starts at -1 and changes only through setListViewPosition; getJsonString does not include
     * it.
     */
    private int mListViewPosition = -1;
    private long mElementId;

    public ZCTimer(long elementId)
    {
        mStartTime = -1;
        mElementId = elementId;
    }

    /**
     * Reads the object stored under the element id; if any key is missing the exception is only
     * logged and the remaining fields keep their defaults, with the start time left at -1 unless
     * it was read.
     */
    public ZCTimer(long elementId, JSONObject jsonObject) {
        mElementId = elementId;
        mStartTime = -1;
        try {
            JSONObject obj = jsonObject.getJSONObject(String.valueOf(elementId));
            mIsActive = obj.getBoolean("isActive");
            mStartTimerOnOpen = obj.getBoolean("startOnOpen");
            mStartTime = obj.getLong("startTime");
            // The double from JSON goes through setTimeInSeconds, so 1.5 becomes 1500000000
            // nanoseconds.
            setTimeInSeconds(obj.getDouble("timeInSeconds"));
        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * indicates whether some other object is "equal to" this one.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match, so an instance of a subclass is never equal to a plain ZCTimer.
        if (ZCTimer.class != obj.getClass())
            return false;
        ZCTimer other = (ZCTimer)obj;

        // List view position is not compared, so timers at different rows with equal state are
        // equal; hashCode uses the same fields.
        return mStartTime == other.mStartTime
                && mElapsedTimeNanos == other.mElapsedTimeNanos
                && mStartTimerOnOpen == other.mStartTimerOnOpen
                && mElementId == other.mElementId
                && mIsActive == other.mIsActive;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XOR of its high and low 32 bits, then the fields are
        // mixed with the multiplier 31.
        int result = (int)(mStartTime ^ (mStartTime >>> 32));
        result = 31 * result + (int)(mElapsedTimeNanos ^ (mElapsedTimeNanos >>> 32));
        result = 31 * result + (mStartTimerOnOpen ? 1 : 0);
        result = 31 * result + (int)(mElementId ^ (mElementId >>> 32));
        result = 31 * result + (mIsActive ? 1 : 0);
        return result;
    }

    public long getElapsedTimeNanos() {
        return mElapsedTimeNanos;
    }

    public long getElementId() {
        return mElementId;
    }

    /**
     * Builds text of the form {"<elementId>": {timeInSeconds, isActive, startOnOpen, startTime}},
     * which the JSONObject constructor reads back; returns null if any put throws.
     */
    public String getJsonString()
    {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonTimer = new JSONObject();

        try {
            jsonTimer.put("timeInSeconds", getTimeInSeconds());
            jsonTimer.put("isActive", isActive());
            jsonTimer.put("startOnOpen", getStartTimerOnOpen());
            jsonTimer.put("startTime", getStartTime());

            jsonObject.put(String.valueOf(mElementId), jsonTimer);
        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
            return null;
        }

        return jsonObject.toString();
    }

    public int getListViewPosition() {
        return mListViewPosition;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public boolean getStartTimerOnOpen() {
        return mStartTimerOnOpen;
    }

    public double getTimeInSeconds()
    {
        // The cast to double comes before the division so the fraction is kept: 2500000000 ns
        // gives 2.5, where long division would give 2.
        return (double)mElapsedTimeNanos / 1000000000;
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Clears only the start and elapsed time; the active and start-on-open flags keep their
     * values.
     */
    public void resetTimer()
    {
        mStartTime = -1;
        mElapsedTimeNanos = 0;
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }

    public void setElapsedTimeNanos(long elapsedTimeNanos) {
        mElapsedTimeNanos = elapsedTimeNanos;
    }

    public void setListViewPosition(int listViewPosition) {
        mListViewPosition = listViewPosition;
    }

    /**
     * The Long argument is unboxed, so it must not be null.
     */
    public void setStartTime(Long startTime) {
        mStartTime = startTime;
    }

    public void setStartTimerOnOpen(boolean startTimerOnOpen) {
        mStartTimerOnOpen = startTimerOnOpen;
    }

    public void setTimeInSeconds(Double timeInSeconds)
    {
        // Multiplies by 1000000000 and truncates toward zero, so 0.25 s becomes 250000000 ns; the
        // Double is unboxed, so null is not accepted.
        mElapsedTimeNanos = (Double.valueOf((timeInSeconds * 1000000000)).longValue());
    }

    /**
     * Unlike resetTimer, this keeps the elapsed time and also clears both flags.
     */
    public void stopTimer()
    {
        mStartTime = -1;
        mIsActive = false;
        mStartTimerOnOpen = false;
    }

    @Override
    public String toString()
    {
        return mElementId + " at position " + mListViewPosition + " is Active " + mIsActive +
                " should start on open " + mStartTimerOnOpen + " an has elapsed time " +
                Util.formatNanoseconds(mElapsedTimeNanos);
    }
}
