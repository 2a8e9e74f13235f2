/*
 * Connects a floating menu of 24 image views and 7 linear-layout groups to a DrawingViewModel.
 * Calling setDrawingViewModel, or a change in the model's drawingState LiveData, sets a bit in
 * mDirtyFlags and asks for a rebind. executeBindings then takes and clears those bits, observes
 * drawingState again, and shows only the group whose STATE matches the current value, hiding all
 * the others. On a full rebind, which invalidateAll requests, it also attaches 23 click listeners;
 * each one calls back into _internalCallbackOnClick, which forwards the clicked View to
 * drawingViewModel.onClick. The setters, the LiveData callback and executeBindings all share
 * mDirtyFlags, and each method reads or writes it only inside synchronized(this).
 */
package com.evnevia.iform.apps.elements.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.evnevia.iform.apps.elements.BR;
import com.evnevia.iform.apps.elements.R;
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel;

/**
 * Implementing Listener lets each per-button OnClickListener, built with this and a source id,
 * call back into _internalCallbackOnClick.
 */
public class DrawingFloatingMenuBindingLandImpl extends DrawingFloatingMenuBinding implements com.evnevia.iform.apps.elements.generated.callback.OnClickListener.Listener {

    /**
     * No included layouts are bound, so mapBindings receives null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps a view id to its slot in the bindings array that mapBindings fills.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The view with id btn_text_font_type goes into slot 30, the last of the 31 slots that the
        // public constructor asks mapBindings for.
        sViewsWithIds.put(R.id.btn_text_font_type, 30);
    }
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback27;
    /**
     * These 23 click listener fields are created once in the constructor. They are attached to
     * buttons only when executeBindings sees the full-rebind bit 0x4.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback39;
    @Nullable
    private final android.view.View.OnClickListener mCallback35;
    @Nullable
    private final android.view.View.OnClickListener mCallback43;
    @Nullable
    private final android.view.View.OnClickListener mCallback30;
    @Nullable
    private final android.view.View.OnClickListener mCallback42;
    @Nullable
    private final android.view.View.OnClickListener mCallback28;
    @Nullable
    private final android.view.View.OnClickListener mCallback36;
    @Nullable
    private final android.view.View.OnClickListener mCallback24;
    @Nullable
    private final android.view.View.OnClickListener mCallback32;
    @Nullable
    private final android.view.View.OnClickListener mCallback44;
    @Nullable
    private final android.view.View.OnClickListener mCallback31;
    @Nullable
    private final android.view.View.OnClickListener mCallback25;
    @Nullable
    private final android.view.View.OnClickListener mCallback37;
    @Nullable
    private final android.view.View.OnClickListener mCallback45;
    @Nullable
    private final android.view.View.OnClickListener mCallback33;
    @Nullable
    private final android.view.View.OnClickListener mCallback29;
    @Nullable
    private final android.view.View.OnClickListener mCallback40;
    @Nullable
    private final android.view.View.OnClickListener mCallback38;
    @Nullable
    private final android.view.View.OnClickListener mCallback26;
    @Nullable
    private final android.view.View.OnClickListener mCallback34;
    @Nullable
    private final android.view.View.OnClickListener mCallback41;
    @Nullable
    private final android.view.View.OnClickListener mCallback46;

    /**
     * mapBindings walks the root views and fills a 31-entry array, slots 0 to 30. The private
     * constructor then casts each slot to an ImageView or LinearLayout for the base class.
     */
    public DrawingFloatingMenuBindingLandImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View[] root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 31, sIncludes, sViewsWithIds));
    }
    private DrawingFloatingMenuBindingLandImpl(androidx.databinding.DataBindingComponent bindingComponent, View[] root, Object[] bindings) {
        // The 1 is the count of observed local fields. The only one is local field id 0, the
        // drawingState LiveData that is used with updateLiveDataRegistration and onFieldChange.
        super(bindingComponent, root[0], 1
            , (android.widget.ImageView) bindings[25]
            , (android.widget.ImageView) bindings[29]
            , (android.widget.ImageView) bindings[22]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[24]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[0]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[27]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[20]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[28]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.ImageView) bindings[30]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[23]
            , (android.widget.LinearLayout) bindings[26]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[15]
            );
        // Thirty bound views have their tag reset to null here; btnTextFontType is the bound view
        // that is not reset.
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
        this.btnTextTool.setTag(null);
        this.llDrawingGroupEraser.setTag(null);
        this.llDrawingGroupIcons.setTag(null);
        this.llDrawingGroupImages.setTag(null);
        this.llDrawingGroupMain.setTag(null);
        this.llDrawingGroupPencil.setTag(null);
        this.llDrawingGroupShapes.setTag(null);
        this.llDrawingGroupText.setTag(null);
        // Tags the root views with this binding so the binding can be found from them later.
        setRootTag(root);
        // listeners
        mCallback27 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 4);
        // Each listener carries a source id, 1 to 23, that _internalCallbackOnClick switches on.
        // The field name number is that id plus 23, for example mCallback39 has id 16.
        mCallback39 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 16);
        mCallback35 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 12);
        mCallback43 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 20);
        mCallback30 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 7);
        mCallback42 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 19);
        mCallback28 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 5);
        mCallback36 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 13);
        mCallback24 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 1);
        mCallback32 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 9);
        mCallback44 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 21);
        mCallback31 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 8);
        mCallback25 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 2);
        mCallback37 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 14);
        mCallback45 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 22);
        mCallback33 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 10);
        mCallback29 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 6);
        mCallback40 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 17);
        mCallback38 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 15);
        mCallback26 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 3);
        mCallback34 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 11);
        mCallback41 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 18);
        mCallback46 = new com.evnevia.iform.apps.elements.generated.callback.OnClickListener(this, 23);
        // This call comes last, after all 23 listener fields are assigned, so the first binding
        // pass, which attaches the listeners, finds every one of them set. It also replaces the
        // all-ones starting value of mDirtyFlags with 0x4.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns instead of ORing, so a pending bit 0 or 1 is dropped. Nothing is
                // lost, because 0x4 alone passes the 0x7 test in executeBindings and so triggers
                // both the visibility block and the listener block.
                mDirtyFlags = 0x4L;
        }
        // Schedules executeBindings instead of running it at once.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // A set bit means a setter, a LiveData change or invalidateAll has asked for a pass
            // that executeBindings has not yet consumed. The read is under the same lock as the
            // snapshot-and-clear in executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generic setter keyed by BR id, and only BR.drawingViewModel is accepted. A value of another
     * type for that id fails the cast with a ClassCastException. Any other id leaves the state
     * untouched and returns false.
     */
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

    public void setDrawingViewModel(@Nullable DrawingViewModel DrawingViewModel) {
        // The field is assigned before the dirty bit is set, so the pass requested below reads the
        // new model.
        this.mDrawingViewModel = DrawingViewModel;
        synchronized(this) {
            // Bit 1 marks the model itself as changed. executeBindings includes it in its 0x7
            // test, so drawingState is read and registered again from the new model.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.drawingViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field id 0 is the only one ever registered, through updateLiveDataRegistration(0,
        // ...) in executeBindings. Any other id does not belong to this binding and yields false.
        switch (localFieldId) {
            case 0 :
                return onChangeDrawingViewModelDrawingState((androidx.lifecycle.MutableLiveData<com.evnevia.iform.apps.elements.drawing.DrawingFragment.STATE>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeDrawingViewModelDrawingState(androidx.lifecycle.MutableLiveData<com.evnevia.iform.apps.elements.drawing.DrawingFragment.STATE> DrawingViewModelDrawingState, int fieldId) {
        // Only a BR._all change sets bit 0 and returns true, which tells the caller that a rebind
        // is needed. Any other fieldId is ignored and returns false.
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
        // Takes a snapshot and resets under the lock. A setter or LiveData change that arrives
        // during the pass sets fresh bits in mDirtyFlags, which keep hasPendingBindings true for a
        // later pass instead of being wiped at the end of this one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Working values for this pass. The visibility ints are applied only under the same 0x7
        // test that computes them, so their defaults of 0 never reach setVisibility.
        LiveData<com.evnevia.iform.apps.elements.drawing.DrawingFragment.STATE> drawingViewModelDrawingState = null;
        int drawingViewModelDrawingStateInt4 = 0;
        int drawingViewModelDrawingStateInt2 = 0;
        int drawingViewModelDrawingStateInt3 = 0;
        @Nullable com.evnevia.iform.apps.elements.drawing.DrawingViewModel drawingViewModel = mDrawingViewModel;
        int drawingViewModelDrawingStateInt0 = 0;
        int drawingViewModelDrawingStateInt1 = 0;
        com.evnevia.iform.apps.elements.drawing.DrawingFragment.STATE drawingViewModelDrawingStateGetValue = null;
        int drawingViewModelDrawingStateGetValueInt6 = 0;
        boolean drawingViewModelDrawingStateInt5 = false;
        boolean drawingViewModelDrawingStateInt6 = false;
        boolean drawingViewModelDrawingStateInt7 = false;
        int drawingViewModelDrawingStateGetValueInt7 = 0;
        boolean drawingViewModelDrawingStateJavaLangObjectNull = false;
        boolean drawingViewModelDrawingStateGetValue7 = false;
        boolean drawingViewModelDrawingStateGetValueBoolean = false;
        boolean drawingViewModelDrawingStateGetValue8 = false;

        // Bits 0, 1 or 2 mean the state changed, the model changed, or a full rebind was
        // requested. Any one of them recomputes all seven group visibilities from the current
        // state.
        if ((dirtyFlags & 0x7L) != 0) {



                    // With no view model the LiveData stays null, and every state comparison below
                    // comes out false.
                    if (drawingViewModel != null) {
                        // read drawingViewModel.drawingState
                        drawingViewModelDrawingState = drawingViewModel.getDrawingState();
                    }
                    // Called even when the LiveData is null. It points observation slot 0 at the
                    // current LiveData, replacing the one from any earlier model, so later changes
                    // arrive in onFieldChange with id 0.
                    updateLiveDataRegistration(0, drawingViewModelDrawingState);


                    // getValue can return null when no value has been set yet. A null matches no
                    // STATE, so every group ends up GONE, the main group included.
                    if (drawingViewModelDrawingState != null) {
                        // read drawingViewModel.drawingState.getValue()
                        drawingViewModelDrawingStateGetValue = drawingViewModelDrawingState.getValue();
                    }


                    // Despite the names, each flag tests one STATE: Int5 is ERASER, Int6 ICONS,
                    // Int7 NONE, JavaLangObjectNull IMAGES, GetValue7 SHAPES, GetValueBoolean
                    // PENCIL and GetValue8 TEXT. The value is a single reference, so at most one
                    // of the seven is true.
                    drawingViewModelDrawingStateInt5 = (drawingViewModelDrawingStateGetValue) == (com.evnevia.iform.apps.elements.drawing.DrawingFragment.STATE.ERASER);
                    drawingViewModelDrawingStateInt6 = (drawingViewModelDrawingStateGetValue) == (com.evnevia.iform.apps.elements.drawing.DrawingFragment.STATE.ICONS);
                    drawingViewModelDrawingStateInt7 = (drawingViewModelDrawingStateGetValue) == (com.evnevia.iform.apps.elements.drawing.DrawingFragment.STATE.NONE);
                    drawingViewModelDrawingStateJavaLangObjectNull = (drawingViewModelDrawingStateGetValue) == (com.evnevia.iform.apps.elements.drawing.DrawingFragment.STATE.IMAGES);
                    drawingViewModelDrawingStateGetValue7 = (drawingViewModelDrawingStateGetValue) == (com.evnevia.iform.apps.elements.drawing.DrawingFragment.STATE.SHAPES);
                    drawingViewModelDrawingStateGetValueBoolean = (drawingViewModelDrawingStateGetValue) == (com.evnevia.iform.apps.elements.drawing.DrawingFragment.STATE.PENCIL);
                    drawingViewModelDrawingStateGetValue8 = (drawingViewModelDrawingStateGetValue) == (com.evnevia.iform.apps.elements.drawing.DrawingFragment.STATE.TEXT);
                // These seven branches record each outcome only in the local dirtyFlags, one bit
                // per case: ERASER sets 0x40 or else 0x20, ICONS 0x100 or 0x80, NONE 0x400 or
                // 0x200, IMAGES 0x1_0000 or 0x8000, SHAPES 0x4000 or 0x2000, PENCIL 0x1000 or
                // 0x800, and TEXT 0x10 or 0x8. All of these bits lie above 0x7, so the later tests
                // on 0x4 and 0x7 are unaffected.
                if((dirtyFlags & 0x7L) != 0) {
                    if(drawingViewModelDrawingStateInt5) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }
                if((dirtyFlags & 0x7L) != 0) {
                    if(drawingViewModelDrawingStateInt6) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }
                if((dirtyFlags & 0x7L) != 0) {
                    if(drawingViewModelDrawingStateInt7) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }
                if((dirtyFlags & 0x7L) != 0) {
                    if(drawingViewModelDrawingStateJavaLangObjectNull) {
                            dirtyFlags |= 0x1_0000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                    }
                }
                if((dirtyFlags & 0x7L) != 0) {
                    if(drawingViewModelDrawingStateGetValue7) {
                            dirtyFlags |= 0x4000L;
                    }
                    else {
                            dirtyFlags |= 0x2000L;
                    }
                }
                if((dirtyFlags & 0x7L) != 0) {
                    if(drawingViewModelDrawingStateGetValueBoolean) {
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }
                if((dirtyFlags & 0x7L) != 0) {
                    if(drawingViewModelDrawingStateGetValue8) {
                            dirtyFlags |= 0x10L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                    }
                }

                    // Int0 drives llDrawingGroupEraser (ERASER), Int1 Icons (ICONS), Int4 Main
                    // (NONE), Int2 Images (IMAGES), Int3 Pencil (PENCIL), GetValueInt6 Shapes
                    // (SHAPES) and GetValueInt7 Text (TEXT). For example, state PENCIL makes Int3
                    // VISIBLE and every other int GONE, so only the pencil group shows.
                    drawingViewModelDrawingStateInt0 = ((drawingViewModelDrawingStateInt5)) ? (View.VISIBLE) : (View.GONE);
                    drawingViewModelDrawingStateInt1 = ((drawingViewModelDrawingStateInt6)) ? (View.VISIBLE) : (View.GONE);
                    drawingViewModelDrawingStateInt4 = ((drawingViewModelDrawingStateInt7)) ? (View.VISIBLE) : (View.GONE);
                    drawingViewModelDrawingStateInt2 = ((drawingViewModelDrawingStateJavaLangObjectNull)) ? (View.VISIBLE) : (View.GONE);
                    drawingViewModelDrawingStateInt3 = ((drawingViewModelDrawingStateGetValueBoolean)) ? (View.VISIBLE) : (View.GONE);
                    drawingViewModelDrawingStateGetValueInt6 = ((drawingViewModelDrawingStateGetValue7)) ? (View.VISIBLE) : (View.GONE);
                    drawingViewModelDrawingStateGetValueInt7 = ((drawingViewModelDrawingStateGetValue8)) ? (View.VISIBLE) : (View.GONE);
            }
        // Listeners are attached only on a full rebind. A new view model needs no re-attach,
        // because each click reads mDrawingViewModel when it happens.
        if ((dirtyFlags & 0x4L) != 0) {

            // Each listener goes to exactly one button, giving these source ids: btnPencilTool 1,
            // btnEraserTool 2, btnTextTool 3, btnPhotoTool 4, btnIconTool 5, btnShapeTool 6,
            // btnPencilDraw 7, btnPencilLineWeight 8, btnPencilOpacity 9, btnEraserDraw 10,
            // btnEraserLineWeight 11, btnTextDraw 12, btnTextFontSize 13, btnEditText 14,
            // btnShapeDraw 15, btnShapeLineWeight 16, btnChooseShape 17, btnIconDraw 18,
            // btnChooseIcon 19, btnPhotoDraw 20, btnTakePhoto 21, btnChoosePhoto 22 and
            // btnTextFontType 23.
            this.btnChooseIcon.setOnClickListener(mCallback42);
            this.btnChoosePhoto.setOnClickListener(mCallback45);
            this.btnChooseShape.setOnClickListener(mCallback40);
            this.btnEditText.setOnClickListener(mCallback37);
            this.btnEraserDraw.setOnClickListener(mCallback33);
            this.btnEraserLineWeight.setOnClickListener(mCallback34);
            this.btnEraserTool.setOnClickListener(mCallback25);
            this.btnIconDraw.setOnClickListener(mCallback41);
            this.btnIconTool.setOnClickListener(mCallback28);
            this.btnPencilDraw.setOnClickListener(mCallback30);
            this.btnPencilLineWeight.setOnClickListener(mCallback31);
            this.btnPencilOpacity.setOnClickListener(mCallback32);
            this.btnPencilTool.setOnClickListener(mCallback24);
            this.btnPhotoDraw.setOnClickListener(mCallback43);
            this.btnPhotoTool.setOnClickListener(mCallback27);
            this.btnShapeDraw.setOnClickListener(mCallback38);
            this.btnShapeLineWeight.setOnClickListener(mCallback39);
            this.btnShapeTool.setOnClickListener(mCallback29);
            this.btnTakePhoto.setOnClickListener(mCallback44);
            this.btnTextDraw.setOnClickListener(mCallback35);
            this.btnTextFontSize.setOnClickListener(mCallback36);
            this.btnTextFontType.setOnClickListener(mCallback46);
            this.btnTextTool.setOnClickListener(mCallback26);
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // Runs on every 0x7 pass, the first full rebind included, so each group's visibility
            // matches the state read earlier in this same pass.
            this.llDrawingGroupEraser.setVisibility(drawingViewModelDrawingStateInt0);
            this.llDrawingGroupIcons.setVisibility(drawingViewModelDrawingStateInt1);
            this.llDrawingGroupImages.setVisibility(drawingViewModelDrawingStateInt2);
            this.llDrawingGroupMain.setVisibility(drawingViewModelDrawingStateInt4);
            this.llDrawingGroupPencil.setVisibility(drawingViewModelDrawingStateInt3);
            this.llDrawingGroupShapes.setVisibility(drawingViewModelDrawingStateGetValueInt6);
            this.llDrawingGroupText.setVisibility(drawingViewModelDrawingStateGetValueInt7);
        }
    }
    // Listener Stub Implementations
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // drawingViewModel
        com.evnevia.iform.apps.elements.drawing.DrawingViewModel drawingViewModel = mDrawingViewModel;
        // drawingViewModel != null
        boolean drawingViewModelJavaLangObjectNull = false;



        // Cases 1 to 23 all do the same thing, so telling buttons apart is left to
        // drawingViewModel.onClick, which receives the clicked View. An id outside 1 to 23 matches
        // no case and does nothing. A null view model turns the click into a no-op.
        switch(sourceId) {
            case 1: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    // The clicked view itself is passed on; for id 1 that is btnPencilTool.
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 2: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    // Id 2 comes from btnEraserTool.
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 3: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    // Id 3 comes from btnTextTool.
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 4: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 5: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 6: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 7: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 8: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 9: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 10: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 11: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 12: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 13: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 14: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 15: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 16: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 17: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 18: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 19: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 20: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 21: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 22: {
                // drawingViewModel != null
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {


                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
            case 23: {
                drawingViewModelJavaLangObjectNull = (drawingViewModel) != (null);
                if (drawingViewModelJavaLangObjectNull) {
                    // Id 23 comes from btnTextFontType's listener, mCallback46.
                    drawingViewModel.onClick(callbackArg_0);
                }
                break;
            }
        }
    }
    // dirty flag: bit 0 drawingState, bit 1 drawingViewModel, bit 2 full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
