/*
 * Offers a two-button dialog for choosing an image source and forwards the tap to the host
 * activity, which must implement ImageChoiceHandler. Each button calls the matching handler method
 * and then dismisses the dialog.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;

public class ImageChooserDialogFragment extends DialogFragment {

    /**
     * Callbacks the host implements; each button tap calls one of them before the dialog closes.
     */
    public interface ImageChoiceHandler {
        void onSelectCamera();
        void onSelectGallery();
    }

    /**
     * Set only in onAttach(Activity); the button listeners use it without a null check.
     */
    private ImageChoiceHandler mHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mHandler = (ImageChoiceHandler)activity;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_choose_image, null);
        Button mTakePictureBtn = (Button) view.findViewById(R.id.take_picture);
        Button mPickImageBtn = (Button) view.findViewById(R.id.pick_image);

        // The handler is invoked before dismiss, so the host acts while the fragment is still
        // attached.
        mTakePictureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.onSelectCamera();
                dismiss();
            }
        });

        mPickImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.onSelectGallery();
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.image_source_title);
        builder.setView(view);

        Dialog dialog = builder.create();
        dialog.show();

        return dialog;
    }
}
