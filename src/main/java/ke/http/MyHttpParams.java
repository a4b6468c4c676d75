package ke.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Description: 网络请求参数</p>
 * Keeps the parameters in the order they are put. A later put under the same key replaces the
 * earlier value. File values make MyHttpClient.post send a multipart body.
 */
public class MyHttpParams {

    private final LinkedHashMap<String, String> urlParams = new LinkedHashMap<>();
    private final LinkedHashMap<String, File> fileParams = new LinkedHashMap<>();

    public void put(String key, String value) {
        urlParams.put(key, value);
    }

    public void put(String key, int value) {
        urlParams.put(key, String.valueOf(value));
    }

    public void put(String key, byte value) {
        urlParams.put(key, String.valueOf(value));
    }

    /**
     * 上传文件；the file is read when the request is sent, so it must stay on disk until then
     */
    public void put(String key, File value) {
        fileParams.put(key, value);
    }

    Map<String, String> getUrlParams() {
        return urlParams;
    }

    Map<String, File> getFileParams() {
        return fileParams;
    }
}
