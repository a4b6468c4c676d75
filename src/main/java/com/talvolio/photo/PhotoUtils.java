package com.talvolio.photo;

import android.graphics.Bitmap;
import android.os.Environment;

import com.talvolio.utils.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件工具。Pictures are kept under getSDPath() + "/TalvoLio/" + a sub folder such as
 * "Header/" or "Image/".
 */
public class PhotoUtils {

    /**
     * 存储卡是否可用
     */
    public static boolean sdCardIsAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 存储卡根目录；没有存储卡时用应用自己的文件目录
     */
    public static String getSDPath() {
        if (sdCardIsAvailable()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return MyApp.getmContext().getFilesDir().getAbsolutePath();
    }

    /**
     * 保存图片（PNG）到 getSDPath()/TalvoLio/subDir/fileName，subDir 以"/"结尾。
     *
     * @return 是否保存成功
     */
    public static boolean savePic(Bitmap bitmap, String fileName, String subDir) {
        if (bitmap == null) {
            return false;
        }
        File dir = new File(getSDPath() + "/TalvoLio/" + subDir);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
