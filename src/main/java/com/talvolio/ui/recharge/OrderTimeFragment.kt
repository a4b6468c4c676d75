/*
 * Lets the user choose immediate or scheduled charging, pick a start time for a scheduled charge,
 * check it, store the booking fields in the activity-scoped ChargeViewModel, and then move to the
 * payment screen after a short delay. The selected time lives in the `time` field as
 * "day,hour,minute", where a day of 1 means tomorrow. That string is filled either by the
 * DatePopup when it is dismissed, or by compareTime from the view model's lastOrderTime LiveData.
 * initView requests that value and initData observes it. widgetClick reads `orderModeType` to
 * decide whether parseTime must pass before navigation, and `navigationFlag` and the handler keep
 * only one delayed navigation pending at a time.
 */
package com.talvolio.ui.recharge

import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation

import com.talvolio.R
import com.talvolio.popupwindow.DatePopup
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.ChargeViewModel

import java.util.Calendar
import java.util.Date

import ke.core.fragment.BaseFragment

class OrderTimeFragment : BaseFragment(R.layout.fragment_order_time) {
    /**
     * Obtained from the activity, so the next screens in the same activity see the bookType,
     * orderTime and start/end times written here.
     */
    private lateinit var chargeViewModel: ChargeViewModel

    /**
     * Minutes between now and the chosen start time, as computed by parseTime. initView resets it
     * to 0.
     */
    var spaceTime = 0
    /**
     * Created on the fragment's thread, so posted navigation callbacks run on the main looper.
     */
    private val handler = Handler()
    /**
     * False while a delayed navigation is pending. Taps made during that window only re-enable
     * their button.
     */
    private var navigationFlag = true
    private val transitionDelay = 300L //延迟时间
    var orderModeType = 1//0--预约充电 1--直接充电
    private var flag = true
    /**
     * Empty until a time is picked or restored. Otherwise it holds "day,hour,minute", for example
     * "1,08,30" for 08:30 tomorrow.
     */
    var time = ""
    /**
     * Formatted once when the fragment is constructed, so compareTime's today/tomorrow decision
     * uses this instant and not the moment the LiveData arrives.
     */
    var curTime = MyUtils.ymdHmFormatter.format(Date(System.currentTimeMillis()))
    //后一天的时间
    var nextTime = MyUtils.ymdFormatter.format(Date(System.currentTimeMillis() + 86400000))
    //获取时间确定预约时间显示还是今天还是明天
    //当前时间
    var curHAM = curTime.split(" ")[1]

    override fun initView() {
        view?.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        chargeViewModel = ViewModelProviders.of(requireActivity()).get(ChargeViewModel::class.java)
        //界面初始化
        if (chargeViewModel.orderType == 0) {
            view?.findViewById<RelativeLayout>(R.id.fragment_order_time_normal_start_rl)!!.visibility = View.GONE
            view?.findViewById<RelativeLayout>(R.id.fragment_order_time_order_start_rl)!!.isEnabled = false
            view?.findViewById<Button>(R.id.fragment_order_time_money_person_btn)!!.text = "个人账户预约"
            view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.text = "企业账户预约"
            view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.visibility = View.GONE
            orderModeType = 0
        } else {
            view?.findViewById<RelativeLayout>(R.id.fragment_order_time_normal_start_rl)!!.visibility = View.VISIBLE
            view?.findViewById<RelativeLayout>(R.id.fragment_order_time_order_start_rl)!!.isEnabled = true
            view?.findViewById<Button>(R.id.fragment_order_time_money_person_btn)!!.text = "个人账户充电"
            view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.text = "企业账户充电"
            // The team-account button appears only when MyUtils.obtainTeamState reports true; the
            // same check is repeated when the immediate row is chosen.
            if (MyUtils.obtainTeamState(requireContext())) {
                view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.visibility = View.VISIBLE
            } else {
                view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.visibility = View.GONE
            }
            orderModeType = 1
        }

        // Clears the previous pick each time the view is built, so a stale time is neither shown
        // nor validated.
        chargeViewModel.currentPage.value = 1
        chargeViewModel.activityType = 1
        time = ""
        spaceTime = 0

        //进入预约页面初始化设置预约时间
        chargeViewModel.getLastOrderTime(requireContext())

    }

    override fun initData() {
        // bookMaxTime is in minutes. For example, 150 gives 2 hours and 30 minutes, while 120
        // drops the minutes part.
        val hours = chargeViewModel.bookMaxTime / 60
        val minutes = chargeViewModel.bookMaxTime % 60
        if (minutes > 0) {
            view?.findViewById<TextView>(R.id.fragment_order_time_tip_tv)!!.text = "* 最多预约未来${hours}小时${minutes}分钟"
        } else {
            view?.findViewById<TextView>(R.id.fragment_order_time_tip_tv)!!.text = "* 最多预约未来${hours}小时"
        }
        val sb = StringBuffer().append("预约充电说明").append(System.getProperty("line.separator"))
                .append("1、预约充电功能分为预约定时启动和预约占桩：").append(System.getProperty("line.separator"))
                .append("a.预约定时启动，需要您先把充电枪与汽车连接好，设置启动时间，输入支付金额，支付成功后开始预约充电。中途可在订单列表查询该订单，并可进行取消预约或立即充电操作。").append(System.getProperty("line.separator"))
                .append("b.预约占桩，若您有充电需求，未到达充电站前可进行预约占桩，设置预计到达充电站的时间，输入支付金额，支付成功后开始预约充电。中途可在订单列表查询该订单，并可进行取消预约或立即充电操作。").append(System.getProperty("line.separator"))
                .append("2、预约操作包含服务费，取消预约或预约过程中产生的费用依据运营商计费规则计算。").append(System.getProperty("line.separator"))
                .append("3、最终解释权归运营商所有。").append(System.getProperty("line.separator"))
        view?.findViewById<TextView>(R.id.fragment_order_time_notice_tv)!!.text = sb.toString()

        // An empty string restores the placeholder hint style. Any other value goes to
        // compareTime, which also sets `time`.
        chargeViewModel.lastOrderTime.observe(this, {
            if (it != "") {
                compareTime(it)
            } else {
                view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.text = "点击选择时间"
                view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.setTextColor(resources.getColor(R.color.textHintColor))
                view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.textSize = 12f
            }
        })
    }

    override fun initListener() {
        // The fragment is the listener for all five views, and widgetClick dispatches on their
        // ids.
        view?.findViewById<Button>(R.id.fragment_order_time_money_person_btn)!!.setOnClickListener(this)
        view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.setOnClickListener(this)
        view?.findViewById<RelativeLayout>(R.id.fragment_order_time_order_start_rl)!!.setOnClickListener(this)
        view?.findViewById<RelativeLayout>(R.id.fragment_order_time_normal_start_rl)!!.setOnClickListener(this)

    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.fragment_order_time_money_person_btn -> {
                // Disabled at once to block double taps. It is re-enabled on every exit path:
                // failed validation, a navigation already pending, or after the delayed
                // navigation.
                view?.findViewById<Button>(R.id.fragment_order_time_money_person_btn)!!.isEnabled = false
                //订单时间检验
                if (orderModeType == 0) {
                    // Only scheduled mode needs a valid future time. Immediate mode goes straight
                    // to bookType 0.
                    if (!parseTime()) {
                        view?.findViewById<Button>(R.id.fragment_order_time_money_person_btn)!!.isEnabled = true
                        showToast("时间选择有误，请重新选择时间")
                        return
                    }
                    // bookType 1 when the page was opened for booking only (orderType 0), and 2
                    // when the user switched to scheduled mode on the normal page.
                    if (chargeViewModel.orderType == 0) {
                        chargeViewModel.bookType = 1
                    } else {
                        chargeViewModel.bookType = 2
                    }
                } else {
                    chargeViewModel.bookType = 0//0--即刻充电
                }

                if (navigationFlag) {
                    navigationFlag = false
                    // Navigation runs 300 ms later. onDestroyView removes this callback if the
                    // view goes away first.
                    delayTransition(transitionDelay, {
                        Navigation.findNavController(requireView()).navigate(R.id.order_time_to_recharge_in_charge)
                        navigationFlag = true
                        view?.findViewById<Button>(R.id.fragment_order_time_money_person_btn)!!.isEnabled = true

                    })
                } else {
                    view?.findViewById<Button>(R.id.fragment_order_time_money_person_btn)!!.isEnabled = true
                }
            }
            R.id.fragment_order_time_money_team_btn -> {
                // The team path always books as immediate and skips parseTime; its button is
                // hidden whenever scheduled mode is selected.
                view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.isEnabled = false
                chargeViewModel.bookType = 0//0--即刻充电
                if (navigationFlag) {
                    navigationFlag = false
                    delayTransition(transitionDelay, {
                        Navigation.findNavController(requireView()).navigate(R.id.order_time_to_recharge_in_team)
                        navigationFlag = true
                        view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.isEnabled = true
                    })
                } else {
                    view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.isEnabled = true
                }
            }
            R.id.fragment_order_time_order_start_rl -> {
                // Only switches mode and the check icons; any chosen time is kept for a later
                // switch back.
                orderModeType = 0
                view?.findViewById<ImageView>(R.id.fragment_order_time_order_select_iv)!!.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.fragment_order_time_normal_select_iv)!!.visibility = View.GONE
                view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.visibility = View.GONE
            }
            R.id.fragment_order_time_normal_start_rl -> {
                orderModeType = 1
                view?.findViewById<ImageView>(R.id.fragment_order_time_order_select_iv)!!.visibility = View.GONE
                view?.findViewById<ImageView>(R.id.fragment_order_time_normal_select_iv)!!.visibility = View.VISIBLE
                if (MyUtils.obtainTeamState(requireContext())) {
                    view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.visibility = View.VISIBLE
                } else {
                    view?.findViewById<Button>(R.id.fragment_order_time_money_team_btn)!!.visibility = View.GONE
                }
            }
            R.id.fragment_order_time_order_time_tv -> {
                showDatePopup()
            }
        }
    }

    //防止用户选择错误的时间
    private fun parseTime(): Boolean {
        //如果获取到的时间不对，执行提示信息
        if (MyUtils.isEmpty(time)) {
            return false
        }
        // Any non-numeric part makes toInt throw, so the string must come from DatePopup or
        // compareTime.
        val array = time.split(",")
        if (array.isEmpty() || array.size <= 2) {
            return false
        }
        var result = 0
        // Example: "1,08,30" gives 8*60+30+1440 = 1950. At 22:00 the current minute count is 1320,
        // so spaceTime is 630.
        result += array[1].toInt() * 60
        result += array[2].toInt()
        if (array[0].toInt() == 1) {
            result += 24 * 60 * 1
        }
        //计算当前分钟
        val curCalendar = Calendar.getInstance()
        curCalendar.time = Date(System.currentTimeMillis())
        val curTimeMills = curCalendar.get(Calendar.HOUR_OF_DAY) * 60 + curCalendar.get(Calendar.MINUTE)
        spaceTime = result - curTimeMills

        //如果可预约时间大于充电时间
        if (spaceTime <= 0) {
            return false
        }
        if (spaceTime > chargeViewModel.bookMaxTime) {
            return false
        }
        chargeViewModel.orderTime = spaceTime
        //设置开始时间
        val startTime = MyUtils.ymdHmsFormatter.format(Date(System.currentTimeMillis()))
        chargeViewModel.orderStartTime = startTime
        //设置结束时间
        val endTime = MyUtils.ymdHmsFormatter.format(Date(System.currentTimeMillis() + spaceTime * 60 * 1000))
        chargeViewModel.orderEndTime = endTime
        return true
    }


    private fun showDatePopup() {
        // The popup is seeded with the current selection so it can open on it.
        val datePopup = DatePopup(requireActivity(), time)
        datePopup.setOnDismissListener {
            // An empty result is treated as a cancel, and the previous selection and label are
            // left as they were.
            val flag = MyUtils.isEmpty(datePopup.time)
            if (!flag) {
                this.time = datePopup.time
                val arr = this.time.split(",")
                if (arr.isNotEmpty() && arr.size > 2) {
                    val curTime = System.currentTimeMillis()
                    // Day 0 labels the time with today's date; any other day uses the date 24
                    // hours from now.
                    if (arr[0].toInt() == 0) {
                        view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.text = MyUtils.ymdFormatter.format(curTime) + " " + arr[1] + ":" + arr[2]
                    } else {
                        view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.text = MyUtils.ymdFormatter.format(curTime + 24 * 60 * 60 * 1000) + " " + arr[1] + ":" + arr[2]
                    }
                }
                // The highlighted style is applied even if the string had too few parts to rebuild
                // the label.
                view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.setTextColor(resources.getColor(R.color.colorPrimary))
                view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.textSize = 20f
            } else {
                // Restores the hint style only when nothing had been picked before the cancel.
                if (MyUtils.isEmpty(time)) {
                    view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.setTextColor(resources.getColor(R.color.textHintColor))
                    view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.textSize = 12f
                }
            }
        }
        datePopup.showAtLocation(requireActivity().window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * 延时转场
     */
    private fun delayTransition(delayMillis: Long, callback: () -> Unit) {
        handler.postDelayed({
            callback()
        }, delayMillis)
    }

    override fun onDestroyView() {
        // Drops any pending navigation so it cannot fire against a destroyed view, and resets the
        // guard for a recreated view.
        handler.removeCallbacksAndMessages(null)
        navigationFlag = true
        super.onDestroyView()
    }

    /**
     * Turns a saved "HH:mm…" time into a selection relative to the fragment's creation time.
     * Example: at 21:10 (1270), "08:30" (510) is not later, so it becomes "1,08,30" labelled with
     * tomorrow's date. "22:00" (1320) is later, so it becomes "0,22,00" for today. An equal minute
     * counts as tomorrow.
     */
    private fun compareTime(lastTime: String) {
        val curParts = curHAM.split(":")
        //当前时间的全部化为分钟数
        var curAllMinute = 0
        val curHour = curParts[0].toInt()
        val curMinute = curParts[1].toInt()
        curAllMinute = curHour * 60 + curMinute


        // 先得到后面预约时间的时和分 然后转化为分钟数
        val lastTimeParts = lastTime.split(":")
        var lastTimeAllMinute = -1
        // A value without a colon leaves -1, which shows the placeholder instead of a time.
        if (lastTimeParts.size >= 2) {
            val hour = lastTimeParts[0].toInt()
            val minutes = lastTimeParts[1].toInt()
            lastTimeAllMinute = hour * 60 + minutes
        }
        //获取时间确定预约时间显示还是今天还是明天
        if (lastTimeAllMinute < 0) {
            view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.text = "点击选择时间"
            view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.setTextColor(resources.getColor(R.color.textHintColor))
            view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.textSize = 12f
        } else {
            //如果预约时间转换为分钟数大于当前时间的分钟数 为今天

            if (curAllMinute >= lastTimeAllMinute) {
                this.time = "1," + lastTime.split(":")[0] + "," + lastTime.split(":")[1] + ""
                // substring(0, 5) assumes at least five characters, such as "08:30".
                view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.text = nextTime + " " + lastTime.substring(0, 5)
            } else {
                this.time = "0," + lastTime.split(":")[0] + "," + lastTime.split(":")[1] + ""
                view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.text = curTime.split(" ")[0] + " " + lastTime.substring(0, 5)
            }
            view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.setTextColor(resources.getColor(R.color.colorPrimary))
            view?.findViewById<TextView>(R.id.fragment_order_time_order_time_tv)!!.textSize = 20f
        }
    }
}
