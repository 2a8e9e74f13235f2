package com.dalledor.apps.iform.core.activities.editors;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.dialogFragments.ImageChooserDialogFragment;
import com.dalledor.apps.iform.core.multiPhoto.common.FileSystem;
import com.dalledor.apps.iform.core.util.Util;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Photo element editor (type 11): one picture from the camera or the photo library, scaled to
 * the image size setting and turned upright. Saving stores a ZCBitmap and returns result 284
 * with the photo's path.
 */
public class ImageEditor extends EditorBase implements ImageChooserDialogFragment.ImageChoiceHandler {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 0;

    private ImageView mImageView;
    private String mCurrentPhotoPath;
    private String mConfirmedPhotoPath;
    private boolean mCameraDisabled;
    private boolean mLibraryDisabled;
    private boolean mIsTakingOrSelectingPicture;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_image;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        mImageView = (ImageView) findViewById(R.id.iv_image);
        String refId1 = _element.getReferenceId1();
        mCameraDisabled = "CAMERA_DISABLED".equals(refId1);
        mLibraryDisabled = "PHOTO_LIBRARY_DISABLED".equals(refId1);
        mImageView.setOnClickListener(v -> choose());
        if (_dataObject instanceof ZCBitmap) {
            mImageView.setImageBitmap(((ZCBitmap) _dataObject).getImageBitmap());
        } else if (_dataObject instanceof Bitmap) {
            mImageView.setImageBitmap((Bitmap) _dataObject);
        } else {
            choose();
        }
    }

    private void choose() {
        if (mCameraDisabled && mLibraryDisabled) {
            return;
        }
        if (mCameraDisabled) {
            onSelectGallery();
        } else if (mLibraryDisabled) {
            onSelectCamera();
        } else {
            new ImageChooserDialogFragment().show(getSupportFragmentManager(), "tag_image_chooser");
        }
    }

    private File newImageFile(File folder) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        File file = new File(folder, "PNG_" + timeStamp + "_.png");
        mCurrentPhotoPath = file.getAbsolutePath();
        return file;
    }

    @Override
    public void onSelectCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 5);
            return;
        }
        Uri imageUri = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, newImageFile(getFilesDir()));
        Intent startCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(startCamera, REQUEST_CAMERA);
        mIsTakingOrSelectingPicture = true;
    }

    @Override
    public void onSelectGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
        mIsTakingOrSelectingPicture = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onSelectCamera();
            } else {
                Util.displayLongToast(this, R.string.permissions_denied);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            mCurrentPhotoPath = mConfirmedPhotoPath;
            return;
        }
        try {
            if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
                File copy = newImageFile(getCacheDir());
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(copy)) {
                    IOUtils.copy(in, out);
                }
            }
            ZCBitmap zcbm = createZCBitmap();
            if (zcbm != null) {
                _dataObject = zcbm;
                mImageView.setImageBitmap(zcbm.getImageBitmap());
                mConfirmedPhotoPath = mCurrentPhotoPath;
            }
        } catch (IOException e) {
            Util.displayToast(this, e.getMessage());
        } catch (OutOfMemoryError e) {
            Util.displayToast(this, getString(R.string.msg_camera_insufficient_memory));
        }
        mCurrentPhotoPath = mConfirmedPhotoPath;
    }

    /**
     * Decodes the photo scaled to the image size setting and turned by its EXIF rotation.
     */
    private ZCBitmap createZCBitmap() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int maxWidth = getImageResolution(Integer.parseInt(prefs.getString("imageSize", "1")));
        int origWidth = options.outWidth;
        int origHeight = options.outHeight;
        int currentMax = Math.max(origWidth, origHeight);
        double downScaleRatio = currentMax <= maxWidth ? 1 : ((double) currentMax) / maxWidth;
        options.inSampleSize = (int) Math.round(downScaleRatio);
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        image = Bitmap.createScaledBitmap(image, (int) Math.round(origWidth / downScaleRatio),
                (int) Math.round(origHeight / downScaleRatio), true);
        ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
        int degrees = FileSystem.setExif(this, exif);
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        }
        return new ZCBitmap(image, exif, mCurrentPhotoPath);
    }

    private int getImageResolution(int imageSize) {
        if (imageSize == 0) return 250;
        else if (imageSize == 1) return 500;
        else if (imageSize == 2) return 1000;
        else if (imageSize == 4) return 1500;
        return getResources().getInteger(R.integer.extra_large_image_size);
    }

    @Override
    protected void saveToDataObject() {
        // _dataObject already holds the picture taken or picked.
    }

    @Override
    public void onSaveClick(View view) {
        if (mCurrentPhotoPath != null) {
            Intent intent = new Intent();
            intent.putExtra("photoPath", mCurrentPhotoPath);
            setResult(284, intent);
        }
        super.onSaveClick(view);
    }

    @Override
    protected void onResume() {
        if (mIsTakingOrSelectingPicture) {
            EMApplication.getInstance().mWasInBackground = false;
        }
        super.onResume();
        mIsTakingOrSelectingPicture = false;
    }
}
