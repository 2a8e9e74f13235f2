/*
 * Lets the user draw a signature and keeps the drawn bitmap as the element's value when the accept
 * button starts the EditorBase save path. The clear button wipes the drawing surface, and cancel
 * closes without saving.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.widget.SignatureView;

public class SignatureEditor extends EditorBase {
    private SignatureView _signatureView;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_signature;
   	}

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        _signatureView = (SignatureView)findViewById(R.id.signature_surface);
        // The drawing view is given the activity's idle timeout timer.
        _signatureView.setIdleTimeoutTimer(mIdleTimeoutTimer);

        ((Button)findViewById(R.id.clear_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _signatureView.clear();
            }
        });

        ((Button)findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((Button)findViewById(R.id.accept_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick(v);
            }
        });
    }

    @Override
    protected void saveToDataObject() {
        // Replaces the value with the signature view's current bitmap.
        _dataObject = _signatureView.getBitmap();
    }
}
