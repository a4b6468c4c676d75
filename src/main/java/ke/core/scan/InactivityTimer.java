/*
 * Finishes the activity after five minutes with no reported activity by keeping one delayed task
 * on the main looper. Each onActivity removes and reposts the task, so only the latest timeout
 * counts.
 */
package ke.core.scan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面无操作超过 5 分钟后自动关闭，以免相机一直开着
 */
public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            activity.finish();
        }
    };

    public InactivityTimer(Activity activity) {
        this.activity = activity;
    }

    /**
     * 有操作时重新计时
     */
    public void onActivity() {
        // Removing the task first keeps repeated calls from stacking several finish tasks.
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    public void onResume() {
        onActivity();
    }

    /**
     * Time spent paused does not count, and onResume starts a fresh five minutes.
     */
    public void onPause() {
        handler.removeCallbacks(finishTask);
    }

    public void shutdown() {
        handler.removeCallbacks(finishTask);
    }
}
