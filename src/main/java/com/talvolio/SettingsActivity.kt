/*
 * Shows the settings screen: two switches whose states are stored per member, and rows that open
 * the password reset and service agreement screens. initData reads each stored state before
 * attaching the change listener, then writes every later toggle back under the same key.
 * widgetClick handles the clicks that initListener registers and passes extras that the opened
 * screens read.
 */
package com.talvolio

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.talvolio.utils.MyUtils

import ke.core.activity.BaseActivity

/**
 * 配置界面
 */
class SettingsActivity : BaseActivity(R.layout.activity_settings, R.id.settings_title) {

    /**
     * 初始化页面布局控件
     */
    protected override fun initView() {

    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            //返回上一级
            R.id.common_back_rl -> closeActivity(this)
            //修改密码
            R.id.setting_modify_psw_ll -> {
                // The "ModifyPSW" value is this class's simple name; ResetPswActivity compares
                // against it to lock the phone field and to log out after a successful reset.
                val intent = Bundle()
                intent.putString("ModifyPSW", SettingsActivity::class.simpleName)
                openActivity(ResetPswActivity::class.java, intent)
            }
            //服务协议
            R.id.setting_service_agreement_ll -> {
                val bundle = Bundle()
                // Points WebViewActivity at a page bundled in the app's assets.
                bundle.putString("Web_Url", "file:///android_asset/web/protocal.html")
                bundle.putString("Web_Title", resources.getString(R.string.service_agreement))
                openActivity(WebViewActivity::class.java, bundle)
            }
        }
    }

    override fun initListener() {
        // 返回
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        // 修改密码
        findViewById<LinearLayout>(R.id.setting_modify_psw_ll).setOnClickListener(this)
        // 服务协议
        findViewById<LinearLayout>(R.id.setting_service_agreement_ll).setOnClickListener(this)
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.setting)

        // Keys are scoped by member id, so each account keeps its own setting; for example, member
        // id 42 gives "42_autoUpdate".
        val autoUpdateKey = MyUtils.obtainMemberId(this) + "_autoUpdate"
        // The stored state is applied before the listener is attached, so this initial assignment
        // does not write back.
        findViewById<SwitchCompat>(R.id.auto_check_updates_switch).isChecked =
            MyUtils.obtainAutoUpdateState(this, autoUpdateKey)
        initSwitchColor(findViewById(R.id.auto_check_updates_switch))
        findViewById<SwitchCompat>(R.id.auto_check_updates_switch).setOnCheckedChangeListener { _, isChecked ->
            MyUtils.updateAutoUpdateState(this@SettingsActivity, isChecked, autoUpdateKey)
        }

        // Uses the same per-member key pattern as auto update, with the "_pushState" suffix.
        val pushKey = MyUtils.obtainMemberId(this) + "_pushState"
        findViewById<SwitchCompat>(R.id.message_push_switch).isChecked =
            MyUtils.obtainPushState(this, pushKey)
        initSwitchColor(findViewById(R.id.message_push_switch))
        findViewById<SwitchCompat>(R.id.message_push_switch).setOnCheckedChangeListener { _, isChecked ->
            MyUtils.updatePushState(this@SettingsActivity, isChecked, pushKey)
        }
    }

    /**
     * Tints the thumb and track with two-entry ColorStateLists; the first matching state set wins,
     * so the empty fallback set must come last, or it would match every state.
     */
    private fun initSwitchColor(switchCompat: SwitchCompat) {
        val thumbActiveColor = resources.getColor(R.color.switchThumbActive)
        val thumbColor = resources.getColor(R.color.switchThumb)
        val trackActiveColor = resources.getColor(R.color.switchTrackActive)
        val trackColorColor = resources.getColor(R.color.switchTrack)

        // 创建颜色状态列表
        val thumbStates = arrayOf(
            intArrayOf(android.R.attr.state_checked),  // 选中时的状态
            intArrayOf()  // 默认状态
        )

        // Each index here pairs with thumbStates at the same index: the checked state uses
        // switchThumbActive, and any other state uses switchTrackActive.
        val thumbColors = intArrayOf(
            thumbActiveColor,  // 选中时的开关颜色
            trackActiveColor   // 默认状态下的开关颜色（未选中时颜色）
        )

        val thumbColorStateList = ColorStateList(thumbStates, thumbColors)
        DrawableCompat.setTintList(switchCompat.thumbDrawable, thumbColorStateList)

        // 创建颜色状态列表
        val trackStates = arrayOf(
            intArrayOf(android.R.attr.state_checked),  // 选中时的状态
            intArrayOf()  // 默认状态
        )

        // Pairs with trackStates in the same order: the checked state uses switchThumb, and any
        // other state uses switchTrack.
        val trackColors = intArrayOf(
            thumbColor,  // 选中时的开关颜色
            trackColorColor   // 默认状态下的开关颜色（未选中时颜色）
        )

        val trackColorStateList = ColorStateList(trackStates, trackColors)
        DrawableCompat.setTintList(switchCompat.trackDrawable, trackColorStateList) // 设置开关轨道颜色
    }
}
