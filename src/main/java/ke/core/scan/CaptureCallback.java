/*
 * Declares what the scanning code needs from its host screen: activity-style setResult and finish
 * calls, a handler, and access to the camera manager and viewfinder. It also includes
 * handleDecode, which receives each decoded result with its bitmap and scale factor.
 */
package ke.core.scan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;

import ke.core.scan.camera.CameraManager;

public interface CaptureCallback {

    void setResult(int resultCode, Intent data);

    void finish();

    void drawViewfinder();

    PackageManager getPackageManager();

    Handler getHandler();

    void handleDecode(Result result, Bitmap bitmap, float scaleFactor);

    ViewfinderView getViewfinderView();

    CameraManager getCameraManager();

    Activity getActivity();
}
