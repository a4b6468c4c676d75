/*
 * Full-screen popup for picking a time of day and one of two day entries, reading and writing a
 * comma-separated day,hour,minute string. The constructor parses the incoming string into the
 * hour, minute and today fields, pushes them into the TimePicker and NumberPicker, and registers
 * listeners that copy every later change back into those fields. Confirm formats the fields into
 * time and dismisses; cancel only dismisses. The selection dividers of both pickers are restyled
 * through reflection.
 */
package com.talvolio.popupwindow

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.NumberPicker
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.TimePicker

import androidx.core.content.ContextCompat

import com.talvolio.R
import com.talvolio.utils.MyUtils

import java.util.Calendar

/**
 * DatePopupWindow的封装
 */

class DatePopup(mContext: Activity, time: String) : PopupWindow(mContext), View.OnClickListener {
    private val context: Context

    private var timePicker: TimePicker? = null
    private var numberPicker: NumberPicker? = null
    /**
     * hour, minute and today hold the current selection; the picker listeners update them and
     * onClick formats them.
     */
    private var hour: Int = 0
    private var minute: Int = 0
    private var today: Int = 0
    /**
     * Written only on confirm; cancel leaves the previous value.
     */
    var time: String = ""

    init {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        context = mContext
        val view = inflater.inflate(R.layout.popup_date, null)
        val h = mContext.windowManager.defaultDisplay.height
        val w = mContext.windowManager.defaultDisplay.width
        // 设置PopupWindow的View
        this.contentView = view
        // 设置PopupWindow弹窗的宽度
        this.width = w
        // 设置PopupWindow弹窗的高度
        this.height = h
        // 设置PopupWindow弹窗是否可获取焦点
        this.isFocusable = true
        this.setBackgroundDrawable(ColorDrawable(0x00000000))

        //初始化控件
        contentView.findViewById<TextView>(R.id.popup_date_cancel).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_date_confirm).setOnClickListener(this)
        timePicker = contentView.findViewById<View>(R.id.popup_date_tp) as TimePicker
        numberPicker = contentView.findViewById<View>(R.id.popup_date_np) as NumberPicker

        // Must run before the pickers are configured, since it fills the fields they are given.
        parseTime(time)

        //设置TimePicker
        timePicker!!.setIs24HourView(true)
        timePicker!!.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        timePicker!!.hour = hour
        timePicker!!.minute = minute
        // Registered after the initial values are set, so it only tracks later changes by the
        // user.
        timePicker!!.setOnTimeChangedListener { view, hourOfDay, minute ->
            this@DatePopup.hour = hourOfDay
            this@DatePopup.minute = minute
        }

        // Applies the divider style to the TimePicker's internal hour and minute wheels, found by
        // their platform view ids.
        setTimePicker()

        // 设置NumberPicker
        val days = arrayOf("今日", "明日")
        numberPicker!!.displayedValues = days
        numberPicker!!.minValue = 0
        numberPicker!!.maxValue = days.size - 1
        numberPicker!!.value = today
        numberPicker!!.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        // Without wrapping, the two-entry wheel stops at each end.
        numberPicker!!.setWrapSelectorWheel(false)
        numberPicker!!.setOnValueChangedListener { picker, oldVal, newVal -> today = newVal }
        setNumberPickerDivider(numberPicker!!)
    }

    /**
     * Empty input falls back to the current clock time with day index 0. Otherwise the string must
     * split on commas into at least three integers in day,hour,minute order. With fewer parts the
     * fields stay 0, and a non-numeric part makes parseInt throw NumberFormatException.
     */
    private fun parseTime(time: String) {
        if (MyUtils.isEmpty(time)) {
            val calendar = Calendar.getInstance()
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
            today = 0
        } else {
            val strings = time.split(",").toTypedArray()
            if (strings.size > 0 && strings.size > 2) {
                today = Integer.parseInt(strings[0])
                hour = Integer.parseInt(strings[1])
                minute = Integer.parseInt(strings[2])
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.popup_date_cancel -> dismiss()
            R.id.popup_date_confirm -> {
                // Hour and minute are zero-padded, so today=1, hour=8, minute=5 gives "1,08,05",
                // which parseTime reads back to the same numbers.
                this.time = today.toString() + "," + (if (hour < 10) "0$hour" else hour.toString() + "") + "," + if (minute < 10) "0$minute" else minute.toString() + ""
                dismiss()
            }
        }
    }

    private fun setTimePicker() {
        val hId = context.resources.getIdentifier("hour", "id", "android")
        val mId = context.resources.getIdentifier("minute", "id", "android")
        val hour = timePicker!!.findViewById<NumberPicker>(hId)
        val minute = timePicker!!.findViewById<NumberPicker>(mId)

        setNumberPickerDivider(hour)
        setNumberPickerDivider(minute)
    }

    /**
     * Matches NumberPicker's declared fields by name and uses reflection to set mSelectionDivider
     * to a gray color drawable and mSelectionHeight to 3; an IllegalAccessException is only
     * printed and that field keeps its value.
     */
    private fun setNumberPickerDivider(numberPicker: NumberPicker) {
        val pickerFields = NumberPicker::class.java.declaredFields
        for (pf in pickerFields) {
            if (pf.name == "mSelectionDivider") {
                pf.isAccessible = true
                try {
                    val colorDrawable = ColorDrawable(ContextCompat.getColor(context, R.color.gray))
                    pf.set(numberPicker, colorDrawable)
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }

            }
            if (pf.name == "mSelectionHeight") {
                pf.isAccessible = true
                try {
                    pf.set(numberPicker, 3)
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }

            }
            numberPicker.invalidate()
        }
    }
}
