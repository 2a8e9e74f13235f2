/*
 * Android editor screen where the user draws on a DrawingView, adds text, picks paint color and
 * width, switches between pen and eraser, and can load a gallery or camera image onto the canvas.
 * onLayoutInflated draws any existing _dataObject and wires every button. Image requests pass
 * through permission checks (request codes 4 and 5) before launching activities with codes 0
 * (gallery) and 1 (camera); onActivityResult then decodes, downsizes and EXIF-rotates the picture
 * and draws it. The Done action runs save(), which may first request write permission (code 3)
 * and, if a preference allows, stores a copy through DrawingViewModel before onSaveClick.
 * createImageFileUri sets _currentPhotoPath, and the camera result reads it back.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.dialogFragments.ImageChooserDialogFragment;
import com.dalledor.apps.iform.core.repositories.RepositoriesObject;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.viewmodels.DrawingViewModel;
import com.dalledor.apps.iform.core.viewmodels.DrawingViewModelFactory;
import com.dalledor.apps.iform.core.widget.ColorPickerDialog;
import com.dalledor.apps.iform.core.widget.DrawingView;
import com.dalledor.apps.iform.core.widget.OnPathListener;
import com.dalledor.apps.iform.core.widget.PathNode;
import com.evnevia.iform.apps.commonresources.FormData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Element editor - drawing version.
 */
public class DrawingEditor extends EditorBase implements ImageChooserDialogFragment.ImageChoiceHandler {

    /**
     * Requested with code 4 when the gallery is chosen without read-storage permission.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Created in onLayoutInflated and handed to the drawing view so it records paths; it is
     * emptied when the user confirms the clear dialog.
     */
    private PathNode pathNode;
    /**
     * Full path of the Photo being taken with the camera
     */

    protected String _currentPhotoPath;
    private DrawingView _drawingView;
    /**
     * Used here only to store an extra copy of the drawing when the save-copy preference is on.
     */
    private DrawingViewModel mDrawingViewModel;
    /**
     * Kept as a field so onConfigurationChanged can dismiss an open picker.
     */
    private ColorPickerDialog colorPickerDialog;
    /**
     * Seeded from the drawing view's paint, then updated after each selection, so the next picker
     * opens with the last chosen color and width.
     */
    private int colorPickerInitialColor;
    private int colorPickerInitialWidth;
    /**
     * Set when a gallery or camera activity is launched; onResume reads it and then clears it.
     */
    private boolean mIsTakingOrSelectingPicture;
    /**
     * Spinner index chosen in the text dialog, passed to drawText; reset to 0 when nothing is
     * selected.
     */
    private int textPosition;
    /**
     * Measured by one-shot layout listeners; drawingViewHeight is the editor height minus this
     * menu height minus 100 pixels.
     */
    private int drawingMenuHeight;
    private int drawingViewHeight;

    /**
     * Builds a PNG file path in the app's files directory, remembers it in _currentPhotoPath, and
     * returns a FileProvider content URI that the camera app can write to. FileProvider throws
     * IllegalArgumentException when the file is outside the provider's configured paths, which is
     * why both callers catch that exception.
     */
    private Uri createImageFileUri() {
        File photo;

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + "_";

        photo = new File(getFilesDir() + File.separator + imageFileName + ".png");

        // Must be set before the camera starts, because the request-code-1 branch of
        // onActivityResult decodes from this path.
        _currentPhotoPath = photo.getAbsolutePath();

        Uri uri = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, photo);

        return uri;
    }

    /**
     * Looks up the MediaStore DATA column for a content URI and returns the value from the first
     * row. Only the gallery branch uses it, to build an ExifInterface; any failure there,
     * including a null path, is caught and treated as no rotation.
     */
    private String getRealPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
        String path;
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } finally {
            cursor.close();
        }

        return path;
    }

    /**
     * Closes a stream and logs an IOException instead of throwing it; a null stream is ignored, so
     * callers need not check whether the open succeeded.
     */
    private void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a write-storage permission request was just issued, meaning
     * onRequestPermissionsResult (code 3) will finish the save. Returns false when permission is
     * already granted, after the optional copy has run.
     */
    private boolean save() {
        boolean canStart = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (canStart) {
                saveToInternalStorage();
            }
        } else {
            canStart = false;
            // Request code 3 is handled in onRequestPermissionsResult. There, onSaveClick runs
            // whether the permission is granted or not.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }

        return !canStart;
    }

    /**
     * Copies the current bitmap through the view model only when the drawing-element save-copy
     * preference is true; otherwise nothing is stored here.
     */
    private void saveToInternalStorage() {
        boolean shouldSave = RepositoriesObject.INSTANCE.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT)
                .getBoolean(getString(R.string.prefs_key_drawing_element_save_copy));
        if (shouldSave) {
            mDrawingViewModel.saveBitmapToStorage(_drawingView.getBitmap());
        }
    }

    /**
     * The fragment reports the user's choice back through the ImageChoiceHandler methods
     * onSelectCamera and onSelectGallery.
     */
    private void showAlertDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ImageChooserDialogFragment imageChooserDialogFragment = new ImageChooserDialogFragment();
        imageChooserDialogFragment.show(fm, "tag_image_chooser");
    }

    /**
     * Confirmation dialog that can't be dismissed by tapping outside or pressing back; only its
     * two buttons close it.
     */
    private void showClearDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.clear_draw_pad)
                .setCancelable(false)
                .setMessage(R.string.clear_drawing_confirm)
                .setPositiveButton(R.string.clear_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Resets the canvas, the recorded pathNode list and the view's
                                // ReUn list together, so none of them keeps strokes the others
                                // have dropped.
                                _drawingView.clean();
                                pathNode.clearList();
                                _drawingView.clearReUnList();
                            }
                        })
                .setNegativeButton(R.string.cancel_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds a new text-input dialog on each call. Every interaction in it calls startTimer on
     * mIdleTimeoutTimer, and confirming draws the entered text onto the drawing view.
     */
    protected Dialog drawTextDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle("Input text");
        dialog.setContentView(R.layout.dialog_drawtext);
        final EditText drawingText = (EditText) dialog.findViewById(R.id.drawingText);

        drawingText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mIdleTimeoutTimer.startTimer();
            }
        });

        final Spinner spinner = (Spinner) dialog.findViewById(R.id.positionSpinner);
        // Returning true consumes the touch, so the spinner is opened by hand with performClick;
        // this lets the touch also reach the idle timer.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                spinner.performClick();
                mIdleTimeoutTimer.startTimer();
                return true;
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.cancel_drawingText);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mIdleTimeoutTimer.startTimer();
                dialog.dismiss();
            }
        });

        Button confirm = (Button) dialog.findViewById(R.id.confirm_drawingText);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Stored for the confirm button, which reads it when drawing.
                textPosition = pos;
                mIdleTimeoutTimer.startTimer();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                textPosition = 0;
                mIdleTimeoutTimer.startTimer();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DisplayMetrics metrics = new DisplayMetrics();
                DrawingEditor.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                final LinearLayout drawingMenu = (LinearLayout) findViewById(R.id.drawing_menu);
                ViewTreeObserver drawingMenuObserver = drawingMenu.getViewTreeObserver();
                // These listeners only run on a later layout pass. The drawText call below uses
                // whatever drawingViewHeight already holds, usually the value measured after
                // onCreateOptionsMenu.
                drawingMenuObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        drawingMenuHeight = drawingMenu.getHeight();
                        // Removing the listener inside its callback makes each registration
                        // measure only once.
                        drawingMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
                final RelativeLayout drawingEditorLayout =
                        (RelativeLayout) findViewById(R.id.drawing_editor);
                ViewTreeObserver drawingEditorObserver = drawingEditorLayout.getViewTreeObserver();
                drawingEditorObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        drawingViewHeight = drawingEditorLayout.getHeight() - drawingMenuHeight - 100;
                        drawingEditorLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
                String text = drawingText.getText().toString();
                // Passes the text, the chosen position index, its character count and the
                // available height.
                _drawingView.drawText(text, textPosition, drawingText.length(), drawingViewHeight);
                mIdleTimeoutTimer.startTimer();
                dialog.dismiss();
            }
        });

        return dialog;
    }

    @Override
    protected int getLayoutResourceId() {
        // The base class inflates this layout and then calls onLayoutInflated.
        return R.layout.editor_drawing;
    }

    /**
     * Life cycle callback routine. Called after a picture has been taken from the camera or selected
     * from the gallery.
     * <p>
     * Calls the {@link DrawingView#drawBitmapToCanvas(Bitmap)} to render onto the drawing view
     *
     * @param requestCode The request code
     * @param resultCode  The result code for the operation
     * @param data        The intent returned from the camera or gallery activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves the canvas untouched.
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            // Codes 0 and 1 match the startActivityForResult calls in onSelectGallery,
            // onSelectCamera and onRequestPermissionsResult.
            switch (requestCode) {
                // Picture selected from the gallery
                case 0:
                    try {
                        if (data != null && data.getData() != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();

                            // First decode with inJustDecodeBounds=true to check dimensions
                            options.inJustDecodeBounds = true;
                            Uri uri = data.getData();
                            // Two streams are opened because the bounds-only pass consumes this
                            // first one.
                            InputStream boundsStream = getContentResolver().openInputStream(uri);

                            BitmapFactory.decodeStream(boundsStream, null, options);
                            closeQuietly(boundsStream);
                            InputStream imageStream = null;

                            // If anything went wrong then just return
                            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                                return;
                            }

                            int orientation;
                            try {
                                // Reads orientation from the file behind the content URI. Any
                                // exception falls back to 0 degrees.
                                ExifInterface exif = new ExifInterface(getRealPathFromUri(uri));
                                int exifOrientation = exif.getAttributeInt(
                                        ExifInterface.TAG_ORIENTATION,
                                        ExifInterface.ORIENTATION_NORMAL);

                                switch (exifOrientation) {
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        orientation = 90;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        orientation = 180;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        orientation = 270;
                                        break;
                                    default:
                                        orientation = 0;
                                        break;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                orientation = 0;
                            }

                            // Now we know the image dimensions - calculate how much to scale down by
                            int originalWidth = options.outWidth;
                            int originalHeight = options.outHeight;
                            // Scales so the longer side ends up at 500 px. Example: 4000x3000
                            // gives scaleDown 8.0, target 500x375. Images whose longer side is 500
                            // px or less keep a factor of 1.
                            int largestSide = options.outWidth >= options.outHeight ? options.outWidth : options.outHeight;
                            double scaleDown = largestSide <= 500 ? 1 : (double) largestSide / (double) 500;

                            // Decode with inSampleSize
                            options.inSampleSize = (int) Math.round(scaleDown);
                            options.inJustDecodeBounds = false;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            options.inDither = false;
                            imageStream = getContentResolver().openInputStream(uri);
                            // Resizes the sampled bitmap to exactly the original size divided by
                            // scaleDown, so the 600x450 example becomes 500x375 whatever sample
                            // size the decoder used.
                            Bitmap preScaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(imageStream, null, options),
                                    (int) Math.round(originalWidth / scaleDown),
                                    (int) Math.round(originalHeight / scaleDown),
                                    true);
                            closeQuietly(imageStream);
                            // Rotation is applied after scaling, to the smaller bitmap; 90 and 270
                            // degrees swap the width and height.
                            if (orientation != 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(orientation);
                                int width = preScaledBitmap.getWidth();
                                int height = preScaledBitmap.getHeight();
                                bitmap = Bitmap.createBitmap(preScaledBitmap, 0, 0, width, height, matrix, true);
                            } else {
                                bitmap = preScaledBitmap;
                            }
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        Util.displayToast(this, getResources().getString(R.string.msg_camera_insufficient_memory));
                    }
                    break;

                // Picture taken with the camera
                case 1:
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        // First decode with inJustDecodeBounds=true to check dimensions
                        options.inJustDecodeBounds = true;
                        // Reads only the dimensions of the file written by the camera at the path
                        // recorded in createImageFileUri.
                        BitmapFactory.decodeFile(_currentPhotoPath, options);

                        // If anything went wrong then just return
                        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                            return;
                        }

                        int orientation;
                        File imageFile = new File(_currentPhotoPath);
                        try {
                            // An IOException while reading EXIF falls back to no rotation.
                            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                            int exifOrientation = exif.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);

                            switch (exifOrientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    orientation = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    orientation = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    orientation = 270;
                                    break;
                                default:
                                    orientation = 0;
                                    break;
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            orientation = 0;
                        }

                        // Now we know the image dimensions - calculate how much to scale down by
                        int originalWidth = options.outWidth;
                        int originalHeight = options.outHeight;
                        int largestSide = options.outWidth >= options.outHeight ? options.outWidth : options.outHeight;
                        // Same 500 px longest-side target as the gallery branch; a 3000x4000 photo
                        // gives scaleDown 8.0 and a 375x500 result.
                        double scaleDown = largestSide <= 500 ? 1 : (double) largestSide / 500d;

                        // Decode with inSampleSize
                        options.inSampleSize = (int) Math.round(scaleDown);
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        options.inDither = false;
                        Bitmap preScaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(_currentPhotoPath, options),
                                (int) Math.round(originalWidth / scaleDown),
                                (int) Math.round(originalHeight / scaleDown), true);

                        if (orientation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            int width = preScaledBitmap.getWidth();
                            int height = preScaledBitmap.getHeight();
                            bitmap = Bitmap.createBitmap(preScaledBitmap, 0, 0, width, height, matrix, true);
                        } else {
                            bitmap = preScaledBitmap;
                        }

                    } catch (OutOfMemoryError e) {
                        Util.displayToast(this, getResources().getString(R.string.msg_camera_insufficient_memory));
                    }
                    break;
            }

            // Receives null when no image was decoded, for example after an OutOfMemoryError or an
            // unknown request code.
            _drawingView.drawBitmapToCanvas(bitmap);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Display display = getWindowManager().getDefaultDisplay();
        int currentRotation = display.getRotation();
        // The picker is dismissed on configuration changes; the last chosen color and width
        // survive in the colorPickerInitial fields.
        if (colorPickerDialog != null && colorPickerDialog.isShowing()) {
            colorPickerDialog.dismiss();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Besides inflating the menu, registers one-shot listeners that measure the menu and
        // editor heights for text placement.
        getMenuInflater().inflate(R.menu.activity_element_editor_drawing, menu);
        final LinearLayout drawingMenu = (LinearLayout) findViewById(R.id.drawing_menu);
        ViewTreeObserver drawingMenuObserver = drawingMenu.getViewTreeObserver();
        drawingMenuObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                drawingMenuHeight = drawingMenu.getHeight();
                drawingMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        final RelativeLayout drawingEditorLayout =
                (RelativeLayout) findViewById(R.id.drawing_editor);
        ViewTreeObserver drawingEditorObserver = drawingEditorLayout.getViewTreeObserver();
        drawingEditorObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                drawingViewHeight = drawingEditorLayout.getHeight() - drawingMenuHeight - 100;
                drawingEditorLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        return true;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        // The view model is obtained through a factory built on the shared repositories object.
        mDrawingViewModel = ViewModelProviders.of(this, new DrawingViewModelFactory(RepositoriesObject.INSTANCE)).get(DrawingViewModel.class);

        _drawingView = (DrawingView) findViewById(R.id.drawing_surface);
        // Shares the activity's idle timer with the drawing view.
        _drawingView.setTimeoutTimer(mIdleTimeoutTimer);

        // _dataObject may be a Bitmap, a ZCBitmap, a String or a FormData.MediaData. Each form is
        // turned into a bitmap and drawn; any other type leaves the canvas blank.
        if (_dataObject instanceof Bitmap) {
            _drawingView.drawBitmapToCanvas((Bitmap) _dataObject);
        } else if (_dataObject instanceof ZCBitmap) {
            _drawingView.drawBitmapToCanvas(((ZCBitmap) _dataObject).getImageBitmap());
        } else if (_dataObject instanceof String) {
            // For a String, a stored data field for this record and element takes precedence; the
            // String is decoded as a file path only when no such field exists.
            ZCDataField field = ZCDataField.getDataFieldForRecord(_controller.getRecordId(), _element.getPrimaryKey());
            if (field != null) {
                field.load();
                if (field.getValue() instanceof Bitmap) {
                    _drawingView.drawBitmapToCanvas(((Bitmap) field.getValue()));
                }
            } else {
                Bitmap image = BitmapFactory.decodeFile((String) _dataObject);
                if (image != null) {
                    _drawingView.drawBitmapToCanvas(image);
                    image.recycle();
                }
            }
        } else if (_dataObject instanceof FormData.MediaData) {
            Bitmap image = BitmapFactory.decodeFile(((FormData.MediaData) _dataObject).getData().getAbsolutePath());
            if (image != null) {
                _drawingView.drawBitmapToCanvas(image);
                image.recycle();
            }
        }

        // A new PathNode is created on each inflation, and path recording is switched on with it.
        pathNode = new PathNode();
        _drawingView.setIsRecordPath(true, pathNode);
        _drawingView.setOnPathListener(new OnPathListener() {

        });

        ImageButton imageBtn = (ImageButton) findViewById(R.id.drawing_image_button);

        // Reference id 1 can mark one image source as disabled. The button then goes straight to
        // the other source; otherwise the chooser dialog lets the user pick.
        String disabled = _element.getReferenceId1();
        final boolean disableCamera = "CAMERA_DISABLED".equals(disabled);
        final boolean disablePhotoLib = "PHOTO_LIBRARY_DISABLED".equals(disabled);
        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (disableCamera) {
                    onSelectGallery();
                } else if (disablePhotoLib) {
                    onSelectCamera();
                } else {
                    showAlertDialog();
                }
            }
        });

        colorPickerInitialWidth = _drawingView.getPaintWidth();
        colorPickerInitialColor = _drawingView.getPaintColor();
        ImageButton imageButton = (ImageButton) findViewById(R.id.drawing_paint_button);
        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new picker is built on each click, seeded with the last chosen color and
                // width, and given the idle timer.
                colorPickerDialog = new ColorPickerDialog(DrawingEditor.this, colorPickerInitialColor, colorPickerInitialWidth, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void colorSelected(Integer newColor, Integer newWidth) {
                        _drawingView.setPaintColor(newColor);
                        _drawingView.setPaintWidth(newWidth);

                        colorPickerInitialColor = newColor;
                        colorPickerInitialWidth = newWidth;
                    }
                }, mIdleTimeoutTimer);
                // The timer is stopped while the picker is showing.
                mIdleTimeoutTimer.stopTimer();
                colorPickerDialog.show();
            }
        });

        ImageButton imageTextButton = (ImageButton) findViewById(R.id.drawing_text_button);
        imageTextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawTextDialog().show();
            }
        });

        ImageButton pen = (ImageButton) findViewById(R.id.pen);
        pen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIdleTimeoutTimer.startTimer();
                // Switches the drawing view back to painting; the eraser button below switches it
                // to erasing.
                _drawingView.Paint();
            }
        });
        ImageButton eraser = (ImageButton) findViewById(R.id.eraser);
        eraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIdleTimeoutTimer.startTimer();
                _drawingView.Eraser();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, including items this method does not handle.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.activity_element_editor_action_done) {
            // save() returns true while the storage permission request is still pending
            if (!save()) {
                onSaveClick(null);
            }
            return true;
        }

        if (id == R.id.activity_element_editor_action_clear) {
            showClearDialog();
            return true;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After a grant, save() now finds the permission and runs the optional copy.
                    // After a denial, the form is still saved through onSaveClick but without the
                    // copy.
                    save();
                    onSaveClick(null);
                } else {
                    Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                    onSaveClick(null);
                }
                break;

            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // Same gallery launch as onSelectGallery, run once permission arrives.
                    startActivityForResult(intent, 0);
                    mIsTakingOrSelectingPicture = true;
                } else {
                    Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                }
                break;

            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Uri imageUri = createImageFileUri();

                        Intent startCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // Same camera launch as onSelectCamera; createImageFileUri first records
                        // the output path that the result handler reads.
                        startActivityForResult(startCamera, 1);
                        mIsTakingOrSelectingPicture = true;
                    } catch (IllegalArgumentException e) {
                        Log.e("DrawingEditor", e.getMessage());
                    }
                } else {
                    Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Clears the application's mWasInBackground before super.onResume runs, but only when this
        // activity launched a gallery or camera activity.
        if (mIsTakingOrSelectingPicture) {
            EMApplication.getInstance().mWasInBackground = false;
        }
        super.onResume();
        // Cleared after the base resume so later resumes are not affected.
        mIsTakingOrSelectingPicture = false;
    }

    @Override
    public void onSelectCamera() {
        boolean allPermissionsGranted = true;

        // Only the camera permission is checked; the loop marks the request as needed if any
        // listed permission is missing.
        String[] permissions = { Manifest.permission.CAMERA };

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
            }
        }

        if (!allPermissionsGranted) {
            ActivityCompat.requestPermissions(this, permissions, 5);
        } else {
            try {
                Uri imageUri = createImageFileUri();

                Intent startCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(startCamera, 1);
                mIsTakingOrSelectingPicture = true;
            } catch (IllegalArgumentException e) {
                Log.e("DrawingEditor", e.getMessage());
            }
        }
    }

    @Override
    public void onSelectGallery() {
        // Without read-storage permission the request goes out with code 4, and
        // onRequestPermissionsResult launches the picker if it is granted.
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 4);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 0);
            mIsTakingOrSelectingPicture = true;
        }
    }

    @Override
    protected void saveToDataObject() {
        // Stores the canvas bitmap as the element's data object, replacing whatever form it was
        // loaded from.
        _dataObject = _drawingView.getBitmap();
    }
}
