/*
 * Warns the user about the image size setting and writes the result to the default shared
 * preferences under "imageSize". Both attach overloads copy the host listener and three arguments:
 * the current size value and the two scroll positions. OK stores "3" and Cancel restores the value
 * captured on attach. Either way, the host's refreshFragment gets the saved index and top
 * positions, an optional idle timer is restarted and the dialog is dismissed. Uses the framework
 * android.app DialogFragment, unlike the androidx fragments beside it.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.ImageSizeAlertListener;
import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;

public class ImageSizeAlertDialogFragment extends DialogFragment {
    private Context mContext;
    private ImageSizeAlertListener mListener;
    /**
     * Value restored on Cancel; if the argument is absent it is null, and putString with null
     * removes the key.
     */
    private String mCurrentImageSizeValue;
    /**
     * Optional; supplied through setIdleTimeoutTimer and may stay null, so both buttons check it
     * before restarting.
     */
    private IdleTimeoutTimer mIdleTimeoutTimer;
    /**
     * Passed back unchanged to refreshFragment by both buttons; defaults to 0 when the argument is
     * missing.
     */
    private int mTopPosition;
    private int mIndexPosition;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        mContext = context;

        mListener = (ImageSizeAlertListener)context;
        // Arguments must be set before the fragment is attached, or this dereference fails.
        mCurrentImageSizeValue = getArguments().getString("current_image_size_value_key");
        mTopPosition = getArguments().getInt("scroll_position_top_key");
        mIndexPosition = getArguments().getInt("scroll_position_index_key");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.notice)
                .setMessage(R.string.image_size_alert)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton){
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // apply() writes to disk asynchronously, but the in-memory preferences
                        // already hold the new value when refreshFragment runs.
                        prefs.edit().putString("imageSize", "3").apply();

                        mListener.refreshFragment(mIndexPosition, mTopPosition);
                        // restart IdleTimeoutTimer
                        if (mIdleTimeoutTimer != null) mIdleTimeoutTimer.startTimer();

                        dismiss();
                    }
                })

                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton){
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        prefs.edit().putString("imageSize", mCurrentImageSizeValue).apply();

                        mListener.refreshFragment(mIndexPosition, mTopPosition);
                        // restart IdleTimeoutTimer
                        if (mIdleTimeoutTimer != null) mIdleTimeoutTimer.startTimer();

                        dismiss();
                    }
                })
                .create();

        return builder.show();
    }

    /**
     * The field is not saved in instance state, so a recreated fragment starts without a timer
     * until this is called again.
     */
    public void setIdleTimeoutTimer(IdleTimeoutTimer idleTimeoutTimer){
        mIdleTimeoutTimer = idleTimeoutTimer;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mListener = (ImageSizeAlertListener)activity;
        mCurrentImageSizeValue = getArguments().getString("current_image_size_value_key");
        mTopPosition = getArguments().getInt("scroll_position_top_key");
        mIndexPosition = getArguments().getInt("scroll_position_index_key");
    }
}
