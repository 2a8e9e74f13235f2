/*
 * Shows a delete-records warning dialog and reports the user's choice to the host, which must
 * implement DeleteRecordClickListener. onCreateDialog reads the page id and a deleting-selected
 * flag from the arguments, builds the layout and changes the explanatory text as the radio choice
 * changes. onResume then takes over the Delete button: it stays disabled until the confirmation
 * checkbox is ticked. Its click maps the chosen radio button, or the deleting-selected mode, to a
 * numeric code passed with the page id to onDeleteRecord. The page id field is written in
 * onCreateDialog and read later by that click handler.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.DeleteRecordClickListener;

/**
 * A Dialog Fragment to show a dialog for deleting data records
 */

public class DeleteRecordsDialogFragment extends DialogFragment {

    /**
     * Page id from the arguments; set in onCreateDialog and passed unchanged with every delete
     * code.
     */
    private long mPageId;
    private DeleteRecordClickListener mClickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement DeleteRecordClickListener throws ClassCastException here.
        mClickListener = (DeleteRecordClickListener)context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // getArguments() must be non-null here; a missing page id reads as 0.
        mPageId = args.getLong("extra_page_id");
        // When true, the radio choices are hidden and the confirmation text shows at once, since
        // there is no type to pick.
        boolean deletingSelected = args.getBoolean("extra_deleting_selected", false);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView =  inflater.inflate(R.layout.delete_records_fragment,null);

        final TextView deletingAllType = (TextView) rootView.findViewById(R.id.tv_deleting_all_type);
        final TextView notRecoverable = (TextView) rootView.findViewById(R.id.tv_not_recoverable);
        final LinearLayout confirmDelete = (LinearLayout) rootView.findViewById(R.id.ll_confirm_delete);
        final RadioGroup choices = (RadioGroup) rootView.findViewById(R.id.rg_delete_choices);

        if (deletingSelected) {
            choices.setVisibility(View.GONE);
            deletingAllType.setText(R.string.deleting_all_selected);
            notRecoverable.setVisibility(View.VISIBLE);
            confirmDelete.setVisibility(View.VISIBLE);
        }

        choices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Read before branching so the fallback branch can compare the reported id with
                // the group's current selection.
                int selectedId = radioGroup.getCheckedRadioButtonId();

                // Each of the three choices sets its own headline and reveals the irreversibility
                // note and the confirmation row.
                if (i == R.id.rb_delete_drafts) {
                    deletingAllType.setText(R.string.deleting_all_drafts);
                    notRecoverable.setVisibility(View.VISIBLE);
                    confirmDelete.setVisibility(View.VISIBLE);
                } else if (i == R.id.rb_delete_uploaded) {
                    deletingAllType.setText(R.string.deleting_all_completed);
                    notRecoverable.setVisibility(View.VISIBLE);
                    confirmDelete.setVisibility(View.VISIBLE);

                } else if (i == R.id.rb_delete_all) {
                    deletingAllType.setText(R.string.deleting_all_records);
                    notRecoverable.setVisibility(View.VISIBLE);
                    confirmDelete.setVisibility(View.VISIBLE);
                } else { // the user pressed the same button again
                    if (i == selectedId) {
                        radioGroup.clearCheck();
                        deletingAllType.setVisibility(View.INVISIBLE);
                        notRecoverable.setVisibility(View.INVISIBLE);
                        confirmDelete.setVisibility(View.INVISIBLE);

                    }
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.warning);
        builder.setView(rootView);
        // No listener here: onResume installs its own click handler on this button, which replaces
        // the builder's default auto-dismiss, so the dialog closes only through the explicit
        // dismiss call.
        builder.setPositiveButton(R.string.delete, null);
        builder.setNegativeButton(R.string.cancel_button, null);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Center the title
        TextView title = (TextView) getDialog().findViewById(R.id.alertTitle);
        if(title!=null) {
            title.setGravity(Gravity.CENTER);
        }

        final AlertDialog dialog = (AlertDialog)getDialog();
        final Button deleteButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Delete starts disabled on every resume and then follows the confirmation checkbox's
        // current state below.
        deleteButton.setEnabled(false);
        final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.rg_delete_choices);

        // The handler is attached only when the radio group is found in the dialog; it reads the
        // group's selection at click time, not at resume.
        if (group != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int selected = group.getCheckedRadioButtonId();
                    // Drafts sends 200, uploaded sends 300 and all sends 500; for example,
                    // choosing the uploaded button calls onDeleteRecord(300, mPageId).
                    if (selected == R.id.rb_delete_drafts) {
                        mClickListener.onDeleteRecord(200, mPageId);
                    } else if (selected == R.id.rb_delete_uploaded) {
                        mClickListener.onDeleteRecord(300, mPageId);
                    } else if (selected == R.id.rb_delete_all) {
                        mClickListener.onDeleteRecord(500, mPageId);
                    } else {
                        // No radio button is checked: only deleting-selected mode sends 400;
                        // otherwise no callback fires, but the dialog still dismisses.
                        Bundle args = getArguments();
                        boolean deletingSelected = args.getBoolean("extra_deleting_selected", false);
                        if (deletingSelected) {
                            mClickListener.onDeleteRecord(400, mPageId);
                        }
                    }
                    dialog.dismiss();
                }
            });
        }

        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.cb_delete_confirm);

        if (checkBox != null) {
            // Syncs with the checkbox's current state so a ticked box survives a pause and resume;
            // the listener then keeps the button enabled exactly while the box is checked.
            deleteButton.setEnabled(checkBox.isChecked());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        deleteButton.setEnabled(true);
                    } else {
                        deleteButton.setEnabled(false);
                    }
                }
            });
        }

    }

    /**
     * Deprecated overload; Fragment's onAttach(Context) also calls it when hosted by an activity,
     * so both casts run and assign the same host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mClickListener = (DeleteRecordClickListener)activity;
    }

}
