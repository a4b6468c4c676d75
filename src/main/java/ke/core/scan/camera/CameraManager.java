/*
 * Owns the open camera and everything derived from it. openDriver opens and configures the camera,
 * choosing the back camera unless another was set, and this fixes the preview size. startPreview
 * and stopPreview track the previewing state, and requestPreviewFrame arms a one-shot callback
 * that sends a single frame to the given handler. The framing rect is computed in screen pixels
 * and mapped lazily into preview coordinates for buildLuminanceSource. The mapped rect is cached
 * until closeDriver or setManualFramingRect clears it, and the shared fields are guarded by this
 * instance's lock.
 */
package ke.core.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * 相机管理：打开/关闭相机、预览、闪光灯、扫描框，以及把预览帧交给解码线程
 */
public final class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    private final Context context;
    private OpenCamera openCamera;
    /**
     * Read once from the default display, then cached.
     */
    private Point screenResolution;
    /**
     * 预览帧的宽高，即相机送出的方向（通常为横向）
     */
    private Point previewResolution;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean previewing;
    /**
     * -1 means no camera was chosen, so openDriver searches for a back-facing one.
     */
    private int requestedCameraId = -1;
    /**
     * A value of 0 or less for either dimension means the default square size is used for it.
     */
    private int requestedFramingRectWidth;
    private int requestedFramingRectHeight;

    /**
     * The target of the single pending frame request, or null when no request is armed.
     */
    private Handler previewHandler;
    private int previewMessage;

    /**
     * 单次预览回调：把一帧 byte[] 连同宽高交给请求它的 Handler，然后等待下一次请求
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler;
            int what;
            Point resolution;
            // The request is copied and cleared under the lock, so each request yields at most one
            // message. A stopPreview that clears it first causes the frame to be dropped.
            synchronized (CameraManager.this) {
                handler = previewHandler;
                what = previewMessage;
                resolution = previewResolution;
                previewHandler = null;
            }
            if (handler != null && resolution != null && data != null) {
                // The message carries the preview width in arg1, the height in arg2 and the frame
                // bytes in obj, which is the layout DecodeHandler reads.
                handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
            }
        }
    };

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * 打开相机并设置预览参数
     * @param holder 预览用的 SurfaceHolder
     * @throws IOException 相机无法打开或无法预览时
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (openCamera == null) {
            // When no camera is found, this falls back to Camera.open() with no id.
            int cameraId = requestedCameraId >= 0 ? requestedCameraId : findBackCamera();
            Camera camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
            if (camera == null) {
                throw new IOException("Camera could not be opened");
            }
            openCamera = new OpenCamera(camera);
            // Configuration happens only on the first open; later calls just rebind the preview
            // surface.
            configure(camera, cameraId);
        }
        openCamera.getCamera().setPreviewDisplay(holder);
    }

    public synchronized boolean isOpen() {
        return openCamera != null;
    }

    public synchronized OpenCamera getOpenCamera() {
        return openCamera;
    }

    public synchronized void closeDriver() {
        if (openCamera != null) {
            // The preview is stopped before release. framingRectInPreview is cleared because it
            // depends on the released camera's preview size.
            stopPreview();
            openCamera.getCamera().release();
            openCamera = null;
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (openCamera != null && !previewing) {
            openCamera.getCamera().startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (openCamera != null && previewing) {
            // Clearing the callback stops an armed frame from arriving after the preview stops.
            openCamera.getCamera().setOneShotPreviewCallback(null);
            openCamera.getCamera().stopPreview();
            previewing = false;
        }
        // The request is cleared even when the camera was not previewing, so a stale request
        // cannot deliver later.
        previewHandler = null;
    }

    /**
     * 闪光灯常亮或关闭
     */
    public synchronized void setTorch(boolean on) {
        if (openCamera == null) {
            return;
        }
        Camera camera = openCamera.getCamera();
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // Nothing happens when the mode is unsupported or already active. For example, a device
        // without a flash does not list the torch mode, so the call does nothing.
        if (modes != null && modes.contains(mode) && !mode.equals(parameters.getFlashMode())) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * 请求下一帧预览，帧到达后以 message 发给 handler：arg1、arg2 为宽高，obj 为 byte[] 数据
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        // The request is ignored when the camera is closed or not previewing, in which case the
        // handler receives neither a frame nor a reply.
        if (openCamera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            openCamera.getCamera().setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * 扫描框在屏幕上的位置，居中
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            Point screen = getScreenResolution();
            // The default is a square three fifths of the shorter screen side. On a 1080x1920
            // screen that is 648, giving left 216 and top 636.
            int side = Math.min(screen.x, screen.y) * 3 / 5;
            int width = requestedFramingRectWidth > 0 ? Math.min(requestedFramingRectWidth, screen.x) : side;
            int height = requestedFramingRectHeight > 0 ? Math.min(requestedFramingRectHeight, screen.y) : side;
            int left = (screen.x - width) / 2;
            int top = (screen.y - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        }
        return framingRect;
    }

    /**
     * 扫描框在预览帧中的位置；竖屏时预览帧相对屏幕转了 90 度
     */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect frame = getFramingRect();
            Point preview = previewResolution;
            if (preview == null) {
                return null;
            }
            Point screen = getScreenResolution();
            Rect rect;
            // For a portrait screen with a landscape preview, screen y maps to preview x and
            // screen x to preview y. With screen 1080x1920, preview 1920x1080 and frame
            // (216,636,864,1284), the result is (636,216,1284,864).
            if (screen.x < screen.y && preview.x > preview.y) {
                rect = new Rect(frame.top * preview.x / screen.y, frame.left * preview.y / screen.x,
                        frame.bottom * preview.x / screen.y, frame.right * preview.y / screen.x);
            } else {
                rect = new Rect(frame.left * preview.x / screen.x, frame.top * preview.y / screen.y,
                        frame.right * preview.x / screen.x, frame.bottom * preview.y / screen.y);
            }
            // Clipping keeps the crop passed to the luminance source inside the frame data.
            rect.intersect(0, 0, preview.x, preview.y);
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    public synchronized void setManualCameraId(int cameraId) {
        requestedCameraId = cameraId;
    }

    /**
     * 指定扫描框大小（像素）
     */
    public synchronized void setManualFramingRect(int width, int height) {
        requestedFramingRectWidth = width;
        requestedFramingRectHeight = height;
        framingRect = null;
        framingRectInPreview = null;
    }

    /**
     * 取预览帧中扫描框内的亮度数据
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // A missing preview size or an empty crop returns null, which DecodeHandler reports as a
        // failed frame.
        Rect rect = getFramingRectInPreview();
        if (rect == null || rect.isEmpty()) {
            return null;
        }
        // The final false asks the luminance source not to mirror the crop horizontally.
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    private int findBackCamera() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // With no back camera the first camera is used, and with no cameras at all the result is
        // -1.
        return count > 0 ? 0 : -1;
    }

    private void configure(Camera camera, int cameraId) {
        // 90 is assumed when the id does not name a known camera.
        int cameraOrientation = 90;
        boolean front = false;
        if (cameraId >= 0 && cameraId < Camera.getNumberOfCameras()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            cameraOrientation = info.orientation;
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        int displayDegrees = displayRotationDegrees();
        // A back camera with orientation 90 at display rotation 0 gets (90 - 0 + 360) % 360 = 90.
        // A front camera with orientation 270 gets (360 - 270) % 360 = 90.
        int rotation = front ? (360 - (cameraOrientation + displayDegrees) % 360) % 360
                : (cameraOrientation - displayDegrees + 360) % 360;
        camera.setDisplayOrientation(rotation);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = choosePreviewSize(parameters.getSupportedPreviewSizes());
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);

        // This reads back the size the camera reports, falling back to the chosen size when it
        // reports none.
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (size != null) {
            previewResolution = new Point(size.width, size.height);
        } else if (best != null) {
            previewResolution = new Point(best.width, best.height);
        }
        Log.i(TAG, "Preview resolution: " + previewResolution + ", display orientation " + rotation);
    }

    /**
     * 选面积最接近屏幕、且不大于屏幕的预览尺寸
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        // The choice is by area only, ignoring aspect ratio.
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Point screen = getScreenResolution();
        long screenPixels = (long) screen.x * screen.y;
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            long pixels = (long) size.width * size.height;
            if (smallest == null || pixels < (long) smallest.width * smallest.height) {
                smallest = size;
            }
            // Keeps the largest size that is not above the screen area. For a 1080x1920 screen,
            // the sizes 1920x1080 and 3840x2160 yield 1920x1080. If every size is larger than the
            // screen, the smallest size is returned.
            if (pixels <= screenPixels && (best == null || pixels > (long) best.width * best.height)) {
                best = size;
            }
        }
        return best != null ? best : smallest;
    }

    private int displayRotationDegrees() {
        // Converts the display's Surface rotation constant to degrees, treating anything else as
        // 0.
        switch (getDisplay().getRotation()) {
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

    private Point getScreenResolution() {
        if (screenResolution == null) {
            Point point = new Point();
            getDisplay().getSize(point);
            screenResolution = point;
        }
        return screenResolution;
    }

    private Display getDisplay() {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return manager.getDefaultDisplay();
    }
}
