/*
 * Shows one labelled progress bar per file path from the arguments and asks the host
 * S3DownloadListener to start each download while the dialog is built. The host reports back
 * through setProgress, possibly from other threads: completions are counted under a lock and all
 * view changes are posted to the UI thread. When the number of reports of 100 reaches the file
 * count, OK becomes enabled and Cancel disabled. Cancel pressed before that tells the host to
 * stop. Views are found again by tags made from the file path.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.interfaces.S3DownloadListener;

import java.util.ArrayList;

public class ProgressDialogFragment extends DialogFragment {

    private S3DownloadListener mListener;
    private AlertDialog mDialog;
    /**
     * Count of setProgress calls with progress 100, guarded by this; compared with mFilesCount to
     * detect completion.
     */
    private int mFinishedCount;
    /**
     * Number of paths in the arguments, fixed in onCreateDialog.
     */
    private int mFilesCount;
    /**
     * Kept so setProgress can look up per-file views by tag after the dialog is created.
     */
    private View mView;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        mListener = (S3DownloadListener)context;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (S3DownloadListener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // filename_key must be present; findViewWithTag returns the first match, so each path
        // should appear only once.
        ArrayList<String> filenames = getArguments().getStringArrayList("filename_key");
        mFilesCount = filenames.size();
        mView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_progress,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(mView);
        builder.setTitle(R.string.downloading);

        ZCCompanyInfo mCompanyInfo = ZCCompanyInfo.getSharedCompanyInfo();
        LinearLayout root_ll = (LinearLayout)mView.findViewById(R.id.root_ll);
        ColorStateList baseBackground = ColorStateList.valueOf(mCompanyInfo.getBaseColorInt());

        // Iterate over the arguments
        for(String filename : filenames) {
            TextView textview = new TextView(getContext());
            // Shows only the last path segment; for example, "docs/forms/a.pdf" becomes "a.pdf".
            textview.setText(filename.split("/")[filename.split("/").length - 1]);
            textview.setTag(filename + "textview");

            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setTag(filename + "progressbar");
            // Progress values are treated as percentages from 0 to 100.
            bar.setMax(100);

            root_ll.addView(textview);
            root_ll.addView(bar);

            //start download
            mListener.startDownload(filename);
        }


        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mListener.onDownloadCanceled();
                dismiss();
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        mDialog = (AlertDialog)getDialog();
        Button positiveButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK is enabled only while Cancel is disabled. On first start both are enabled, so OK
        // starts disabled. Once completion has disabled Cancel, a later restart keeps OK enabled.
        positiveButton.setEnabled(!mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
    }

    public void setProgress(final int progress, final String filename, final String errorMessage) {
        final TextView textView = (TextView)mView.findViewWithTag(filename + "textview");
        final ProgressBar progressBar = (ProgressBar)mView.findViewWithTag(filename + "progressbar");

        final boolean allFinished;
        // The lock makes the increment and comparison atomic when several downloads report at
        // once.
        synchronized (this) {
            // Only a value of 100 counts. An error call with a lower value leaves the count below
            // the total; for example, three files with one failure reported at 40 stay at 2 of 3.
            if (progress == 100) {
                mFinishedCount++;
            }
            allFinished = mFinishedCount == mFilesCount;
        }

        if (allFinished) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the button swap if the dialog is no longer showing.
                    if (getDialog().isShowing()) {
                        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                    }
                }
            });
        }

        // if error message is null, show progress, otherwise  make the progress bar red and make it always show at 100%
        if (errorMessage == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Prefixes the error label to the existing file name text.
                    textView.setText(getResources().getString(R.string.error_downloading) + textView.getText());
                    ColorStateList red = ColorStateList.valueOf(Color.RED);
                    // Tint lists need API 21; on older versions the bar only jumps to 100 without
                    // turning red.
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        progressBar.setProgressTintList(red);
                    }
                    progressBar.setProgress(100);

                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
