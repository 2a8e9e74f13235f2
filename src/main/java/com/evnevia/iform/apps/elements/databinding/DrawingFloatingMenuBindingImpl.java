/*
 * Binds a floating drawing menu of seven LinearLayout groups and 24 ImageView buttons to a
 * DrawingViewModel. Setting the model, or a new value in its drawingState LiveData, sets a bit in
 * mDirtyFlags and requests a rebind. executeBindings then takes and clears those bits, reads the
 * current state, shows only the group whose STATE matches and hides the rest. On a full rebind it
 * attaches click listeners to 23 buttons, and every click goes through _internalCallbackOnClick
 * into the model's onClick with the clicked View. The model reference is read at click time, so
 * replacing the model needs no rewiring.
 */
package com.evnevia.iform.apps.elements.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evnevia.iform.apps.elements.BR;
import com.evnevia.iform.apps.elements.drawing.DrawingFragment;
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel;
import com.evnevia.iform.apps.elements.generated.callback.OnClickListener;

public class DrawingFloatingMenuBindingImpl extends DrawingFloatingMenuBinding implements OnClickListener.Listener {

    /**
     * No included layouts, so mapBindings has no nested bindings to build.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Null because no view is found by id alone; every bound view is reached through its layout
     * tag.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // listeners
    @Nullable
    private final View.OnClickListener mCallback15;
    /**
     * Each mCallbackN is created once in the constructor with id N and passes clicks to
     * _internalCallbackOnClick with that id; the order of these fields does not matter, only the
     * id given to each.
     */
    @Nullable
    private final View.OnClickListener mCallback23;
    @Nullable
    private final View.OnClickListener mCallback11;
    @Nullable
    private final View.OnClickListener mCallback19;
    @Nullable
    private final View.OnClickListener mCallback6;
    @Nullable
    private final View.OnClickListener mCallback2;
    @Nullable
    private final View.OnClickListener mCallback16;
    @Nullable
    private final View.OnClickListener mCallback12;
    @Nullable
    private final View.OnClickListener mCallback9;
    @Nullable
    private final View.OnClickListener mCallback5;
    @Nullable
    private final View.OnClickListener mCallback1;
    @Nullable
    private final View.OnClickListener mCallback17;
    @Nullable
    private final View.OnClickListener mCallback13;
    @Nullable
    private final View.OnClickListener mCallback21;
    @Nullable
    private final View.OnClickListener mCallback8;
    @Nullable
    private final View.OnClickListener mCallback4;
    @Nullable
    private final View.OnClickListener mCallback20;
    @Nullable
    private final View.OnClickListener mCallback14;
    @Nullable
    private final View.OnClickListener mCallback10;
    @Nullable
    private final View.OnClickListener mCallback22;
    @Nullable
    private final View.OnClickListener mCallback18;
    @Nullable
    private final View.OnClickListener mCallback7;
    @Nullable
    private final View.OnClickListener mCallback3;

    /**
     * Entry point for a layout with several root views; mapBindings walks them and fills a 31-slot
     * array, one slot per bound view (24 ImageViews plus 7 LinearLayouts).
     */
    public DrawingFloatingMenuBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View[] root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 31, sIncludes, sViewsWithIds));
    }
    private DrawingFloatingMenuBindingImpl(DataBindingComponent bindingComponent, View[] root, Object[] bindings) {
        // The 1 is the number of observed fields, here only the drawingState LiveData at local id
        // 0; root[0] becomes the binding's root view.
        super(bindingComponent, root[0], 1
            , (ImageView) bindings[26]
            , (ImageView) bindings[30]
            , (ImageView) bindings[23]
            , (ImageView) bindings[19]
            , (ImageView) bindings[13]
            , (ImageView) bindings[14]
            , (ImageView) bindings[3]
            , (ImageView) bindings[25]
            , (ImageView) bindings[6]
            , (ImageView) bindings[0]
            , (ImageView) bindings[9]
            , (ImageView) bindings[10]
            , (ImageView) bindings[11]
            , (ImageView) bindings[2]
            , (ImageView) bindings[28]
            , (ImageView) bindings[5]
            , (ImageView) bindings[21]
            , (ImageView) bindings[22]
            , (ImageView) bindings[7]
            , (ImageView) bindings[29]
            , (ImageView) bindings[16]
            , (ImageView) bindings[18]
            , (ImageView) bindings[17]
            , (ImageView) bindings[4]
            , (LinearLayout) bindings[12]
            , (LinearLayout) bindings[24]
            , (LinearLayout) bindings[27]
            , (LinearLayout) bindings[1]
            , (LinearLayout) bindings[8]
            , (LinearLayout) bindings[20]
            , (LinearLayout) bindings[15]
            );
        // Clear the layout tags that mapBindings used to find each view, so they do not stay on
        // the views afterwards.
        this.btnChooseIcon.setTag(null);
        this.btnChoosePhoto.setTag(null);
        this.btnChooseShape.setTag(null);
        this.btnEditText.setTag(null);
        this.btnEraserDraw.setTag(null);
        this.btnEraserLineWeight.setTag(null);
        this.btnEraserTool.setTag(null);
        this.btnIconDraw.setTag(null);
        this.btnIconTool.setTag(null);
        this.btnPaletteTool.setTag(null);
        this.btnPencilDraw.setTag(null);
        this.btnPencilLineWeight.setTag(null);
        this.btnPencilOpacity.setTag(null);
        this.btnPencilTool.setTag(null);
        this.btnPhotoDraw.setTag(null);
        this.btnPhotoTool.setTag(null);
        this.btnShapeDraw.setTag(null);
        this.btnShapeLineWeight.setTag(null);
        this.btnShapeTool.setTag(null);
        this.btnTakePhoto.setTag(null);
        this.btnTextDraw.setTag(null);
        this.btnTextFontSize.setTag(null);
        this.btnTextFontType.setTag(null);
        this.btnTextTool.setTag(null);
        this.llDrawingGroupEraser.setTag(null);
        this.llDrawingGroupIcons.setTag(null);
        this.llDrawingGroupImages.setTag(null);
        this.llDrawingGroupMain.setTag(null);
        this.llDrawingGroupPencil.setTag(null);
        this.llDrawingGroupShapes.setTag(null);
        this.llDrawingGroupText.setTag(null);
        // Tags the root views with this binding so it can be looked up from them later.
        setRootTag(root);
        // listeners
        mCallback15 = new OnClickListener(this, 15);
        // Ids 1 to 23 match the cases in _internalCallbackOnClick; a listener built here with a
        // new id needs a matching case there, or its clicks do nothing.
        mCallback23 = new OnClickListener(this, 23);
        mCallback11 = new OnClickListener(this, 11);
        mCallback19 = new OnClickListener(this, 19);
        mCallback6 = new OnClickListener(this, 6);
        mCallback2 = new OnClickListener(this, 2);
        mCallback16 = new OnClickListener(this, 16);
        mCallback12 = new OnClickListener(this, 12);
        mCallback9 = new OnClickListener(this, 9);
        mCallback5 = new OnClickListener(this, 5);
        mCallback1 = new OnClickListener(this, 1);
        mCallback17 = new OnClickListener(this, 17);
        mCallback13 = new OnClickListener(this, 13);
        mCallback21 = new OnClickListener(this, 21);
        mCallback8 = new OnClickListener(this, 8);
        mCallback4 = new OnClickListener(this, 4);
        mCallback20 = new OnClickListener(this, 20);
        mCallback14 = new OnClickListener(this, 14);
        mCallback10 = new OnClickListener(this, 10);
        mCallback22 = new OnClickListener(this, 22);
        mCallback18 = new OnClickListener(this, 18);
        mCallback7 = new OnClickListener(this, 7);
        mCallback3 = new OnClickListener(this, 3);
        // Must come after the listener fields are set, because the first executeBindings pass it
        // schedules attaches those listeners to the buttons.
        invalidateAll();
    }

    /**
     * Replaces the flags with 0x4 rather than OR-ing it in; that one bit passes both the 0x7
     * visibility test and the 0x4 listener test in executeBindings.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        // Only schedules a pass; the views change when executeBindings runs.
        requestRebind();
    }

    /**
     * True from a change until the next executeBindings zeroes the flags; with no included
     * bindings there is nothing else to ask.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only BR.drawingViewModel is accepted; any other id returns false and changes nothing, and a
     * value of the wrong type fails the cast with ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.drawingViewModel == variableId) {
            setDrawingViewModel((DrawingViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDrawingViewModel(@Nullable DrawingViewModel DrawingViewModel) {
        // Null is allowed: the next pass then observes no LiveData and hides every group, the main
        // one included.
        this.mDrawingViewModel = DrawingViewModel;
        synchronized(this) {
            // 0x2 lies inside the 0x7 mask, so visibility is recomputed, but not in 0x4, so
            // listeners are not attached again.
            mDirtyFlags |= 0x2L;
        }
        // Tells observers of this binding's drawingViewModel property about the change before the
        // rebind runs.
        notifyPropertyChanged(BR.drawingViewModel);
        super.requestRebind();
    }

    /**
     * Called when an observed field changes; localFieldId 0 is the drawingState LiveData
     * registered in executeBindings, and any other id returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // The cast holds because field 0 is only ever registered with the drawingState
                // LiveData.
                return onChangeDrawingViewModelDrawingState((MutableLiveData<DrawingFragment.STATE>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeDrawingViewModelDrawingState(MutableLiveData<DrawingFragment.STATE> DrawingViewModelDrawingState, int fieldId) {
        // A LiveData update arrives with BR._all, so a new state sets 0x1 and returns true, which
        // makes the library schedule a rebind; other field ids are not tracked.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copy and zero the flags under the lock, so a change that lands during binding sets fresh
        // bits and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // A default of 0 equals View.VISIBLE, but every one of these is overwritten inside the 0x7
        // block before the 0x7 block below reads it.
        int drawingViewModelDrawingStateDrawingFragmentSTATENONEViewVISIBLEViewGONE = 0;
        int drawingViewModelDrawingStateDrawingFragmentSTATEICONSViewVISIBLEViewGONE = 0;
        int drawingViewModelDrawingStateDrawingFragmentSTATEPENCILViewVISIBLEViewGONE = 0;
        int drawingViewModelDrawingStateDrawingFragmentSTATEERASERViewVISIBLEViewGONE = 0;
        int drawingViewModelDrawingStateDrawingFragmentSTATETEXTViewVISIBLEViewGONE = 0;
        int drawingViewModelDrawingStateDrawingFragmentSTATEIMAGESViewVISIBLEViewGONE = 0;
        int drawingViewModelDrawingStateDrawingFragmentSTATESHAPESViewVISIBLEViewGONE = 0;
        boolean drawingViewModelDrawingStateDrawingFragmentSTATENONE = false;
        boolean drawingViewModelDrawingStateDrawingFragmentSTATEICONS = false;
        boolean drawingViewModelDrawingStateDrawingFragmentSTATEPENCIL = false;
        boolean drawingViewModelDrawingStateDrawingFragmentSTATEERASER = false;
        boolean drawingViewModelDrawingStateDrawingFragmentSTATETEXT = false;
        boolean drawingViewModelDrawingStateDrawingFragmentSTATEIMAGES = false;
        boolean drawingViewModelDrawingStateDrawingFragmentSTATESHAPES = false;
        // Stays null with no model, which makes updateLiveDataRegistration drop any LiveData
        // observed before.
        LiveData<DrawingFragment.STATE> drawingViewModelDrawingState = null;
        // Read the model once so the whole pass works on one reference even if setDrawingViewModel
        // runs meanwhile.
        DrawingViewModel drawingViewModel = this.mDrawingViewModel;
        DrawingFragment.STATE drawingViewModelDrawingStateGetValue = null;

        // Any of 0x1 (state changed), 0x2 (model set) or 0x4 (full rebind) reruns the state read.
        if ((dirtyFlags & 0x7L) != 0) {

                if (drawingViewModel != null) {
                    // read drawingViewModel.drawingState
                    drawingViewModelDrawingState = drawingViewModel.getDrawingState();
                }
                // Registers drawingState as observed field 0, replacing a LiveData from an earlier
                // model; onFieldChange then hears its updates.
                updateLiveDataRegistration(0, drawingViewModelDrawingState);

                // A model without a state, or a LiveData with no value yet, leaves the value null,
                // so every comparison below is false.
                if (drawingViewModelDrawingState != null) {
                    // read drawingViewModel.drawingState.getValue()
                    drawingViewModelDrawingStateGetValue = drawingViewModelDrawingState.getValue();
                }

                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.NONE
                drawingViewModelDrawingStateDrawingFragmentSTATENONE = (drawingViewModelDrawingStateGetValue) == (DrawingFragment.STATE.NONE);
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.ICONS
                drawingViewModelDrawingStateDrawingFragmentSTATEICONS = (drawingViewModelDrawingStateGetValue) == (DrawingFragment.STATE.ICONS);
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.PENCIL
                drawingViewModelDrawingStateDrawingFragmentSTATEPENCIL = (drawingViewModelDrawingStateGetValue) == (DrawingFragment.STATE.PENCIL);
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.ERASER
                drawingViewModelDrawingStateDrawingFragmentSTATEERASER = (drawingViewModelDrawingStateGetValue) == (DrawingFragment.STATE.ERASER);
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.TEXT
                drawingViewModelDrawingStateDrawingFragmentSTATETEXT = (drawingViewModelDrawingStateGetValue) == (DrawingFragment.STATE.TEXT);
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.IMAGES
                drawingViewModelDrawingStateDrawingFragmentSTATEIMAGES = (drawingViewModelDrawingStateGetValue) == (DrawingFragment.STATE.IMAGES);
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.SHAPES
                drawingViewModelDrawingStateDrawingFragmentSTATESHAPES = (drawingViewModelDrawingStateGetValue) == (DrawingFragment.STATE.SHAPES);
            // Each comparison records its outcome as a pair of bits in the local copy only: NONE
            // sets 0x400 or 0x200, ICONS 0x100 or 0x80, PENCIL 0x1000 or 0x800, ERASER 0x40 or
            // 0x20, TEXT 0x10 or 0x8, IMAGES 0x10000 or 0x8000, SHAPES 0x4000 or 0x2000.
            if((dirtyFlags & 0x7L) != 0) {
                if(drawingViewModelDrawingStateDrawingFragmentSTATENONE) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(drawingViewModelDrawingStateDrawingFragmentSTATEICONS) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(drawingViewModelDrawingStateDrawingFragmentSTATEPENCIL) {
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x800L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(drawingViewModelDrawingStateDrawingFragmentSTATEERASER) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(drawingViewModelDrawingStateDrawingFragmentSTATETEXT) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(drawingViewModelDrawingStateDrawingFragmentSTATEIMAGES) {
                        dirtyFlags |= 0x10000L;
                }
                else {
                        dirtyFlags |= 0x8000L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(drawingViewModelDrawingStateDrawingFragmentSTATESHAPES) {
                        dirtyFlags |= 0x4000L;
                }
                else {
                        dirtyFlags |= 0x2000L;
                }
            }

                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.NONE ? View.VISIBLE : View.GONE
                drawingViewModelDrawingStateDrawingFragmentSTATENONEViewVISIBLEViewGONE = ((drawingViewModelDrawingStateDrawingFragmentSTATENONE) ? (View.VISIBLE) : (View.GONE));
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.ICONS ? View.VISIBLE : View.GONE
                drawingViewModelDrawingStateDrawingFragmentSTATEICONSViewVISIBLEViewGONE = ((drawingViewModelDrawingStateDrawingFragmentSTATEICONS) ? (View.VISIBLE) : (View.GONE));
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.PENCIL ? View.VISIBLE : View.GONE
                drawingViewModelDrawingStateDrawingFragmentSTATEPENCILViewVISIBLEViewGONE = ((drawingViewModelDrawingStateDrawingFragmentSTATEPENCIL) ? (View.VISIBLE) : (View.GONE));
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.ERASER ? View.VISIBLE : View.GONE
                drawingViewModelDrawingStateDrawingFragmentSTATEERASERViewVISIBLEViewGONE = ((drawingViewModelDrawingStateDrawingFragmentSTATEERASER) ? (View.VISIBLE) : (View.GONE));
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.TEXT ? View.VISIBLE : View.GONE
                drawingViewModelDrawingStateDrawingFragmentSTATETEXTViewVISIBLEViewGONE = ((drawingViewModelDrawingStateDrawingFragmentSTATETEXT) ? (View.VISIBLE) : (View.GONE));
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.IMAGES ? View.VISIBLE : View.GONE
                drawingViewModelDrawingStateDrawingFragmentSTATEIMAGESViewVISIBLEViewGONE = ((drawingViewModelDrawingStateDrawingFragmentSTATEIMAGES) ? (View.VISIBLE) : (View.GONE));
                // read drawingViewModel.drawingState.getValue() == DrawingFragment.STATE.SHAPES ? View.VISIBLE : View.GONE
                drawingViewModelDrawingStateDrawingFragmentSTATESHAPESViewVISIBLEViewGONE = ((drawingViewModelDrawingStateDrawingFragmentSTATESHAPES) ? (View.VISIBLE) : (View.GONE));
        }
        // Listeners go on only with 0x4, which comes from invalidateAll, the constructor's call
        // included; they need no refresh when the model changes, because each click reads
        // mDrawingViewModel anew.
        if ((dirtyFlags & 0x4L) != 0) {

            // Button to id pairs, for example btnPencilTool uses 1, btnEraserTool 2 and
            // btnTextTool 3; btnPaletteTool is given no listener here.
            this.btnChooseIcon.setOnClickListener(mCallback20);
            this.btnChoosePhoto.setOnClickListener(mCallback23);
            this.btnChooseShape.setOnClickListener(mCallback18);
            this.btnEditText.setOnClickListener(mCallback15);
            this.btnEraserDraw.setOnClickListener(mCallback10);
            this.btnEraserLineWeight.setOnClickListener(mCallback11);
            this.btnEraserTool.setOnClickListener(mCallback2);
            this.btnIconDraw.setOnClickListener(mCallback19);
            this.btnIconTool.setOnClickListener(mCallback5);
            this.btnPencilDraw.setOnClickListener(mCallback7);
            this.btnPencilLineWeight.setOnClickListener(mCallback8);
            this.btnPencilOpacity.setOnClickListener(mCallback9);
            this.btnPencilTool.setOnClickListener(mCallback1);
            this.btnPhotoDraw.setOnClickListener(mCallback21);
            this.btnPhotoTool.setOnClickListener(mCallback4);
            this.btnShapeDraw.setOnClickListener(mCallback16);
            this.btnShapeLineWeight.setOnClickListener(mCallback17);
            this.btnShapeTool.setOnClickListener(mCallback6);
            this.btnTakePhoto.setOnClickListener(mCallback22);
            this.btnTextDraw.setOnClickListener(mCallback12);
            this.btnTextFontSize.setOnClickListener(mCallback14);
            this.btnTextFontType.setOnClickListener(mCallback13);
            this.btnTextTool.setOnClickListener(mCallback3);
        }
        // Worked case: state PENCIL gives VISIBLE only for llDrawingGroupPencil and GONE for the
        // other six; state NONE shows only llDrawingGroupMain; a null state hides all seven.
        if ((dirtyFlags & 0x7L) != 0) {

            this.llDrawingGroupEraser.setVisibility(drawingViewModelDrawingStateDrawingFragmentSTATEERASERViewVISIBLEViewGONE);
            this.llDrawingGroupIcons.setVisibility(drawingViewModelDrawingStateDrawingFragmentSTATEICONSViewVISIBLEViewGONE);
            this.llDrawingGroupImages.setVisibility(drawingViewModelDrawingStateDrawingFragmentSTATEIMAGESViewVISIBLEViewGONE);
            // The main group follows STATE.NONE, not a null state, so a missing model or value
            // hides it too.
            this.llDrawingGroupMain.setVisibility(drawingViewModelDrawingStateDrawingFragmentSTATENONEViewVISIBLEViewGONE);
            this.llDrawingGroupPencil.setVisibility(drawingViewModelDrawingStateDrawingFragmentSTATEPENCILViewVISIBLEViewGONE);
            this.llDrawingGroupShapes.setVisibility(drawingViewModelDrawingStateDrawingFragmentSTATESHAPESViewVISIBLEViewGONE);
            this.llDrawingGroupText.setVisibility(drawingViewModelDrawingStateDrawingFragmentSTATETEXTViewVISIBLEViewGONE);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        DrawingViewModel drawingViewModel = mDrawingViewModel;
        // drawingViewModel != null
        boolean drawingViewModelJavaLangObjectNull = false;

        // Every listed id takes the same path: with a model bound, its onClick gets the clicked
        // View, which is how the model tells the buttons apart; with no model, or an unlisted id,
        // the click does nothing.
        switch(sourceId) {
            // Id 15, from btnEditText.
            case 15: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 23, from btnChoosePhoto.
            case 23: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 11, from btnEraserLineWeight.
            case 11: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 19, from btnIconDraw.
            case 19: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 6, from btnShapeTool.
            case 6: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 2, from btnEraserTool.
            case 2: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 16, from btnShapeDraw.
            case 16: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 12, from btnTextDraw.
            case 12: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 9, from btnPencilOpacity.
            case 9: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 5, from btnIconTool.
            case 5: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 1, from btnPencilTool.
            case 1: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 17, from btnShapeLineWeight.
            case 17: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 13, from btnTextFontType.
            case 13: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 21, from btnPhotoDraw.
            case 21: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 8, from btnPencilLineWeight.
            case 8: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 4, from btnPhotoTool.
            case 4: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 20, from btnChooseIcon.
            case 20: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 14, from btnTextFontSize.
            case 14: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 10, from btnEraserDraw.
            case 10: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 22, from btnTakePhoto.
            case 22: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 18, from btnChooseShape.
            case 18: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 7, from btnPencilDraw.
            case 7: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 3, from btnTextTool.
            case 3: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
        }
    }
    // dirty flag: 0x1L drawingViewModel.drawingState, 0x2L drawingViewModel, 0x4L full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
