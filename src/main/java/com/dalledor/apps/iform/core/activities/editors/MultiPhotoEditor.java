/*
 * Runs an Android editor screen that collects several photos for one form element, from a camera
 * activity or the system picker, up to a configured limit. Setup in onLayoutInflated reads the
 * limit and which sources are disabled, copies any existing ZCBitmap list into _dataObject and
 * mirrors its file paths into _photoPaths for the grid adapter. Each source is gated by the limit
 * and by runtime permissions, and results arrive in onActivityResult. There the file at
 * _currentPhotoPath is decoded, downscaled, rotated from EXIF and appended to both lists.
 * Deletions are held until saveToDataObject removes the files, and onSaveClick hands the path list
 * back to the caller.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewStub;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.adapters.MultiPhotoAdapter;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCServerConfig;
import com.dalledor.apps.iform.core.dialogFragments.ImageChooserDialogFragment;
import com.dalledor.apps.iform.core.multiPhoto.MultiPhotoCameraActivity;
import com.dalledor.apps.iform.core.multiPhoto.common.FileSystem;
import com.dalledor.apps.iform.core.util.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * Two lists track the same photos: _dataObject holds the decoded ZCBitmap entries and _photoPaths
 * holds their file paths for the grid, so every add or remove touches both.
 */
public class MultiPhotoEditor extends EditorBase implements ImageChooserDialogFragment.ImageChoiceHandler {
  /**
   * Hand-off between the methods that create a target file and createZCBitmap, which decodes
   * whatever path is stored here; it must be set before any decode.
   */
  protected String _currentPhotoPath;
  /**
   * Paths shown by the grid adapter; it is filled in onLayoutInflated and grows with each camera
   * or gallery result.
   */
  protected ArrayList<String> _photoPaths = new ArrayList<String>();

  private TextView imageCount;
  private GridView gridView;
  private MultiPhotoAdapter mAdapter;

  /**
   * Stays 0 unless the server config or the element's dynamic attribute sets it, and with 0
   * checkLimitExceed is false, so both buttons only show the limit toast.
   */
  private int MAX_IMG_ALLOW = 0;

  /**
   * Set when the camera or picker is launched, read once by onResume on the way back and then
   * cleared.
   */
  private boolean mIsTakingOrSelectingPicture;

  /**
   * Paths the user removed in this session; their files are deleted only in saveToDataObject.
   */
  private final ArrayList<String> mDeletedPaths = new ArrayList<>();

  /**
   * Despite its name, returns true while there is room for another image, e.g. 2 stored and a
   * limit of 5 gives true, 5 of 5 gives false.
   */
  private boolean checkLimitExceed() {
    int currentNumberOfImages = _dataObject != null ? ((ArrayList<ZCBitmap>)_dataObject).size() : 0;
    return currentNumberOfImages < MAX_IMG_ALLOW;
  }

  /**
   * Copies the current photo into the shared Pictures folder under the same file name, using the
   * scheme that matches the running API level.
   */
  private void copyImageFile() {
    try {
      File primaryFile = new File(_currentPhotoPath);

      OutputStream outputStream;
      // On 29 (Android 10) and above the copy goes through the MediaStore.
      if (Build.VERSION.SDK_INT >= 29) {
        // The MediaStore row names the file, marks it as JPEG and puts it under Pictures; the
        // returned row URI is then opened for writing.
        ContentValues resolverValues = new ContentValues(4);
        resolverValues.put(MediaStore.Images.Media.DISPLAY_NAME, primaryFile.getName());
        resolverValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        resolverValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        Uri imageUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        imageUri = this.getContentResolver().insert(imageUri, resolverValues);

        outputStream = this.getContentResolver().openOutputStream(imageUri);
      } else {
        // Before API 29 the copy is a plain file in the public Pictures folder, created if absent.
        File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!picturesFolder.exists()) {
          picturesFolder.mkdir();
        }
        File newFile = new File(picturesFolder, primaryFile.getName());
        outputStream = new FileOutputStream(newFile);
      }

      // Try-with-resources closes both the output stream chosen above and the source stream, even
      // when the copy fails.
      try (OutputStream out = outputStream; InputStream in = new FileInputStream(primaryFile)) {
        IOUtils.copy(in, out);
      }
    } catch (FileNotFoundException e) {
      // Copy failures are only logged, so the photo is still added to the editor.
      Timber.e(e.getMessage());
      e.printStackTrace();
    } catch (IOException e) {
      Timber.e(e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Confirms deletion of the grid items the adapter has marked in pathToDel; "No" leaves
   * everything unchanged.
   */
  private void createDeleteRecordDialog() {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Warning");
      builder.setMessage(R.string.deleting_selected_images);
      builder.setIcon(R.drawable.ic_dialog_warning);
      builder.setPositiveButton(R.string.yes, (dialog, which) -> {
        ArrayList<ZCBitmap> zbml = (ArrayList<ZCBitmap>)_dataObject;
        Timber.e("_photoPaths: "+_photoPaths.size() + "\tzbml: "+zbml.size());
        // Clears the marked paths at once, including any that have no matching ZCBitmap entry.
        _photoPaths.removeAll(mAdapter.pathToDel);

        for (String filePath : mAdapter.pathToDel) {
          for (ZCBitmap zbm : zbml) {
            if (zbm.getPhotoPath().equals(filePath)) {
              _photoPaths.remove(filePath);
              ((ArrayList<ZCBitmap>)_dataObject).remove(zbm);
              // The file goes only when the edit is saved, so backing out keeps the photo.
              mDeletedPaths.add(filePath);
              // Leaving the inner loop right after removing from zbml is needed, since continuing
              // a for-each over a list just modified would throw ConcurrentModificationException.
              break;
            }
          }
        }
        // Marks are cleared after removal so the next delete starts with an empty selection.
        mAdapter.resetDel();

        updateImageCounter();
      });
      builder.setNegativeButton(R.string.no, null);
      builder.show();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  // Cache file that receives a copy of an image picked from the gallery
  private File createImageFileForGallerySelection() {
    // The millisecond timestamp keeps names distinct when several items from one picker result are
    // copied in quick succession.
    File imageFile = null;
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
    String imageFileName = "PNG_" + timeStamp + "_.png";
    imageFile = new File(getCacheDir(), imageFileName);

    // Stored here because parseImageUri and createZCBitmap read the path from the field, not from
    // the returned File.
    _currentPhotoPath = imageFile.getAbsolutePath();

    return imageFile;
  }

  /**
   * Builds the camera target in app-private files storage, named to the second, and records its
   * path; openCamera passes the path itself and ignores the returned URI.
   */
  private Uri createImageFileUri() {
    Uri photoPathURI = null;
    File imageFile = null;
    File primaryFile = getFilesDir();

    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    String imageFileName = "PNG_" + timeStamp + "_";
    imageFile = new File(primaryFile + File.separator + imageFileName + ".png");

    _currentPhotoPath = imageFile.getAbsolutePath();

    // FileProvider throws IllegalArgumentException when the file is outside the provider's
    // configured paths; openCamera catches it.
    photoPathURI = FileProvider.getUriForFile(MultiPhotoEditor.this, Constants.PROVIDER_AUTHORITY, imageFile);
    return photoPathURI;
  }

  /**
   * Decodes _currentPhotoPath into a bitmap whose longer side matches the size chosen in the
   * "imageSize" preference, turned upright from EXIF; returns null when the file is not a
   * decodable image.
   */
  private ZCBitmap createZCBitmap() {
    ZCBitmap zcbm = null;

    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      // A bounds-only pass reads the width and height without allocating pixels; -1 means the file
      // could not be decoded.
      BitmapFactory.decodeFile(_currentPhotoPath, options);
      if (options.mCancel || options.outWidth == -1 || options.outHeight == -1)
        return null;

      String pref = "imageSize";

      SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(MultiPhotoEditor.this);
      String imageSizeStr = mySPrefs.getString(pref, "1");
      // A non-numeric preference value throws NumberFormatException, which the IOException handler
      // below does not catch.
      int initialInSampleSize = Integer.parseInt(imageSizeStr);
      int nOrigWidth = options.outWidth;
      int nOrigHeight = options.outHeight;
      int maxWidth = getImageResolution(initialInSampleSize);
      int currentMax = (options.outWidth >= options.outHeight) ? options.outWidth : options.outHeight;

      // Example: a 4000x3000 photo with preference "1" gives maxWidth 500 and currentMax 4000, so
      // the ratio is 8.0; an image already within the limit keeps ratio 1.
      double downScaleRatio = (currentMax <= maxWidth) ? 1 : ((double) currentMax) / ((double) maxWidth);

      // Subsampling only approximates the size and cuts decode memory; the exact size is set by
      // the scaling step below.
      options.inSampleSize = (int) Math.round(downScaleRatio);
      options.inJustDecodeBounds = false;
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      options.inDither = false;

      Bitmap resizedImg  = BitmapFactory.decodeFile(_currentPhotoPath, options);

      // Continuing the example: 4000/8.0 gives 500 and 3000/8.0 gives 375, so the result is
      // 500x375 whatever subsample size the decoder used.
      int newWidth = (int) Math.round(nOrigWidth / downScaleRatio);
      int newHeight = (int) Math.round(nOrigHeight / downScaleRatio);
      resizedImg = Bitmap.createScaledBitmap(resizedImg, newWidth, newHeight, true);

      // Read the EXIF data to find the rotation of the image
      ExifInterface exif = new ExifInterface(_currentPhotoPath);
      // FileSystem.setExif yields the rotation in degrees that this method applies, with 0 meaning
      // no turn.
      int degrees = FileSystem.setExif(MultiPhotoEditor.this, exif);

      // If the orientation is not 0 repairOrientation
      if (degrees != 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotating by 90 or 270 swaps width and height, so a 500x375 portrait shot becomes
        // 375x500.
        resizedImg  = Bitmap.createBitmap(resizedImg, 0, 0, resizedImg.getWidth(), resizedImg.getHeight(), matrix, true);
      }

      // The ZCBitmap keeps the EXIF data and the source path, which the delete dialog and
      // onLayoutInflated match on.
      zcbm = new ZCBitmap(resizedImg, exif, _currentPhotoPath);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return zcbm;
  }

  /**
   * Maps the preference to a longest-side limit in pixels: 0 gives 250, 1 gives 500, 2 gives 1000,
   * 4 gives 1500, and any other value the extra_large_image_size resource.
   */
  private int getImageResolution(int initialInSampleSize) {
    if (initialInSampleSize == 0) return 250;
    else if (initialInSampleSize == 1) return 500;
    else if (initialInSampleSize == 2) return 1000;
    else if (initialInSampleSize == 4) return 1500;
    return getResources().getInteger(R.integer.extra_large_image_size);
  }

  private void initAdapter() {
    // The adapter is built on _photoPaths, and callers notify it after changing that list.
    mAdapter = new MultiPhotoAdapter(MultiPhotoEditor.this, _photoPaths);
    gridView.setAdapter(mAdapter);
  }

  /**
   * Initialize grid's columns based on the screen width
   */
  private void initGridColumns() {
    try {
      Display display = getWindowManager().getDefaultDisplay();
      Point screenSize = new Point();
      display.getSize(screenSize);
      // Despite its name, columnWidth holds the column count: the screen width divided by the
      // larger item dimension, e.g. 1080 px / max(300, 360) gives 3 columns.
      int columnWidth = screenSize.x / Math.max(
          (int) getResources().getDimension(R.dimen.multi_grid_view_item_minimum_width),
          (int) getResources().getDimension(R.dimen.multi_grid_view_item_maximum_height));

      Timber.e("numOfColumns: " + columnWidth);
      gridView.setNumColumns(columnWidth);
      // Redraws existing cells so a new column count, such as after rotation, takes effect.
      gridView.invalidateViews();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  private void openCamera() {
    try {
      createImageFileUri();
      Intent intent = new Intent(MultiPhotoEditor.this, MultiPhotoCameraActivity.class);
      // The camera activity receives the target path and the "n/max" counter text rather than a
      // URI.
      intent.putExtra("fileNameStr", _currentPhotoPath);
      intent.putExtra("count", imageCount.getText().toString());
      // Request code 1 routes the result to the camera branch of onActivityResult.
      startActivityForResult(intent, 1);
      mIsTakingOrSelectingPicture = true;
    } catch (IllegalArgumentException iae) {
      Log.e("MultiPhotoEditor", iae.getMessage());
    }
  }

  private void openGallery() {
    // Multiple selection means the picker may return a single URI in getData or several in
    // ClipData; request code 100 routes both to the gallery branch.
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent = Intent.createChooser(intent, "Select Picture");
    startActivityForResult(intent, 100);
    mIsTakingOrSelectingPicture = true;
  }

  /**
   * Copies one picked image into a cache file, decodes it and appends it to zcbml and _photoPaths;
   * limit overflow, unreadable images and IO errors end it without adding anything.
   */
  private void parseImageUri(ArrayList<ZCBitmap> zcbml, Uri uri) {
    if (_photoPaths.size() > MAX_IMG_ALLOW) {
      Util.displayToast(MultiPhotoEditor.this, String.format(getString(R.string.img_limit_exceed), MAX_IMG_ALLOW));
      return;
    }
    Timber.d("MultiPhotoEditor::selectedImage uri - " + uri.toString());
    // Content URIs may not be plain files, so the data is read through a descriptor and copied to
    // a local file that createZCBitmap can open by path.
    try (ParcelFileDescriptor parcelFileDescriptor = MultiPhotoEditor.this.getContentResolver().openFileDescriptor(uri, "r", null)) {
      FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

      File imgCopy = createImageFileForGallerySelection();
      Timber.d("MultiPhotoEditor::_currentPhotoPath - " + _currentPhotoPath);
      try (InputStream in = new FileInputStream(fileDescriptor);
           OutputStream out = new FileOutputStream(imgCopy)) {
        IOUtils.copy(in, out);
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      // The bounds check rejects items that are not images before the decode.
      BitmapFactory.decodeFile(_currentPhotoPath, options);
      if (options.mCancel || options.outWidth == -1 || options.outHeight == -1)
        return;

      ZCBitmap zcbm = createZCBitmap();
      if (zcbm != null)
        zcbml.add(zcbm);

      // The path is kept even if createZCBitmap returned null, for example after an IOException
      // reading EXIF.
      _photoPaths.add(_currentPhotoPath);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Update data object with images being collected this time
   * @param zcgml
   */
  private void updateDataObj(ArrayList<ZCBitmap> zcgml) {
    // On the first batch the collected list becomes the data object as a copy; later batches are
    // appended to the existing list.
    try {
      if (_dataObject == null) {
        _dataObject = new ArrayList<ZCBitmap>();
        _dataObject = zcgml.clone();
      } else {
        ((ArrayList<ZCBitmap>)_dataObject).addAll(zcgml);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Update limit counter view
   */
  private void updateImageCounter() {
    try {
      int currentNumberOfElem = 0;
      // An unset or non-list data object counts as 0, e.g. "0/5" for a new element with a limit of
      // 5.
      if (_dataObject != null && _dataObject instanceof ArrayList<?>) {
        currentNumberOfElem = ((ArrayList<?>)_dataObject).size();
      }
      imageCount.setText(currentNumberOfElem + "/" + MAX_IMG_ALLOW);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  protected int getLayoutResourceId() {
    return R.layout.editor_multiphoto_grid;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Timber.d("ImageEditor::onActivityResult -> " + requestCode + "\tresultCode: " + resultCode);
    super.onActivityResult(requestCode, resultCode, data);

    // Collects only this result's new bitmaps; updateDataObj merges them into _dataObject
    // afterwards.
    ArrayList<ZCBitmap> zcbml = new ArrayList<ZCBitmap>();
    switch (requestCode) {
      // Camera
      case 1:
        if (resultCode == RESULT_OK) {
          try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(_currentPhotoPath, options);
            // A cancelled or failed capture leaves no decodable file, so the method returns before
            // touching any list.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1)
              return;

            SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(MultiPhotoEditor.this);
            String saveImageCopyStr = "saveImageCopy";
            boolean saveImageCopy = mySPrefs.getBoolean(saveImageCopyStr, false);

            Timber.e("saveImageCopy: " + saveImageCopy);
            if (saveImageCopy) {
              boolean permissionaArr[] = {false};
              if (ContextCompat.checkSelfPermission(
                  MultiPhotoEditor.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                permissionaArr[0] = true;
              }
              if (!permissionaArr[0]) {
                // Without write permission the copy waits for request code 3 in
                // onRequestPermissionsResult; the photo is still processed below.
                ActivityCompat.requestPermissions(MultiPhotoEditor.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
              } else {
                copyImageFile();
              }
            }

            ZCBitmap zcbm = createZCBitmap();
            if (zcbm != null) {
              zcbml.add(zcbm);
              // Here, unlike parseImageUri, the path is kept only when decoding produced a bitmap,
              // keeping both lists the same length.
              _photoPaths.add(_currentPhotoPath);
            }
          } catch (OutOfMemoryError e) {
            // An out-of-memory error during decoding drops this photo but still refreshes the grid
            // and counter below.
            Util.displayToast(MultiPhotoEditor.this, getResources().getString(R.string.msg_camera_insufficient_memory));
          }

          mAdapter.notifyDataSetChanged();
          updateDataObj(zcbml);
          updateImageCounter();

          // Keep taking pictures while below the limit
          if (_photoPaths.size() < MAX_IMG_ALLOW) {
            // Reopening the camera at once lets the user take shots in a row until the limit is
            // reached or the camera is cancelled.
            openCamera();
          }
        }
        break;
      // Gallery
      case 100:
        switch (resultCode) {
          // Break out the list of bitmaps selected
          case RESULT_OK :
            try {
              if (data.getData() != null) {
                Uri mImageUri = data.getData();
                Timber.e("getData() mImageUri: " + mImageUri);
                parseImageUri(zcbml, mImageUri);
              } else if(data.getClipData() != null) {
                ClipData mClipData = data.getClipData();
                Timber.e("_photoPaths > MAX_IMG_ALLOW: " + _photoPaths.size() + ">" + MAX_IMG_ALLOW);
                for (int i = 0; i < mClipData.getItemCount(); i++) {
                  // Checked before each item, so with 3 of 5 taken and 4 items picked, only the
                  // first 2 are added before the toast.
                  if (_photoPaths.size() >= MAX_IMG_ALLOW) {
                    Util.displayToast(MultiPhotoEditor.this, String.format(getString(R.string.img_limit_exceed), MAX_IMG_ALLOW));
                    break;
                  }
                  ClipData.Item item = mClipData.getItemAt(i);
                  Uri mImageUri = item.getUri();
                  Timber.e("getClipData() uri: " + mImageUri + "\t(path) size: "+_photoPaths.size());
                  parseImageUri(zcbml, mImageUri);
                }
              }
            } catch (OutOfMemoryError e) {
              Util.displayToast(MultiPhotoEditor.this, getResources().getString(R.string.msg_camera_insufficient_memory));
            }
            mAdapter.notifyDataSetChanged();
            updateDataObj(zcbml);
            Timber.e("updateImageCounter(): " + zcbml.size());
            updateImageCounter();
            break;
          case RESULT_CANCELED:
            // A cancelled picker only shows a toast and leaves both lists unchanged.
            Util.displayToast(MultiPhotoEditor.this, "You haven't picked image");
            break;
        }
        break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Column count depends on screen width, so it is recomputed when orientation or size changes.
    initGridColumns();
  }

  @Override
  protected void onLayoutInflated(ViewStub stub, View inflated) {
    new Handler();

    // Specific widgets of this editor
    imageCount = (TextView)findViewById(R.id.text_img_count);
    gridView = (GridView)findViewById(R.id.gridview);
    LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottomBar);
    ImageView camButton = (ImageView)findViewById(R.id.btn_camera);
    ImageView galleryButton = (ImageView)findViewById(R.id.btn_gallery);

    ZCCompanyInfo comInfo = ZCCompanyInfo.getSharedCompanyInfo();
    int baseColor = comInfo.getBaseColorInt();
    // Tints the bottom bar with the company's base color.
    DrawableCompat.setTint(bottomBar.getBackground(), baseColor);

    // Need to initialize adapter for grid, with grid's columns.
    initGridColumns();

    // The element's dynamic attribute, when present and non-empty, overrides the server-wide
    // limit; a non-numeric value in either throws NumberFormatException.
    String ret = ZCServerConfig.getValueByName("MULTIPHOTOLIMIT");
    if (ret != null && ret.length() > 0) {
      MAX_IMG_ALLOW = Integer.parseInt(ret);
    }
    if (_element.getDynamicAttributesMap().containsKey("multi_photo_element_limit")) {
      String dynamicAttr = (String)_element.getDynamicAttributesMap().get("multi_photo_element_limit");
      Timber.e("dynamicAttr: " + dynamicAttr);
      if (dynamicAttr != null && dynamicAttr.length() > 0) {
        MAX_IMG_ALLOW = Integer.parseInt(dynamicAttr);
        Timber.e("MULTIPHOTOLIMIT: " + MAX_IMG_ALLOW);
      }
    }

    boolean photoCameradisabled = false;
    boolean photoLibraryDisabled = false;
    String strRefId1 = _element.getReferenceId1();
    Timber.e("refId1: " + strRefId1);
    // The reference id can disable one source only, while the dynamic attributes below can disable
    // either, keyed by presence alone whatever their value.
    if (strRefId1 != null && strRefId1.length() > 0) {
      photoCameradisabled = "CAMERA_DISABLED".equals(strRefId1);
      photoLibraryDisabled = "PHOTO_LIBRARY_DISABLED".equals(strRefId1);
    }
    if (_element.getDynamicAttributesMap().containsKey("disable_camera")) {
      photoCameradisabled = true;
    }
    if (_element.getDynamicAttributesMap().containsKey("disable_photo_library")) {
      photoLibraryDisabled = true;
    }

    // Keep the space showing but make it transparent.
    camButton.setVisibility(photoCameradisabled == true ? View.INVISIBLE : View.VISIBLE);
    galleryButton.setVisibility(photoLibraryDisabled == true ? View.INVISIBLE : View.VISIBLE);

    // The adapter is created before the existing paths are added to _photoPaths.
    initAdapter();

    Timber.e("_dataObject: " + (_dataObject != null ?_dataObject.getClass().getName() : "null"));
    if (_dataObject instanceof ArrayList) {
      // A copy, so the controller's list changes only when the edit is saved.
      _dataObject = new ArrayList<>((ArrayList<?>) _dataObject);
      // Each stored entry is cast to ZCBitmap, and its path feeds the grid so existing photos
      // show.
      for (int i = 0; i < ((ArrayList<?>)_dataObject).size(); i++) {
        ZCBitmap zcbm = (ZCBitmap)((ArrayList<?>)_dataObject).get(i);
        _photoPaths.add(zcbm.getPhotoPath());
      }
    } else if (photoCameradisabled && photoLibraryDisabled) {
      // Both sources are disabled, nothing to open
    } else {
      // With no stored photos and exactly one source enabled, that source opens at once; with both
      // enabled the user picks.
      if (photoCameradisabled) {
        onSelectGallery();
      } else if (photoLibraryDisabled) {
        onSelectCamera();
      }
    }

    updateImageCounter();

    ImageView delBtn = (ImageView)findViewById(R.id.btn_delete_images);
    delBtn.setOnClickListener(l -> {
      // The dialog opens only when at least one grid item is marked.
      if (mAdapter != null && mAdapter.pathToDel != null && mAdapter.pathToDel.size() > 0) {
        createDeleteRecordDialog();
      }
    });

    camButton.setOnClickListener(l -> {
      onSelectCamera();
    });

    galleryButton.setOnClickListener(l -> {
      onSelectGallery();
    });
  }

  @Override
  protected void saveToDataObject() {
    // The list itself is filled in the Camera/Library callbacks; deleted photos leave disk now.
    for (String filePath : mDeletedPaths) {
      File file = new File(filePath);
      file.delete();
      // The blob entry is removed by file name alone, and a count above 0 means something was
      // removed.
      boolean isRemoved = _element.removeMediaFileFromBlob(file.getName()) > 0;
      Timber.e("removeMediaFileFromBlob: "+isRemoved);
    }
  }

  /**
   * True when every permission asked for was granted; only the missing ones are asked for, so
   * the results can't be read by fixed position.
   */
  private static boolean allGranted(int[] grantResults) {
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) return false;
    }
    // An empty result array, such as an interrupted request, counts as not granted.
    return grantResults.length > 0;
  }

  @Override
  public void onRequestPermissionsResult(
      int permsRequestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

    boolean granted = false;
    switch (permsRequestCode) {
      // Code 3 comes from the save-a-copy request in the camera result branch.
      case 3: {
        granted = allGranted(grantResults);

        if (granted) {
          copyImageFile();
        } else {
          Util.displayLongToast(MultiPhotoEditor.this, R.string.permissions_denied_for_save);
        }

        break;
      }
      // Code 4 comes from onSelectGallery and code 5 from onSelectCamera; on grant each opens its
      // source.
      case 4: {
        granted = allGranted(grantResults);

        if (granted) {
          openGallery();
        } else {
          Util.displayLongToast(MultiPhotoEditor.this, R.string.permissions_denied);
        }

        break;
      }
      case 5: {
        granted = allGranted(grantResults);

        if (granted) {
          openCamera();
        } else {
          Util.displayLongToast(MultiPhotoEditor.this, R.string.permissions_denied);
        }

        break;
      }
      default:
        break;
    }
  }

  @Override
  protected void onResume() {
    Timber.e("mIsTakingOrSelectingPicture: " + mIsTakingOrSelectingPicture);
    if (mIsTakingOrSelectingPicture)
      EMApplication.getInstance().mWasInBackground = false;
    super.onResume();
    mIsTakingOrSelectingPicture = false;
  }

  @Override
  public void onSaveClick(View button) {
    if (_photoPaths != null && _photoPaths.size() > 0) {
      Intent intent = new Intent();
      // The result code 285 and the photoPaths extra are set only when there is at least one
      // photo, before the base class handles the save.
      intent.putExtra("photoPaths", _photoPaths);
      setResult(285, intent);
    }
    super.onSaveClick(button);
  }

  @Override
  public void onSelectCamera() {
    if (checkLimitExceed()) {
      SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(MultiPhotoEditor.this);
      boolean saveImageCopy = mySPrefs.getBoolean("saveImageCopy", false);
      // Write permission is asked for only when the "saveImageCopy" preference is on, since only
      // the copy to Pictures needs it.
      String[] permissions = saveImageCopy ?
          new String[]{ Manifest.permission.CAMERA,
              Manifest.permission.WRITE_EXTERNAL_STORAGE } :
          new String[]{ Manifest.permission.CAMERA };
      // Only the missing permissions are requested, which is why allGranted checks every result
      // rather than fixed positions.
      ArrayList<String> permsNeeded = Util.checkPermissions(permissions, MultiPhotoEditor.this);
      if (permsNeeded.size() > 0) {
        String[] permsNeededArr = new String[permsNeeded.size()];
        permsNeeded.toArray(permsNeededArr);
        ActivityCompat.requestPermissions(
            MultiPhotoEditor.this,
            permsNeededArr,
            5);
      } else {
        openCamera();
      }
    } else {
      Util.displayToast(MultiPhotoEditor.this, String.format(getString(R.string.img_limit_exceed), MAX_IMG_ALLOW));
    }
  }

  @Override
  public void onSelectGallery() {
    if (checkLimitExceed()) {
      // The gallery asks for read and write storage permission, and on grant
      // onRequestPermissionsResult opens the picker under code 4.
      String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
      ArrayList<String> permsNeeded = Util.checkPermissions(permissions, MultiPhotoEditor.this);
      if (permsNeeded.size() > 0) {
        String[] permsNeededArr = new String[permsNeeded.size()];
        permsNeeded.toArray(permsNeededArr);
        ActivityCompat.requestPermissions(
            MultiPhotoEditor.this,
            permsNeededArr,
            4);
      } else {
        openGallery();
      }
    } else {
      Util.displayToast(MultiPhotoEditor.this, String.format(getString(R.string.img_limit_exceed), MAX_IMG_ALLOW));
    }
  }

}
