/*
 * Base editor that, when its intent carries a non-empty "mask" extra, creates a mask watcher once
 * the layout is inflated and registers itself as its listener. Validation then requires the masked
 * text to be complete, and otherwise shows the subclass's message as a toast.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.view.View;
import android.view.ViewStub;

import com.dalledor.apps.iform.core.util.Util;

public abstract class MaskedEditor extends EditorBase implements MaskFormattingTextWatcherListener
{
    protected MaskFormattingTextWatcher _maskFormattingTextWatcher = null;

    protected abstract String getValidationErrorMessage();

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated)
    {
        // set up mask
        String mask = getIntent().getStringExtra("mask");

        if(mask != null && mask.length() > 0)
        {
            _maskFormattingTextWatcher = new MaskFormattingTextWatcher(mask);
            _maskFormattingTextWatcher.setMaskFormattingTextWatcherListener(this);
        }
    }

    @Override
    protected boolean validate()
    {
        boolean valid = true;

        // Without a mask every value passes.
        if(_maskFormattingTextWatcher != null && !_maskFormattingTextWatcher.isValidString())
            valid = false;

        if(!valid)
            Util.displayToast(this, getValidationErrorMessage());

        return valid;
    }
}
