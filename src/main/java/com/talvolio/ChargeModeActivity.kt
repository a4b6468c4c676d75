/*
 * Lets the user choose a charging level and, for the slow level only, an end time and an amount,
 * then hands that choice back to the caller as an activity result. initView reads the starting
 * Intent's extras. initData then derives the start time from the clock and the end time from the
 * passed string, and calls loadData to sync the widgets. Mode clicks change chargeLevel and rerun
 * loadData. selectEndTime recomputes endTime as an offset from beginTime, so initData must have
 * run first. commit packs the result Intent.
 */
package com.talvolio

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Paint
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import java.text.SimpleDateFormat
import java.util.Date
import ke.core.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_charge_mode.*

class ChargeModeActivity: BaseActivity(R.layout.activity_charge_mode, R.id.charge_mode_title) {
    // Epoch milliseconds captured in initData; every end time picked later is measured from this
    // instant.
    private var beginTime: Long = 0
    private var endTime: Long = 0
    private var beginHour = 0
    private var beginMinute = 0
    private var endHour = 0
    private var endMinute = 0
    // True when the end time falls later on the same day as beginTime; it arrives as an extra and
    // goes back out unchanged unless the picker resets it.
    private var todayFlag = false
    private var modeList = ArrayList<RelativeLayout>()
    // 0 = slow, 1 = fast, 2 = super
    private var chargeLevel = 1
    private var endTimeStr = ""
    // Used both to parse the incoming endTime extra and to format the outgoing one, so the two
    // strings share one pattern.
    private var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private var timeFormat = SimpleDateFormat("HH:mm")
    private var upMoney = 0.50

    override fun onBackPressed() {
        closeActivity(this)
    }

    // Mode clicks only set chargeLevel and refresh the widgets; nothing is returned until the
    // commit button is pressed.
    override fun widgetClick(v: View?) {
        when(v?.id){
            R.id.common_back_rl -> {closeActivity(this)}
            R.id.charge_mode_super_mode -> {
                chargeLevel = 2
                loadData()
            }
            R.id.charge_mode_fast_mode -> {
                chargeLevel = 1
                loadData()
            }
            R.id.charge_mode_slow_mode -> {
                chargeLevel = 0
                loadData()
            }
            R.id.slow_mode_end_time -> {
                selectEndTime()
            }
            R.id.commit_charge_mode_btn -> {
                commit()
            }
        }
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        charge_mode_super_mode.setOnClickListener(this)
        charge_mode_fast_mode.setOnClickListener(this)
        charge_mode_slow_mode.setOnClickListener(this)
        slow_mode_end_time.setOnClickListener(this)
        commit_charge_mode_btn.setOnClickListener(this)
    }

    override fun initView() {
        chargeLevel = intent.getIntExtra("chargeLevel", 1)
        endTimeStr = intent.getStringExtra("endTime")
        todayFlag = intent.getBooleanExtra("todayFlag", false)
        upMoney = intent.getDoubleExtra("upMoney", 0.50)
        slow_mode_end_time.paint.flags = Paint.UNDERLINE_TEXT_FLAG
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.charge_mode)
        modeList.add(charge_mode_super_mode)
        modeList.add(charge_mode_fast_mode)
        modeList.add(charge_mode_slow_mode)
        // The amount shown under super mode is whatever the caller passed, defaulting to 0.50.
        super_mode_up_money.text = upMoney.toString()
        beginTime = System.currentTimeMillis()
        var date = Date(beginTime)
        beginHour = date.hours
        beginMinute = date.minutes

        // With no end time passed, the end defaults to the current moment.
        if (!TextUtils.isEmpty(endTimeStr)) {
            date = dateFormat.parse(endTimeStr)
            endTime = date.time
            endHour = date.hours
            endMinute = date.minutes
        }else {
            endTime = beginTime
            endHour = beginHour
            endMinute = beginMinute
        }
        // The label prefix follows the passed todayFlag; it is not recomputed from endTime.
        if (todayFlag) {
            slow_mode_end_time.text = "今日" + timeFormat.format(endTime)
        }else {
            slow_mode_end_time.text = "明日" + timeFormat.format(endTime)
        }


        loadData()
    }

    // Exactly one mode is marked selected. The end time and amount fields are enabled only for
    // level 0, and any other level value leaves the widgets untouched.
    private fun loadData() {
        when(chargeLevel) {
            2 -> {
                charge_mode_super_mode.isSelected = true
                charge_mode_fast_mode.isSelected = false
                charge_mode_slow_mode.isSelected = false
                slow_mode_end_time.isEnabled = false
                slow_mode_charge_dl.isEnabled = false
            }
            1 -> {
                charge_mode_super_mode.isSelected = false
                charge_mode_fast_mode.isSelected = true
                charge_mode_slow_mode.isSelected = false
                slow_mode_end_time.isEnabled = false
                slow_mode_charge_dl.isEnabled = false
            }
            0 -> {
                charge_mode_super_mode.isSelected = false
                charge_mode_fast_mode.isSelected = false
                charge_mode_slow_mode.isSelected = true
                slow_mode_end_time.isEnabled = true
                slow_mode_charge_dl.isEnabled = true
            }
        }
    }

    private fun commit() {
        val intent = Intent()
        intent.putExtra("chargeLevel", chargeLevel)
        // End time, todayFlag and amount are sent only for the slow level.
        if (chargeLevel == 0) {
            val date = Date(endTime)
            endTimeStr = dateFormat.format(date)
            intent.putExtra("todayFlag", todayFlag)
            intent.putExtra("endTime", endTimeStr)
            // chargeDL is sent only when the field holds an integer string.
            slow_mode_charge_dl.text.toString().trim().toIntOrNull()?.let { intent.putExtra("chargeDL", it) }
        }
        // The result Intent is handed to closeActivity together with RESULT_OK.
        closeActivity(this, Activity.RESULT_OK, intent)

    }

    private fun selectEndTime() {
        TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hour, min ->
            // A time not after now means tomorrow
            todayFlag = hour > beginHour || (hour == beginHour && min > beginMinute)
            // Example for the tomorrow branch: begin at 22:00 and pick 06:15. The offset is (21600
            // + 86400 + 900 − 79200) × 1000 ms = 29700 s, which is 8 h 15 min after beginTime.
            endTime = beginTime + if (todayFlag) {
                (hour * 3600 + min * 60 - beginHour * 3600 - beginMinute * 60) * 1000
            } else {
                (hour * 3600 + 24 * 3600 + min * 60 - beginHour * 3600 - beginMinute * 60) * 1000
            }
            if (todayFlag) {
                slow_mode_end_time.text = "今日" + timeFormat.format(endTime)
            }else {
                slow_mode_end_time.text = "明日" + timeFormat.format(endTime)
            }
            // Stored so that reopening the picker starts at the last chosen time.
            endHour = hour
            endMinute = min
        }, endHour, endMinute, true) .show()
    }


}
