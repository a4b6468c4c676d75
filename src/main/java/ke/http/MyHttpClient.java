package ke.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * <p>Description: 网络请求客户端</p>
 * One OkHttp client for the whole app. Every request carries the caller's tag, so cancelTag can
 * stop all requests of one screen. Callbacks are delivered on the main thread, because the
 * ViewModels set LiveData values from them.
 */
public class MyHttpClient {

    private static MyHttpClient mInstance;

    private final OkHttpClient okHttpClient;
    private final Handler mainHandler;
    // Calls from send until their answer is handed over on the main thread; cancelTag looks here,
    // since OkHttp forgets a call once its answer has arrived.
    private final Set<Call> pendingCalls = Collections.synchronizedSet(new HashSet<Call>());

    private MyHttpClient() {
        okHttpClient = new OkHttpClient();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized MyHttpClient getInstance() {
        if (mInstance == null) {
            mInstance = new MyHttpClient();
        }
        return mInstance;
    }

    /**
     * GET 请求；params are sent as the query string
     * @param tag 请求标识，cancelTag 以它取消请求
     */
    public void get(Object tag, String url, MyHttpParams params, MyHttpCallBack callBack) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            fail(callBack, "Invalid URL: " + url);
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.getUrlParams().entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder().url(urlBuilder.build()).tag(tag).get().build();
        send(request, callBack);
    }

    /**
     * POST 请求；multipart when params hold a File value, a url-encoded form otherwise
     * @param tag 请求标识，cancelTag 以它取消请求
     */
    public void post(Object tag, String url, MyHttpParams params, MyHttpCallBack callBack) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            fail(callBack, "Invalid URL: " + url);
            return;
        }
        RequestBody body;
        if (params != null && !params.getFileParams().isEmpty()) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : params.getUrlParams().entrySet()) {
                multipart.addFormDataPart(entry.getKey(), valueOf(entry.getValue()));
            }
            for (Map.Entry<String, File> entry : params.getFileParams().entrySet()) {
                File file = entry.getValue();
                multipart.addFormDataPart(entry.getKey(), file.getName(),
                        RequestBody.create(mediaTypeOf(file), file));
            }
            body = multipart.build();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.getUrlParams().entrySet()) {
                    form.add(entry.getKey(), valueOf(entry.getValue()));
                }
            }
            body = form.build();
        }
        Request request = new Request.Builder().url(httpUrl).tag(tag).post(body).build();
        send(request, callBack);
    }

    /**
     * 取消请求；cancels every queued or running request started with this tag. Their callbacks are
     * not called afterwards.
     */
    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        for (Call call : new ArrayList<>(pendingCalls)) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * onStart runs on the main thread before the call is queued; the answer comes back on OkHttp's
     * thread and is handed to the main thread.
     */
    private void send(final Request request, final MyHttpCallBack callBack) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
                final Call call = okHttpClient.newCall(request);
                pendingCalls.add(call);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call c, IOException e) {
                        String message = e.getMessage() != null ? e.getMessage() : e.toString();
                        deliver(call, callBack, false, message);
                    }

                    @Override
                    public void onResponse(Call c, Response response) {
                        try {
                            ResponseBody body = response.body();
                            String text = body != null ? body.string() : "";
                            if (response.isSuccessful()) {
                                deliver(call, callBack, true, text);
                            } else {
                                deliver(call, callBack, false, response.code() + " " + response.message());
                            }
                        } catch (IOException e) {
                            String message = e.getMessage() != null ? e.getMessage() : e.toString();
                            deliver(call, callBack, false, message);
                        } finally {
                            response.close();
                        }
                    }
                });
            }
        });
    }

    private void deliver(final Call call, final MyHttpCallBack callBack, final boolean success, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pendingCalls.remove(call);
                // A call cancelled with cancelTag, even after its answer arrived, reports nothing.
                if (call.isCanceled()) {
                    return;
                }
                if (success) {
                    callBack.onSuccess(text);
                } else {
                    callBack.onFailure(text);
                }
            }
        });
    }

    private void fail(final MyHttpCallBack callBack, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
                callBack.onFailure(message);
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    private static MediaType mediaTypeOf(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return MediaType.parse(type != null ? type : "application/octet-stream");
    }
}
