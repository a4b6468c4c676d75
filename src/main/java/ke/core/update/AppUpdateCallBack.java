package ke.core.update;

/**
 * 应用更新下载进度回调；called on the main thread, since callers set views from it
 */
public interface AppUpdateCallBack {
    /**
     * @param progress 下载进度，0–100
     */
    void onProgress(int progress);
}
