/*
 * Runs on the decode thread's looper and handles the DECODE messages that CameraManager's preview
 * callback produces. Each frame is cropped to the framing rect through CameraManager, binarized
 * and passed to the ZXing reader. Each DECODE message gets exactly one reply to the result
 * handler, either DECODE_SUCCEEDED or DECODE_FAILED. That reply is what leads
 * CaptureActivityHandler to request the next frame, and QUIT stops the looper.
 */
package ke.core.scan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

import ke.core.scan.camera.CameraManager;

/**
 * 在解码线程上识别一帧预览：成功发 DECODE_SUCCEEDED（附缩略图），失败发 DECODE_FAILED
 */
final class DecodeHandler extends Handler {

    private final CameraManager cameraManager;
    private final Handler resultHandler;
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();
    private boolean running = true;

    DecodeHandler(CameraManager cameraManager, Handler resultHandler, Map<DecodeHintType, Object> hints) {
        // Looper.myLooper requires construction on the thread whose looper will run, which
        // DecodeThread.run provides.
        super(Looper.myLooper());
        this.cameraManager = cameraManager;
        this.resultHandler = resultHandler;
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        // After QUIT, any messages still in the queue are ignored.
        if (!running) {
            return;
        }
        switch (message.what) {
            case Constants.DECODE:
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case Constants.QUIT:
                running = false;
                Looper.myLooper().quit();
                break;
            default:
                break;
        }
    }

    /**
     * @param data   预览帧（YUV，NV21）
     * @param width  帧宽
     * @param height 帧高
     */
    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = null;
        // A buffer smaller than width*height cannot hold the luminance plane. Such a frame, or a
        // missing framing rect, leaves source null and is reported as failed.
        if (data != null && data.length >= width * height) {
            source = cameraManager.buildLuminanceSource(data, width, height);
        }
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                // decodeWithState reuses the hints set once in the constructor instead of setting
                // them for each frame.
                rawResult = multiFormatReader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // 本帧没有可识别的码
            } finally {
                // Reset runs whether decoding succeeded or failed, so each frame starts from a
                // clean reader.
                multiFormatReader.reset();
            }
        }
        if (rawResult != null) {
            Message message = Message.obtain(resultHandler, Constants.DECODE_SUCCEEDED, rawResult);
            Bundle bundle = new Bundle();
            int[] pixels = source.renderThumbnail();
            int thumbWidth = source.getThumbnailWidth();
            int thumbHeight = source.getThumbnailHeight();
            bundle.putParcelable(DecodeThread.BARCODE_BITMAP,
                    Bitmap.createBitmap(pixels, 0, thumbWidth, thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888));
            // This is the ratio of thumbnail width to crop width. For example, a 200 px thumbnail
            // of a 400 px crop gives 0.5.
            bundle.putFloat(DecodeThread.BARCODE_SCALED_FACTOR, (float) thumbWidth / source.getWidth());
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(resultHandler, Constants.DECODE_FAILED).sendToTarget();
        }
    }
}
