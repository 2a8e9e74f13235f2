/*
 * Runs a full-screen Camera2 capture screen that previews in an AutoFitTextureView, takes one
 * picture and writes it to the path passed in the launching intent. It then returns that path as
 * its result and finishes. onCreate picks a camera id and builds the Camera2Controller and the
 * zoom listener. onResume starts a background handler thread for the controller, and the camera is
 * opened only once the activity is both resumed and focused. onPause closes the camera and stops
 * the thread, so each resume reopens it.
 */
package com.dalledor.apps.iform.core.multiPhoto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity;
import com.dalledor.apps.iform.core.multiPhoto.common.FileSystem;
import com.dalledor.apps.iform.core.multiPhoto.common.Utils;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class MultiPhotoCameraActivity extends IdleTimeoutActivity {

  private static final String CAMERA_ACTIVITY_TAG = "MyCameraActivity";
  /**
   * These are set as a side effect of the facing lookups, and the toggle listener compares against
   * them to tell which side the current id is on. Being static, they outlive this instance.
   */
  private static String CAMERA_FACING_FRONT;
  private static String CAMERA_FACING_BACK;

  private Handler backgroundHandler;
  private HandlerThread backgroundThread;

  private Camera2Controller cameraController;
  private ImageView captureButton;
  private AutoFitTextureView textureView;
  private ImageView toggleCam;
  private TextView imageCount;

  private String fileName;
  private String counterString = "";

  private String cameraId;
  /**
   * cameraAcquired keeps the camera from being opened twice; resumed tracks the span between
   * onResume and onPause.
   */
  private boolean cameraAcquired;
  private boolean resumed;
  private TextView btn1x, btn2x;

  private Size outputSize;
  private ScaleGestureDetector zoomScaleGestureDetector;
  private ZoomScaleGestureListener zoomScaleGestureListener;

  /**
   * Runs when the controller delivers a captured image. The image is saved to fileName, and the
   * path goes back as the intent data with RESULT_OK, so one capture ends the screen.
   */
  private final Camera2Controller.OnImageAvailableListener onImageAvailableListener = image -> {
    File file = new File(fileName);
    FileSystem.saveImage(getApplicationContext(), image, file);

    Intent intent = new Intent();
    intent.setData(Uri.parse(file.getAbsolutePath()));
    setResult(Activity.RESULT_OK, intent);
    finish();
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(CAMERA_ACTIVITY_TAG, "[onCreate]");
    setContentView(R.layout.activity_my_camera);
    Bundle inBundle = getIntent().getExtras();
    if (inBundle != null) {
      fileName = inBundle.getString("fileNameStr");
      // The count is expected as "taken/max", for example "2/5"; it is shown as given and parsed
      // by the shutter button.
      counterString = inBundle.getString("count", "");
    }

    Utils.setSystemUiOptionsForFullscreen(this);

    textureView = findViewById(R.id.camera_preview);
    captureButton = findViewById(R.id.button_capture);
    toggleCam = findViewById(R.id.toggleCam);
    imageCount = findViewById(R.id.text_img_count);

    // With no camera the screen closes before the controller exists, and every later setup step
    // depends on that controller.
    int noOfCamera = getCameraCount();
    Timber.e("noOfCamera: " + noOfCamera);
    if (noOfCamera <= 0) {
      Toast.makeText(this, "Camera not supported", Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    cameraController =
        new Camera2Controller(
            this,
            captureButton, //Shutter btn
            toggleCam,
            textureView,
            onImageAvailableListener);

    // initTopControls must run before configureOutputSize, which reads cameraId.
    // initBottomControls must run before the zoom listener is built, because the listener receives
    // btn1x and btn2x.
    initTopControls();

    initBottomControls();

    updateImageCounter();

    configureOutputSize();
    zoomScaleGestureListener = new ZoomScaleGestureListener(cameraController, btn1x, btn2x, "zoom");
    // This restores the zoom written in onSaveInstanceState, if there is one.
    zoomScaleGestureListener.restoreInstanceState(savedInstanceState);
    zoomScaleGestureDetector = new ScaleGestureDetector(this, zoomScaleGestureListener);
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.d(CAMERA_ACTIVITY_TAG, "[onPause]");

    resumed = false;
    cameraController.closeCamera();
    cameraAcquired = false;

    stopBackgroundThread();
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(CAMERA_ACTIVITY_TAG, "[onResume]");

    // The handler is handed to the controller before acquireCameraIfReady below can open the
    // camera.
    startBackgroundThread();

    cameraController.setBackgroundHandler(backgroundHandler);

    // Zoom limits depend on the current camera id.
    zoomScaleGestureListener.initZoomParameters(cameraId);

    resumed = true;
    acquireCameraIfReady();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    Log.d(CAMERA_ACTIVITY_TAG, "[onWindowFocusChanged] hasFocus: " + hasFocus);

    if (hasFocus) {
      Utils.setSystemUiOptionsForFullscreen(this);

      // Either onResume or the focus gain may come last, so both try. acquireCameraIfReady opens
      // the camera only when the other condition already holds.
      acquireCameraIfReady();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Every touch goes to the pinch detector, and its result is what this method returns.
    return zoomScaleGestureDetector.onTouchEvent(ev);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    zoomScaleGestureListener.saveInstanceState(outState);
  }

  private void startBackgroundThread() {
    backgroundThread = new HandlerThread("CameraBackground");
    backgroundThread.start();
    backgroundHandler = new Handler(backgroundThread.getLooper());
  }

  private void stopBackgroundThread() {
    // quitSafely lets messages already queued run, and join waits for the thread to end before the
    // references are dropped. If the join is interrupted, the fields keep the old thread.
    backgroundThread.quitSafely();
    try {
      backgroundThread.join();
      backgroundThread = null;
      backgroundHandler = null;
    } catch (InterruptedException e) {
      Log.w(CAMERA_ACTIVITY_TAG, "Interrupted while shutting background thread down", e);
    }
  }

  private void configureOutputSize() {
    Log.d(CAMERA_ACTIVITY_TAG, "configureOutputSize");
    Size[] availableSizes = cameraController.getSupportedPictureSizes(cameraId);
    // This takes whichever size the controller lists first, and it throws if the list is empty.
    outputSize = availableSizes[0];
  }

  /**
   * Used when switching cameras, so the output size and zoom limits are recomputed for the new id.
   * A failed open is only logged and leaves cameraAcquired false, so the next resume or focus gain
   * retries through acquireCameraIfReady.
   */
  private void closeAndOpenCamera() {
    Log.d(CAMERA_ACTIVITY_TAG, "closeAndOpenCamera");
    cameraController.closeCamera();
    cameraAcquired = false;
    configureOutputSize();
    zoomScaleGestureListener.initZoomParameters(cameraId);
    try {
      cameraController.acquireCamera(cameraId, outputSize, zoomScaleGestureListener.getZoom());
      cameraAcquired = true;
    } catch (IOException e) {
      Log.w(CAMERA_ACTIVITY_TAG, e);
    }
  }

  private void acquireCameraIfReady() {
    // Example: onResume sets resumed while the window has no focus yet, so nothing opens. The
    // later onWindowFocusChanged(true) then passes all three checks. If opening fails, the screen
    // finishes.
    if (!cameraAcquired && resumed && hasWindowFocus()) {
      try {
        cameraController.acquireCamera(cameraId, outputSize, zoomScaleGestureListener.getZoom());
        cameraAcquired = true;
      } catch (IOException e) {
        Toast.makeText(this, "Failed to acquire camera", Toast.LENGTH_LONG).show();
        Log.w(CAMERA_ACTIVITY_TAG, "Failed to acquire camera", e);
        finish();
      }
    }
  }

  private void initTopControls() {
    int noOfCamera = getCameraCount();
    Timber.e("noOfCamera: " + noOfCamera);
    if (noOfCamera > 0) {

      // The toggle is shown only when there are two or more cameras.
      if (noOfCamera != 1)
        toggleCam.setVisibility(View.VISIBLE);
      else
        toggleCam.setVisibility(View.GONE);

      cameraId = getBackFacingCameraId();

      // Falls back to the front camera when no back-facing lens is found; cameraId stays null if
      // neither exists.
      if (cameraId == null) {
        Timber.d("Back Camera not supported");
        cameraId = getFrontFacingCameraId();
      }

      Timber.d("Current camera: " + cameraId);

      toggleCam.setOnClickListener(cameraSelectionOnClickListener);
    } else {
      toggleCam.setVisibility(View.GONE);
    }
  }

  private void initBottomControls() {
    captureButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Example: "2/5" gives a count of 2 and a max of 5, and 3 <= 5, so a picture is taken.
            // "5/5" gives 6 > 5, so the tap does nothing, as does a string without "/".
            String[] countString = counterString.split("/");
            if (countString != null && countString.length > 1) {
              int count = Integer.parseInt(countString[0]);
              int max_count = Integer.parseInt(countString[1]);

              Timber.e("count <= max_count: " + count + "<=" + max_count);

              if ((count + 1) <= max_count)
                cameraController.takePicture();
            }
          }
        });

    ImageView icBack = findViewById(R.id.icBack);
    icBack.setOnClickListener(view -> finish());

    btn1x = findViewById(R.id.btn1x);
    btn2x = findViewById(R.id.btn2x);

    btn1x.setOnClickListener(view -> {
      btn1x.setBackgroundResource(R.drawable.btn_grey);
      btn2x.setBackgroundResource(0);

      // Both buttons get their fixed 1x and 2x labels back before the zoom is applied.
      resetBtns();
      updateZoomState(1.0);
    });

    btn2x.setOnClickListener(view -> {
      btn1x.setBackgroundResource(0);
      btn2x.setBackgroundResource(R.drawable.btn_grey);

      resetBtns();
      updateZoomState(2.0);
    });
  }

  private void resetBtns() {
    btn1x.setText(zoomScaleGestureListener.formatZoomLabel(1.0));
    btn2x.setText(zoomScaleGestureListener.formatZoomLabel(2.0));
  }

  private void updateImageCounter() {
    try {
      Timber.e("counterString: " + counterString);
      imageCount.setText(counterString);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public int getCameraCount() {
    if (checkCameraHardware()) {
      // Returns 0 when the device lacks any camera feature or when listing the ids fails.
      CameraManager manager = (CameraManager) this.getSystemService(CAMERA_SERVICE);
      try {
        return manager.getCameraIdList().length;
      } catch (CameraAccessException e) {
        e.printStackTrace();
      }
    }

    return 0;
  }

  String getFrontFacingCameraId() {
    String cameraId = null;
    try {
      CameraManager manager = (CameraManager) this.getSystemService(CAMERA_SERVICE);
      // Returns the first camera whose LENS_FACING is front and records it in CAMERA_FACING_FRONT.
      // Any exception yields null.
      for (final String cameraId1 : manager.getCameraIdList()) {
        CameraCharacteristics characteristic = manager.getCameraCharacteristics(cameraId1);
        int cOrientation = characteristic.get(CameraCharacteristics.LENS_FACING);
        if (cOrientation == CameraCharacteristics.LENS_FACING_FRONT) {
          cameraId = cameraId1;
          CAMERA_FACING_FRONT = cameraId1;
          break;
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return cameraId;
  }

  String getBackFacingCameraId() {
    String cameraId = null;
    try {
      CameraManager manager = (CameraManager) this.getSystemService(CAMERA_SERVICE);
      // Returns the first back-facing camera and records it in CAMERA_FACING_BACK. Any exception
      // yields null.
      for (final String cameraId1 : manager.getCameraIdList()) {
        CameraCharacteristics characteristic = manager.getCameraCharacteristics(cameraId1);
        int cOrientation = characteristic.get(CameraCharacteristics.LENS_FACING);
        if (cOrientation == CameraCharacteristics.LENS_FACING_BACK) {
          cameraId = cameraId1;
          CAMERA_FACING_BACK = cameraId1;
          break;
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return cameraId;
  }

  private boolean checkCameraHardware() {
    return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
  }

  private final View.OnClickListener cameraSelectionOnClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Log.i(CAMERA_ACTIVITY_TAG, "changing cameras, releasing camera");

          // Flips between the ids recorded by the facing lookups. An id matching neither is logged
          // and reopened unchanged. The zoom is reset before the reopen, so the new camera starts
          // from the listener's reset value.
          if (cameraId != null) {
            if (cameraId.equals(CAMERA_FACING_BACK)) {
              cameraId = getFrontFacingCameraId();
            } else if (cameraId.equals(CAMERA_FACING_FRONT)) {
              cameraId = getBackFacingCameraId();
            } else {
              Log.e(CAMERA_ACTIVITY_TAG, "unrecognized camera id: " + cameraId);
            }

            Log.i(CAMERA_ACTIVITY_TAG, "restarting with new camera");
            zoomScaleGestureListener.reset();
            closeAndOpenCamera();
          } else {
            Timber.e("Device does not support camera");
          }
        }
      };

  private void updateZoomState(double targetState) {
    Timber.e("updateZoomState: " + targetState);
    // Clamps the zoom to the range from 1.0 to the current camera's maximum. For example, 2.0 on a
    // camera whose maximum is 1.5 becomes 1.5.
    double newZoom = Math.min(Math.max(targetState, 1.0), cameraController.getMaxZoom(cameraId));
    cameraController.setZoom(newZoom);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Timber.e("onConfigurationChanged:"+ textureView.getWidth()+ "*"+ textureView.getHeight());
    // Preview outputs and the transform are recomputed for the view's new size, but only once its
    // surface texture is available.
    if (null != textureView && textureView.isAvailable()) {
      cameraController.setUpCameraOutputs(textureView.getWidth(), textureView.getHeight());
      cameraController.configureTransform(textureView.getHeight(), textureView.getWidth());
    }
  }
}
