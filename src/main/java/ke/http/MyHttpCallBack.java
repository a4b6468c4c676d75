package ke.http;

/**
 * <p>Description: 网络请求回调</p>
 * MyHttpClient calls every method here on the main thread: onStart before the request is sent,
 * then exactly one of onSuccess or onFailure, unless the request was cancelled with cancelTag.
 */
public abstract class MyHttpCallBack {

    /**
     * 请求开始；默认不做任何事
     */
    public void onStart() {
    }

    /**
     * 请求成功
     * @param response the response body as text
     */
    public abstract void onSuccess(String response);

    /**
     * 请求失败
     * @param message the transport's own message, or the HTTP status line for a non-2xx answer
     */
    public abstract void onFailure(String message);
}
