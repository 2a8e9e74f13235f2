/*
 * Fills a form element with the text of a code photographed by the device's camera app. scan
 * checks the camera permission first. It asks with request code 5 and calls itself again once the
 * permission is granted. It then has the camera app write a JPEG into the cache directory through
 * a FileProvider URI. onActivityResult decodes that file with the two decode methods, deletes it
 * and stores the text in _dataObject. mScanFile and mIsScanning carry a pending capture through
 * activity recreation and are checked in onResume.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code and barcode element editor (type 15). The camera takes a picture and ZXing reads the
 * code in it; the code's text is the element's value.
 */
public class ManateeScannerEditor extends EditorBase {

    /**
     * Request code of the capture intent; onActivityResult ignores results with any other code.
     */
    private static final int REQUEST_SCAN = 1;
    /**
     * Upper bound in pixels for the longer side of the bitmap that decode(File) builds. Larger
     * photos are subsampled by powers of two until they fit.
     */
    private static final int MAX_SCAN_SIDE = 1600;
    private static final String STATE_SCAN_FILE = "scan_file";

    private TextView mResultView;
    /**
     * Non-null once a capture has been launched or restored from saved state. onLayoutInflated and
     * onActivityResult both check it.
     */
    private File mScanFile;
    /**
     * True from launching the camera, or restoring a pending capture, until the end of the next
     * onResume. Only while it is true does onSaveInstanceState store the file path.
     */
    private boolean mIsScanning;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_scanner;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        mResultView = (TextView) findViewById(R.id.tv_scan_result);
        Button scanButton = (Button) findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(v -> scan());
        // An existing value is only displayed. With no value and no pending capture, the camera
        // opens at once, so a recreated activity still waiting on the camera does not launch a
        // second capture.
        if (_dataObject != null && !_dataObject.toString().isEmpty()) {
            mResultView.setText(_dataObject.toString());
        } else if (mScanFile == null) {
            scan();
        }
    }

    private void scan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // This returns without capturing; onRequestPermissionsResult matches code 5 and calls
            // scan again on a grant.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 5);
            return;
        }
        // Every scan uses the same file name in the cache directory, so each capture overwrites
        // the last one.
        mScanFile = new File(getCacheDir(), "scan.jpg");
        Uri uri = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, mScanFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera app needs write access to the content URI to store its full-size JPEG there.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_SCAN);
        mIsScanning = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5) {
            // An empty grantResults array counts as a denial and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scan();
            } else {
                Util.displayLongToast(this, R.string.permissions_denied);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, a foreign request code or a missing file leaves the value
        // unchanged.
        if (requestCode != REQUEST_SCAN || resultCode != RESULT_OK || mScanFile == null) {
            return;
        }
        String text = decode(mScanFile);
        // The photo is deleted whether or not a code was found.
        mScanFile.delete();
        if (text == null) {
            Util.displayToast(this, getString(R.string.scan_no_code_found));
        } else {
            // The value is set here directly, which is why saveToDataObject has nothing to do.
            _dataObject = text;
            mResultView.setText(text);
        }
    }

    /**
     * The text of the first QR code or barcode found in the picture, or null.
     */
    static String decode(File picture) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getAbsolutePath(), options);
        int side = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // For a 4000x3000 photo the longer side is 4000. It gives 4000 at sample size 1 and 2000
        // at sample size 2, both above 1600, and 1000 at sample size 4, so the bitmap is about
        // 1000x750. An unreadable file leaves the size negative, the loop never runs and the
        // second decode returns null.
        while (side / options.inSampleSize > MAX_SCAN_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        return decode(bitmap);
    }

    static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The pixel copy holds width times height ints; at 1600x1200 that is 1,920,000 values.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes ZXing spend more time searching the image, across every format
        // MultiFormatReader supports.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    @Override
    protected void saveToDataObject() {
        // _dataObject already holds the scanned text.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The path is read before super.onCreate so that mScanFile is already set when the layout
        // code checks it.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_SCAN_FILE) != null) {
            mScanFile = new File(savedInstanceState.getString(STATE_SCAN_FILE));
            mIsScanning = true;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mIsScanning && mScanFile != null) {
            outState.putString(STATE_SCAN_FILE, mScanFile.getAbsolutePath());
        }
    }

    @Override
    protected void onResume() {
        if (mIsScanning) {
            // Runs before super.onResume, and only when returning from the camera app, so that
            // resume sees the application's mWasInBackground flag cleared.
            EMApplication.getInstance().mWasInBackground = false;
        }
        super.onResume();
        mIsScanning = false;
    }
}
