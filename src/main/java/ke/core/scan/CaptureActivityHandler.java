/*
 * Runs on the main looper and drives the scan loop. The constructor starts a DecodeThread, starts
 * the preview and asks for the first frame to be sent to the decode thread's handler. That thread
 * replies with DECODE_SUCCEEDED or DECODE_FAILED. A failure requests another frame at once. A
 * success hands the result to the callback and leaves the loop idle until RESTART_PREVIEW arrives.
 * quitSynchronously stops both the preview and the decode thread.
 */
package ke.core.scan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.util.Collection;
import java.util.Map;

import ke.core.scan.camera.CameraManager;

/**
 * 扫码界面的消息处理：启动预览与解码线程，把解码结果交给 CaptureCallback
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * PREVIEW means a frame request is outstanding, SUCCESS means a result was delivered and the
     * loop is idle, and DONE is set on quit.
     */
    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final CaptureCallback callback;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;
    private State state;

    public CaptureActivityHandler(CaptureCallback callback, Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints, String characterSet,
                                  CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.callback = callback;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(cameraManager, this, decodeFormats, baseHints, characterSet);
        decodeThread.start();
        // Starting in SUCCESS lets restartPreviewAndDecode pass its guard and issue the first
        // frame request.
        state = State.SUCCESS;
        // 开始预览并请求第一帧
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case Constants.RESTART_PREVIEW:
                restartPreviewAndDecode();
                break;
            case Constants.DECODE_SUCCEEDED:
                state = State.SUCCESS;
                Bundle bundle = message.getData();
                Bitmap barcode = bundle.getParcelable(DecodeThread.BARCODE_BITMAP);
                // The scale factor defaults to 1 when the bundle does not contain it.
                float scaleFactor = bundle.getFloat(DecodeThread.BARCODE_SCALED_FACTOR, 1f);
                callback.handleDecode((Result) message.obj, barcode, scaleFactor);
                break;
            case Constants.DECODE_FAILED:
                // 本帧未识别，继续取下一帧
                state = State.PREVIEW;
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), Constants.DECODE);
                break;
            default:
                break;
        }
    }

    /**
     * 停止预览并结束解码线程，最多等待半秒
     */
    public void quitSynchronously() {
        state = State.DONE;
        cameraManager.stopPreview();
        // QUIT makes DecodeHandler stop its looper, which lets the thread end so that the join
        // below can return.
        Message.obtain(decodeThread.getHandler(), Constants.QUIT).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Drops results the decode thread posted before it quit, so the callback is not called
        // after shutdown.
        removeMessages(Constants.DECODE_SUCCEEDED);
        removeMessages(Constants.DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        // The guard stops a RESTART_PREVIEW that arrives while a request is outstanding from
        // issuing a second request.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), Constants.DECODE);
            callback.drawViewfinder();
        }
    }
}
