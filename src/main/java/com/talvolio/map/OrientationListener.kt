/*
 * Reads the orientation sensor and reports the azimuth in values[0] to a single callback, skipping
 * changes of one degree or less. start() fetches the sensor manager and registers this object, and
 * stop() unregisters it. stop() does nothing if start() never ran.
 */
package com.talvolio.map

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class OrientationListener(private val context:Context): SensorEventListener {
    private var onOrientationListener:OnOrientationListener ?= null

    //定义一个SensorManager对象实例
    private var sensorManager : SensorManager?=null
    private var sensor : Sensor?=null


    //记录上一时刻的方向
    private var lastX:Float =0.0F


    fun start(){
        //得到系统服务的实例
        sensorManager =context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        //得到Sensor的实例
        sensor=sensorManager!!.getDefaultSensor(Sensor.TYPE_ORIENTATION)

        //判断不为空
        if(sensor != null && sensorManager !=null){
            //注册监听
            sensorManager!!.registerListener(this,sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    //停止监听
    fun stop(){
        //判断不为空
        if(sensorManager !=null){
            //取消注册监听
            sensorManager!!.unregisterListener(this)
        }
    }


    override fun onSensorChanged(event: SensorEvent?) {
        val sensorType = event?.sensor?.type
        //判断传感器类型
        when(sensorType){
            Sensor.TYPE_ORIENTATION -> {
                val x = event!!.values[0]
                // For example, with lastX 10.0 a reading of 10.8 is suppressed and 11.5 is
                // reported. lastX updates either way, so drift in steps of one degree or less is
                // never reported.
                if(Math.abs(x - lastX) > 1.0){
                    onOrientationListener?.onOrientationChanged(x)
                }
                lastX=x
            }
        }
    }

    fun setOnOrientationListener(onOrientationListener: OnOrientationListener){
        this.onOrientationListener=onOrientationListener
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    fun interface OnOrientationListener{
        fun onOrientationChanged(x:Float)
    }
}
