/*
 * Lets the user pick one of three charge levels and, for the slow level, an end time, then returns
 * the choice to the caller as a result. Incoming extras seed the level, end time, today/tomorrow
 * flag and surcharge, and initData turns the end-time string into hour, minute and epoch millis.
 * Clicks on the mode rows change chargeLevel and call loadData, which redraws selection and turns
 * the end-time controls on or off. The time picker works out endTime as an offset from beginTime.
 * commit reads endTime, so it must be set before the result is sent.
 */
package com.talvolio.ui.recharge

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Paint
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout

import com.talvolio.R
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.widget.FolderTextView

import java.text.SimpleDateFormat
import java.util.Date

import ke.core.activity.BaseActivity

import kotlinx.android.synthetic.main.activity_charge_mode.*

class ChargeModeActivity : BaseActivity(R.layout.activity_charge_mode), FolderTextView.OnFoldListener {
    // Hour and minute of the moment the screen opened; the picker compares against these to decide
    // today or tomorrow.
    private var beginHour: Int = 0
    private var beginMinute: Int = 0
    private var todayFlag = false
    private var beginTime: Long = 0
    // Holds the three mode rows, filled in initData.
    private var modeList: MutableList<RelativeLayout> = ArrayList()
    // 0 is slow, 1 is fast, 2 is super, going by the click handlers; defaults to fast.
    private var chargeLevel = 1
    private var endHour: Int = 0
    private var endMinute: Int = 0
    private var endTimeStr: String = ""
    private var endTime: Long = 0
    // The same pattern parses the incoming endTime extra and formats the outgoing one, so both
    // sides must agree on it.
    private var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private var timeFormat = SimpleDateFormat("HH:mm")
    // Surcharge shown on the super row, replaced by the upMoney extra.
    private var upMoney = 0.5;
    override fun initConfig() {
        setTitleViewID(R.id.charge_mode_title)
    }


    override fun initView() {
        window.decorView?.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        try {
            // Missing extras fall back to the defaults given here, and a failure only shows a
            // toast, so the screen still opens.
            chargeLevel = intent.getIntExtra("chargeLevel", 1)
            endTimeStr = intent.getStringExtra("endTime") ?: ""
            todayFlag = intent.getBooleanExtra("todayFlag", false)
            upMoney = intent.getDoubleExtra("upMoney", 0.5)
        } catch (e: Exception) {
            showToast(e.message)
        }
        slow_mode_end_time.paint.flags = Paint.UNDERLINE_TEXT_FLAG
    }

    override fun initData() {
        common_title_tv?.text = getString(R.string.charge_mode)
        modeList.add(charge_mode_super_mode)
        modeList.add(charge_mode_fast_mode)
        modeList.add(charge_mode_slow_mode)

        super_mode_up_money.text = upMoney.toString()
        // One snapshot of now serves as the base for every later endTime calculation.
        beginTime = System.currentTimeMillis()
        var beginDate = Date(beginTime)
        beginHour = beginDate.hours
        beginMinute = beginDate.minutes
        if (!TextUtils.isEmpty(endTimeStr)) {
            // endTimeStr must follow dateFormat's pattern.
            var endDate = dateFormat.parse(endTimeStr)
            endTime = endDate.time
            endHour = endDate.hours
            endMinute = endDate.minutes
        } else {
            // With no end time given, endTime equals beginTime, which commit later reads as "none
            // chosen".
            endTime = beginTime
            endHour = beginHour
            endMinute = beginMinute
        }
        // The prefix comes from the caller's flag, not from comparing endTime with now.
        if (todayFlag) {
            slow_mode_end_time?.text = "今日" + timeFormat.format(endTime)
        } else {
            slow_mode_end_time?.text = "明日" + timeFormat.format(endTime)
        }
        loadData()
    }

    override fun initListener() {
        common_back_rl?.setOnClickListener(this)
        charge_mode_super_mode?.setOnClickListener(this)
        charge_mode_fast_mode?.setOnClickListener(this)
        charge_mode_slow_mode?.setOnClickListener(this)
        slow_mode_end_time?.setOnClickListener(this)
        commit_charge_mode_btn?.setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when (v?.id) {
            R.id.common_back_rl -> closeActivity(this@ChargeModeActivity)
            R.id.charge_mode_super_mode->{
                chargeLevel =2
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
            R.id.slow_mode_end_time -> selectEndTime()
            R.id.commit_charge_mode_btn -> commit()
        }
    }

    // Exactly one row is marked selected, and the slow-only end-time controls are enabled just for
    // level 0; other values leave the views unchanged.
    private fun loadData() {
        when (chargeLevel) {
            0 -> {
                charge_mode_super_mode.isSelected = false
                charge_mode_fast_mode.isSelected = false
                charge_mode_slow_mode.isSelected = true
                slow_mode_end_time.isEnabled = true
                slow_mode_charge_dl.isEnabled = true
            }
            1 -> {
                charge_mode_super_mode.isSelected = false
                charge_mode_fast_mode.isSelected = true
                charge_mode_slow_mode.isSelected = false
                slow_mode_end_time.isEnabled = false
                slow_mode_charge_dl.isEnabled = false
            }
            2->{
                charge_mode_super_mode.isSelected = true
                charge_mode_fast_mode.isSelected = false
                charge_mode_slow_mode.isSelected = false
                slow_mode_end_time.isEnabled = false
                slow_mode_charge_dl.isEnabled = false
            }
        }
    }

    private fun commit() {
        commit_charge_mode_btn.isEnabled = false
        var intent = Intent()
        intent.putExtra("chargeLevel", chargeLevel)
        // End time and day flag are sent only for the slow level.
        if (chargeLevel == 0) {
            // If nothing was chosen, the end time is pushed a full day (86,400,000 ms) past the
            // opening moment.
            if (endTime == beginTime) {
                endTime += 24 * 60 * 60 * 1000
            }
            var endDate = Date(endTime)
            endTimeStr = dateFormat.format(endDate)
            intent.putExtra("todayFlag", todayFlag)
            intent.putExtra("endTime", endTimeStr)
        }

        closeActivity(this@ChargeModeActivity, Activity.RESULT_OK, intent)
    }

    private fun selectEndTime() {
        val dialog = TimePickerDialog(
            this,
            { _, hour, minute ->
                // a time not after now is taken as tomorrow
                todayFlag = !((hour < beginHour) or ((hour == beginHour) and (minute <= beginMinute)))
                // Offset in seconds between the picked time and the opening time, times 1000.
                // Example: opened 22:30, picked 06:15 gives tomorrow, so (30·3600 + 900 − 79200 −
                // 1800)·1000 = 27,900,000 ms, i.e. 7 h 45 min.
                endTime = beginTime + (if (todayFlag) {
                    ((3600 * hour + 60 * minute - 3600 * beginHour - 60 * beginMinute)) * 1000
                } else {
                    ((24 + hour) * 3600 + 60 * minute - 3600 * beginHour - 60 * beginMinute) * 1000
                })
                if (todayFlag) {
                    slow_mode_end_time?.text = "今日" + timeFormat.format(endTime)
                } else {
                    slow_mode_end_time?.text = "明日" + timeFormat.format(endTime)
                }
                // Kept so the next picker opens at the last chosen time.
                endHour = hour
                endMinute = minute
            },
            endHour,
            endMinute,
            true
        )
        dialog.show()
    }

    override fun onFold(isFolded: Boolean) {
    }
}
