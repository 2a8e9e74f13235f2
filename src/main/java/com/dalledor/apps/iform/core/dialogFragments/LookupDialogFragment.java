/*
 * Shows one lookup record's fields as a message with bold keys and lets the host select or
 * deselect the record. The record's JSON object, id, list position and the selection and read-only
 * flags all come from the arguments. Confirming builds a ZCDataRecord from that id, loads it and
 * hands it with the position to the host's LookupDialogCallback. onResume disables the confirm
 * button in read-only mode.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataRecord;

import java.util.Map;

/**
 * A Dialog Fragment to show details of a lookup record
 */

public class LookupDialogFragment extends DialogFragment {

    public interface LookupDialogCallback {
        void onLookupSelection(ZCDataRecord dataRecord, int position);
    }

    /**
     * Host cast on attach; both overloads assign it, and a host without the interface throws
     * ClassCastException.
     */
    private LookupDialogCallback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (LookupDialogCallback)context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle extras = getArguments();
        String objectJSON = extras.getString("extra_object");
        // extra_object must hold a JSON object; getAsJsonObject throws for any other JSON type.
        JsonElement element = new JsonParser().parse(objectJSON);
        JsonObject jsonObject = element.getAsJsonObject();

        final int position = extras.getInt("extra_position");
        boolean isSelected = extras.getBoolean("extra_is_selected");

        // The label reflects the current state: an already selected record offers Deselect,
        // otherwise Select; both go through the same callback.
        String positiveButtonText = getString(R.string.select);
        if (isSelected) {
            positiveButtonText = getString(R.string.deselect);
        }

        SpannableStringBuilder message = new SpannableStringBuilder();
        // Builds one line per field in the object's entry order; for example,
        // {"code":"A1","qty":null} gives "code: A1" and "qty: ", each ending in a newline.
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            SpannableStringBuilder keyElement = new SpannableStringBuilder();
            keyElement.append(entry.getKey());
            // The span covers only the key because it is set before ": " and the value are
            // appended.
            keyElement.setSpan(new StyleSpan(Typeface.BOLD), 0, keyElement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            keyElement.append(": ");
            if (entry.getValue().isJsonNull()) {
                keyElement.append("");
            } else {
                // getAsString works for primitive values; a nested object or array here throws.
                keyElement.append(entry.getValue().getAsString());
            }
            keyElement.append("\n");
            message.append(keyElement);

        }

        final long recordId = extras.getLong("extra_record_id");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.record_details));
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dismisses first, then builds the record from the id and calls load() before the
                // callback receives it.
                dismiss();
                ZCDataRecord dataRecord = new ZCDataRecord(recordId);
                dataRecord.load(); // load the record data
                mCallback.onLookupSelection(dataRecord, position);
            }
        });

        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        AlertDialog dialog = (AlertDialog)getDialog();
        // Checked on every resume, so the button is disabled again after any pause; without the
        // flag the button keeps its default enabled state.
        boolean isReadOnly = getArguments().getBoolean("extra_read_only");
        if (isReadOnly) {
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (LookupDialogCallback)activity;
    }

}
