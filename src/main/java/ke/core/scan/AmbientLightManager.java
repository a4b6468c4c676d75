/*
 * Turns the camera torch on when the light sensor reads dark and off when it reads bright, acting
 * only when a reading crosses from one threshold to the other, so a manual toggle in between is
 * left alone. Readings take effect only after start has been given a camera manager. Once stop has
 * cleared that manager, any later events are ignored.
 */
package ke.core.scan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import ke.core.scan.camera.CameraManager;

/**
 * 按环境光开关闪光灯：变暗时打开，变亮时关闭。只在明暗变化时动作，手动开关在此之间保持有效
 */
public final class AmbientLightManager implements SensorEventListener {

    /**
     * Readings between the two thresholds change nothing. For example, 100 lux after a dark
     * reading keeps the torch on until a reading reaches 400.
     */
    private static final float DARK_LUX = 40.0f;
    private static final float BRIGHT_LUX = 400.0f;

    private final Context context;
    private CameraManager cameraManager;
    private Sensor lightSensor;
    /**
     * null means no decision has been made yet, so the first reading at either threshold always
     * acts. start resets it to null.
     */
    private Boolean dark;

    public AmbientLightManager(Context context) {
        this.context = context;
    }

    public void start(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        dark = null;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensor != null) {
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void stop() {
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            lightSensor = null;
        }
        cameraManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (cameraManager == null) {
            return;
        }
        float lux = sensorEvent.values[0];
        // Using Boolean.TRUE.equals instead of !dark avoids unboxing null before the first
        // decision.
        if (lux <= DARK_LUX && !Boolean.TRUE.equals(dark)) {
            dark = Boolean.TRUE;
            cameraManager.setTorch(true);
        } else if (lux >= BRIGHT_LUX && !Boolean.FALSE.equals(dark)) {
            dark = Boolean.FALSE;
            cameraManager.setTorch(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 不需要
    }
}
