/*
 * Stand-in for the Baidu Location SDK's LocationClient (not the SDK). It is the device's
 * position source: the fix comes from LocationClient.setDeviceFix (a test or the launcher) or else
 * from the system property "location.fix" = "latitude,longitude[,radius metres[,city]]"; with
 * neither there is no fix and listeners get a BDLocation whose coordinates are Double.MIN_VALUE.
 * A started client reports on the main thread at once, then every scan span (if 1000 ms or more),
 * and whenever setDeviceFix gives a new fix.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationClient {

    public static final String FIX_PROPERTY = "location.fix";

    private static volatile boolean privacyAgreed;
    private static volatile BDLocation deviceFix;
    private static final List<LocationClient> STARTED = new CopyOnWriteArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            deliver();
            int span = option.getScanSpan();
            if (span >= 1000) {
                handler.postDelayed(this, span);
            }
        }
    };

    public LocationClient(Context context) {
        if (!privacyAgreed) {
            throw new IllegalStateException("location client made before the user agreed to the privacy policy");
        }
    }

    public static void setAgreePrivacy(boolean agreed) {
        privacyAgreed = agreed;
    }

    /**
     * The device's current fix (null: none, the system property applies again). Started clients
     * report a new fix at once.
     */
    public static void setDeviceFix(BDLocation fix) {
        deviceFix = fix == null ? null : new BDLocation(fix);
        if (fix != null) {
            for (final LocationClient client : STARTED) {
                client.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (client.started) {
                            client.deliver();
                        }
                    }
                });
            }
        }
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        STARTED.add(this);
        handler.post(tick);
    }

    public void stop() {
        started = false;
        STARTED.remove(this);
        handler.removeCallbacks(tick);
    }

    public void restart() {
        stop();
        start();
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    /** This device has no Wi-Fi hotspot information, so no hotspot request is made. */
    public boolean requestHotSpotState() {
        return false;
    }

    private void deliver() {
        BDLocation fix = currentFix();
        for (BDAbstractLocationListener listener : listeners) {
            listener.onReceiveLocation(new BDLocation(fix));
        }
    }

    private static BDLocation currentFix() {
        BDLocation fix = deviceFix;
        if (fix != null) {
            return fix;
        }
        fix = new BDLocation();
        String setting = System.getProperty(FIX_PROPERTY);
        if (setting != null) {
            String[] parts = setting.split(",");
            try {
                if (parts.length >= 2) {
                    fix.setLatitude(Double.parseDouble(parts[0].trim()));
                    fix.setLongitude(Double.parseDouble(parts[1].trim()));
                }
                if (parts.length >= 3) {
                    fix.setRadius(Float.parseFloat(parts[2].trim()));
                }
                if (parts.length >= 4) {
                    fix.setCity(parts[3].trim());
                }
            } catch (NumberFormatException e) {
                // A malformed setting is no fix.
                return new BDLocation();
            }
        }
        return fix;
    }
}
