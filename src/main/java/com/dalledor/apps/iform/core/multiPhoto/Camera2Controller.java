/*
 * Drives a single camera through the camera2 API for the multi-photo screen. acquireCamera creates
 * the ImageReader and opens the device. The preview starts once both the device is open and the
 * texture has a chosen preview size; onOpened or the texture listener, whichever comes last, gets
 * past the guards in startPreview. The session's onConfigured stores the session and issues the
 * first repeating request through setZoom. takePicture sends one still request to the ImageReader
 * with the same crop and a computed JPEG orientation. closeCamera releases the session, device and
 * reader.
 */
package com.dalledor.apps.iform.core.multiPhoto;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Arrays;

/**
 * Camera2 wrapper of the multi-photo camera: opens a camera, shows its preview in the texture
 * view, applies digital zoom as a crop of the sensor and hands each captured JPEG to the listener
 * on the UI thread. Camera calls run on the handler given by setBackgroundHandler.
 */
public class Camera2Controller {

    /**
     * The image comes from a reader that holds at most two images at once, so each image must be
     * closed before later captures can be acquired.
     */
    public interface OnImageAvailableListener {
        void onImageAvailable(Image image);
    }

    private static final String TAG = "Camera2Controller";

    private final Activity activity;
    private final ImageView shutterButton;
    private final ImageView toggleButton;
    private final AutoFitTextureView textureView;
    private final OnImageAvailableListener imageListener;
    private final CameraManager cameraManager;

    /**
     * Must be set before acquireCamera, because the reader listener, openCamera and every session
     * call take the handler's value at the time they run.
     */
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Kept after the session starts so that setZoom can change the crop and reissue the repeating
     * preview request.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    private ImageReader imageReader;
    private String cameraId;
    private Size pictureSize;
    /**
     * Stays null until setUpCameraOutputs succeeds; startPreview and configureTransform do nothing
     * without it.
     */
    private Size previewSize;
    /**
     * Divisor of the sensor crop in cropRegion; 1.0 shows the whole active array.
     */
    private double zoom = 1.0;

    public Camera2Controller(Activity activity, ImageView shutterButton, ImageView toggleButton,
                             AutoFitTextureView textureView, OnImageAvailableListener imageListener) {
        this.activity = activity;
        this.shutterButton = shutterButton;
        this.toggleButton = toggleButton;
        this.textureView = textureView;
        this.imageListener = imageListener;
        this.cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    public void setBackgroundHandler(Handler backgroundHandler) {
        this.backgroundHandler = backgroundHandler;
    }

    private CameraCharacteristics characteristics(String id) throws CameraAccessException {
        return cameraManager.getCameraCharacteristics(id);
    }

    /**
     * JPEG sizes of the camera, largest area first.
     */
    public Size[] getSupportedPictureSizes(String camId) {
        try {
            StreamConfigurationMap map = characteristics(camId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
            // Sorts by area in descending order; the areas are computed as long so that the
            // products cannot overflow int.
            Arrays.sort(sizes, (a, b) -> Long.compare((long) b.getWidth() * b.getHeight(), (long) a.getWidth() * a.getHeight()));
            return sizes;
        } catch (CameraAccessException | NullPointerException e) {
            Log.w(TAG, e);
            return new Size[0];
        }
    }

    public double getMaxZoom(String camId) {
        try {
            Float max = characteristics(camId).get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // A missing key means the camera reports no digital zoom, so the maximum is 1x.
            return max == null ? 1.0 : max;
        } catch (CameraAccessException | IllegalArgumentException | NullPointerException e) {
            return 1.0;
        }
    }

    /**
     * Opens the camera with the given picture size and zoom; the preview starts once the texture
     * view is available.
     */
    public void acquireCamera(String camId, Size size, double zoom) throws IOException {
        // The fields are stored before the null check, so a call that throws still leaves the
        // camera id and size in place.
        this.cameraId = camId;
        this.pictureSize = size;
        this.zoom = zoom;
        if (camId == null || size == null) {
            throw new IOException("No camera");
        }
        // Reader sized to the chosen picture size, holding at most two JPEGs.
        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(reader -> {
            // acquireLatestImage discards older queued images and keeps only the newest.
            final Image image = reader.acquireLatestImage();
            if (image != null) {
                activity.runOnUiThread(() -> imageListener.onImageAvailable(image));
            }
        }, backgroundHandler);
        // When the texture already exists, the outputs are set up now and onOpened starts the
        // preview. Otherwise the texture listener sets them up and starts the preview when the
        // surface appears.
        if (textureView.isAvailable()) {
            setUpCameraOutputs(textureView.getWidth(), textureView.getHeight());
            configureTransform(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
        try {
            cameraManager.openCamera(camId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            setUpCameraOutputs(width, height);
            configureTransform(width, height);
            startPreview();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            // If the texture is not ready yet, startPreview returns and the texture listener calls
            // it again later.
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.w(TAG, "Camera error " + error);
            camera.close();
            cameraDevice = null;
        }
    };

    private void startPreview() {
        // Both paths call this method, and only the later one gets past these checks.
        if (cameraDevice == null || !textureView.isAvailable() || previewSize == null) {
            return;
        }
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer takes the chosen preview size, so camera frames have the picture's aspect
            // ratio.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            // The reader surface is part of the session because takePicture can only target
            // surfaces the session was created with.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The device may have been closed or lost while the session was being
                            // configured.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            // No preview frames appear until setZoom issues the first repeating
                            // request with the stored zoom.
                            setZoom(zoom);
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.w(TAG, "Preview configuration failed");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.w(TAG, e);
        }
    }

    private Rect cropRegion() throws CameraAccessException {
        Rect active = characteristics(cameraId).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // With a 4000x3000 active array and zoom 2, the crop is 2000x1500 with left 1000 and top
        // 750, giving Rect(1000, 750, 3000, 2250) centred on the sensor.
        int cropWidth = (int) (active.width() / zoom);
        int cropHeight = (int) (active.height() / zoom);
        int left = (active.width() - cropWidth) / 2;
        int top = (active.height() - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    /**
     * Applies the zoom to the running preview and to the next picture.
     */
    public void setZoom(double zoom) {
        // The zoom is kept even without a session, so onConfigured applies it once the preview
        // starts.
        this.zoom = zoom;
        if (captureSession == null || previewRequestBuilder == null) {
            return;
        }
        try {
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion());
            // A new repeating request replaces the previous one, so the crop changes on the
            // running preview.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.w(TAG, e);
        }
    }

    public void takePicture() {
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        try {
            // Both buttons stay disabled until this code re-enables them on a failed capture, on
            // an exception or in closeCamera.
            shutterButton.setEnabled(false);
            toggleButton.setEnabled(false);
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            // The still capture uses the same crop as the preview, so the picture matches what was
            // shown.
            builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion());
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation());
            captureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                            android.hardware.camera2.CaptureFailure failure) {
                    activity.runOnUiThread(() -> {
                        shutterButton.setEnabled(true);
                        toggleButton.setEnabled(true);
                    });
                }
            }, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.w(TAG, e);
            shutterButton.setEnabled(true);
            toggleButton.setEnabled(true);
        }
    }

    private int displayRotationDegrees() {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * For a back camera with a sensor at 90 degrees, portrait gives (90 - 0 + 360) % 360 = 90, and
     * ROTATION_90 gives 0. A front camera adds the display rotation instead; adding 360 keeps the
     * back-camera result non-negative.
     */
    private int jpegOrientation() throws CameraAccessException {
        CameraCharacteristics c = characteristics(cameraId);
        Integer sensor = c.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer facing = c.get(CameraCharacteristics.LENS_FACING);
        int sensorDegrees = sensor == null ? 0 : sensor;
        int display = displayRotationDegrees();
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            return (sensorDegrees + display) % 360;
        }
        return (sensorDegrees - display + 360) % 360;
    }

    /**
     * Picks the preview size (the largest texture size with the picture's aspect ratio) and fits
     * the texture view to it.
     */
    public void setUpCameraOutputs(int width, int height) {
        // Does nothing until acquireCamera has stored the camera id and picture size.
        if (cameraId == null || pictureSize == null) {
            return;
        }
        try {
            StreamConfigurationMap map = characteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] choices = map.getOutputSizes(SurfaceTexture.class);
            // The first size is the fallback when no size matches the ratio or the 1920x1080
            // limit.
            previewSize = choices[0];
            long best = 0;
            for (Size option : choices) {
                long area = (long) option.getWidth() * option.getHeight();
                // The ratios are compared by cross-multiplying in long, with no rounding. For a
                // 4000x3000 picture, 1440x1080 matches (1440*3000 = 1080*4000 = 4,320,000), while
                // 1920x1080 does not (5,760,000).
                if ((long) option.getWidth() * pictureSize.getHeight() == (long) option.getHeight() * pictureSize.getWidth()
                        && option.getWidth() <= 1920 && option.getHeight() <= 1080 && area > best) {
                    best = area;
                    previewSize = option;
                }
            }
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
            } else {
                // In portrait the sensor image runs sideways to the view, so width and height are
                // swapped for the view's aspect ratio.
                textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            }
        } catch (CameraAccessException | NullPointerException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Rotates and scales the preview so that it stands upright in a view of the given size.
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        if (previewSize == null) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // The buffer rectangle swaps the preview width and height, as the frame appears rotated
        // relative to the view.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger of the two ratios is used, so the preview fills the view and any overflow
            // is cropped.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (value 1) gives -90 degrees and ROTATION_270 (value 3) gives 90;
            // ROTATION_0 leaves the matrix as identity.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Closes the session before the device and the reader, then re-enables both buttons in case a
     * capture was still pending.
     */
    public void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        shutterButton.setEnabled(true);
        toggleButton.setEnabled(true);
    }
}
