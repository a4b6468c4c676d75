/*
 * Runs a looper whose DecodeHandler is built on this thread. The constructor merges the base
 * hints, the format list and the character set into one hint map before the thread starts. Other
 * threads reach the handler through getHandler, which waits on a latch until run has created it,
 * so a call made right after start does not see the field before it is assigned.
 */
package ke.core.scan;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import ke.core.scan.camera.CameraManager;

/**
 * 解码线程：在自己的 Looper 上运行 DecodeHandler
 */
final class DecodeThread extends Thread {

    static final String BARCODE_BITMAP = "barcode_bitmap";
    static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

    private final CameraManager cameraManager;
    private final Handler resultHandler;
    /**
     * Entries are copied in, so changes to baseHints made after construction do not reach the
     * reader. Explicit formats and a character set override the same keys from baseHints.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(CameraManager cameraManager, Handler resultHandler, Collection<BarcodeFormat> decodeFormats,
                 Map<DecodeHintType, ?> baseHints, String characterSet) {
        this.cameraManager = cameraManager;
        this.resultHandler = resultHandler;
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // 未指定格式时识别 zxing 支持的全部格式
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    Handler getHandler() {
        try {
            // If the wait is interrupted, the interrupt flag is restored and the handler field is
            // returned as it stands at that moment.
            handlerInitLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // This must come after Looper.prepare, because DecodeHandler binds to the current thread's
        // looper.
        handler = new DecodeHandler(cameraManager, resultHandler, hints);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
