/*
 * Holds one Camera handed in by code of this package and gives it back unchanged.
 */
package ke.core.scan.camera;

import android.hardware.Camera;

/**
 * 已打开的相机
 */
public final class OpenCamera {

    private final Camera camera;

    OpenCamera(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }
}
