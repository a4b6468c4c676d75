/*
 * Wraps one Baidu LocationClient behind start, stop and restart calls that share a single lock,
 * plus helpers to add listeners and to swap the client option. The init block builds the client,
 * installs the default option and registers the built-in listener. Every method that dereferences
 * client relies on that setup. setLocationOption stops a running client without restarting it, so
 * start() must be called again for the new option to take effect.
 */
package com.talvolio.map

import android.content.Context
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.talvolio.entity.MessageEvent
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import org.greenrobot.eventbus.EventBus

/**
 * Owns one LocationClient, created in init with a cached default option that requests a fix every
 * locationSeconds seconds. Each valid fix is stored in MyApp and announced as
 * MessageEvent(MyUtils.APP_LOCATION, "APP_LOCATION").
 */
class LocationService(locationContext: Context, locationSeconds: Int) {
    /**
     * Guards init, start, stop and restart; the listener and option setters, isStart and
     * requestHotSpotState run without it.
     */
    private val objLock = Any()
    private var mMyLocationListener: MyLocationListener? = null
    private var client: LocationClient? = null
    private var mOption: LocationClientOption? = null
    /**
     * Holds the last option passed to setLocationOption, or a blank one created by the option
     * getter; the client only sees it through setLocationOption.
     */
    private var diyOption: LocationClientOption? = null

    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            // A fix is kept only when both latitude and longitude differ from Double.MIN_VALUE; a
            // null or sentinel fix is dropped, with nothing stored or posted.
            if (location != null && location.latitude != Double.MIN_VALUE) {
                if (location.longitude != Double.MIN_VALUE) {
                    MyApp.setmBDLocation(location)
                    EventBus.getDefault().post(
                        MessageEvent(
                            MyUtils.APP_LOCATION,
                            "APP_LOCATION"
                        )
                    )
                }
            }

        }
    }

    /**
     * Returns false for a null listener instead of throwing; a non-null listener is added
     * alongside the built-in one, not in its place.
     */
    fun registerListener(listener: BDAbstractLocationListener?): Boolean {
        var isSuccess = false
        if (listener != null) {
            client!!.registerLocationListener(listener)
            isSuccess = true
        }
        return isSuccess
    }

    fun unregisterListener(listener: BDAbstractLocationListener?) {
        if (listener != null) {
            client!!.unRegisterLocationListener(listener)
        }
    }

    fun setLocationOption(option: LocationClientOption?): Boolean {
        var isSuccess = false
        if (option != null) {
            // The client is stopped before the option is swapped and is not restarted here.
            if (client!!.isStarted) client!!.stop()
            diyOption = option
            client!!.locOption = option
            isSuccess = true
        }
        return isSuccess
    }

    /**
     * Builds the option only on the first call and caches it in mOption, so secs counts only once;
     * init is its sole caller, passing locationSeconds.
     */
    private fun getDefaultLocationClientOption(secs: Int): LocationClientOption {
        if (mOption == null) {
            mOption = LocationClientOption()
            mOption!!.locationMode = LocationClientOption.LocationMode.Hight_Accuracy //可选，默认高精度，设置定位模式，高精度，低功耗，仅设备

            mOption!!.setCoorType("bd09ll") //可选，默认gcj02，设置返回的定位结果坐标系
            // Seconds become milliseconds, so locationSeconds 5 gives a 5000 ms interval.
            mOption!!.setScanSpan(secs * 1000) //可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的

            mOption!!.setIsNeedAddress(true) //可选，设置是否需要地址信息，默认不需要

            mOption!!.setIsNeedLocationDescribe(true) //可选，设置是否需要地址描述

            mOption!!.setNeedDeviceDirect(true) //可选，设置是否需要设备方向结果

            mOption!!.setLocationNotify(false) //可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果

            mOption!!.setIgnoreKillProcess(true) //可选，定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)

            mOption!!.setIsNeedLocationDescribe(true) //可选，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”

            mOption!!.setIsNeedLocationPoiList(true) //可选，设置是否需要POI结果，可以在BDLocation.getPoiList里得到

            mOption!!.SetIgnoreCacheException(false) //可选，设置是否收集Crash信息，默认收集，即参数为false

            mOption!!.setIsNeedAltitude(false) //可选，设置是否需要海拔高度信息，默认不需要，即参数为false

            mOption!!.priority = LocationClientOption.GpsFirst //可选，设置定位优先级--当前GPS定位优先
        }
        return mOption as LocationClientOption
    }

    /**
     * The returned object is not applied to the client until it is handed to setLocationOption.
     */
    val option: LocationClientOption
        get() {
            if (diyOption == null) {
                diyOption = LocationClientOption()
            }
            return diyOption!!
        }

    fun start() {
        synchronized(objLock) {
            // A client that is already running is left as is, so repeated start() calls have no
            // effect.
            if (client != null && !client!!.isStarted) {
                client!!.start()
            }
        }
    }

    fun restart() {
        synchronized(objLock) {
            // Unlike start(), this runs whether or not the client is started.
            if (client != null) {
                client!!.restart()
            }
        }
    }

    fun stop() {
        synchronized(objLock) {
            if (client != null && client!!.isStarted) {
                client!!.stop()
            }
        }
    }
    /**
     * Unlike start and stop, this reads the client state without taking objLock.
     */
    val isStart: Boolean get() {
        return client!!.isStarted;
    }

    fun requestHotSpotState(): Boolean{
        return client!!.requestHotSpotState();
    }

    init {
        synchronized(objLock) {
            // Init runs once per instance, so client is still null here and this branch always
            // executes.
            if (client == null) {
                mMyLocationListener = MyLocationListener();
                // Privacy consent is declared before the LocationClient is constructed on the next
                // line.
                LocationClient.setAgreePrivacy(true)
                client = LocationClient(locationContext)
                // The default option is installed before the listener is registered and before any
                // start() call.
                client!!.locOption = getDefaultLocationClientOption(locationSeconds)
                client!!.registerLocationListener(mMyLocationListener as BDAbstractLocationListener)
            }
        }
    }
}
