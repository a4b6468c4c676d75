/*
 * Shows the user's bound charging piles as a list, one row per pile with a strip of gun entries,
 * and lets the user start or stop charging on a gun. The activity asks DrawerViewModel to load the
 * list or to start or stop a gun. It then reacts to the bindStation, bindStationStart and
 * bindStationEnd LiveData, and each observer first dismisses the loading dialog. A shared Handler
 * schedules delayed reloads from the refresh button and after a stop. Its pending posts are
 * cleared in onDestroy.
 */
package com.talvolio.ui.drawer

import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.R
import com.talvolio.entity.ItemHomeStationEntity
import com.talvolio.popupwindow.BindStationEndPopupWindow
import com.talvolio.popupwindow.ShowContextPopupWindow
import com.talvolio.ui.home.ChargingActivity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH

import kotlinx.android.synthetic.main.activity_home_station.*

/**
 * 功能：绑定桩列表
 */
class HomeStationActivity : BaseActivity(R.layout.activity_home_station) {

    private lateinit var myAdapter: MyAdapter
    private lateinit var drawerViewModel: DrawerViewModel
    // Posts the delayed list reloads from widgetClick and delayQuery. onDestroy clears every
    // pending post, so no reload fires after the activity is gone.
    private val handler = Handler()

    override fun initConfig() {
        setTitleViewID(R.id.home_station_title)
    }

    override fun initView() {
        //按 MyApp.bgBlack 给整个窗口设置绘制滤镜
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        // The ViewModel is scoped to this activity, so all three observers and the adapter's click
        // handlers share one instance and one errorInfo.
        drawerViewModel = ViewModelProviders.of(this).get(DrawerViewModel::class.java)
        myAdapter = MyAdapter()

        home_station_rv.layoutManager = LinearLayoutManager(this)
        home_station_rv.addItemDecoration(MyItemDecoration(0, 0, 0, 30))
        home_station_rv.adapter = myAdapter
    }

    override fun initData() {
        // The load is requested before the observers are attached. Its result still reaches the
        // bindStation observer once it is posted to the LiveData.
        drawerViewModel.loadBindStation(this)
        // A null list is the failure case, and errorInfo is shown in its place. A non-null list
        // fully replaces the adapter's contents.
        drawerViewModel.bindStation.observe(this, Observer {
            LoadingManager.dissmissLoading()
            if (it != null) {
                // The old rows are cleared and the adapter notified before the new list is set.
                // The list is first converted by MyUtils.transListToLinkedList.
                myAdapter.removeAll()
                myAdapter.notifyDataSetChanged()
                myAdapter.setList(MyUtils.transListToLinkedList(it))
            } else {
                showToast(drawerViewModel.errorInfo)
            }
        })
        drawerViewModel.bindStationStart.observe(this, Observer {
            LoadingManager.dissmissLoading()
            // On success, ChargingActivity receives the pile's serialnumber and this class's
            // simple name as activityType, and this screen closes.
            if (it != null) {
                val bundle = Bundle()
                bundle.putString("serialnumber", it.serialnumber)
                bundle.putString("activityType", HomeStationActivity::class.simpleName)
                openActivity(ChargingActivity::class.java, bundle)
                closeActivity(this)
            } else {
                showToast(drawerViewModel.errorInfo)
            }
        })
        drawerViewModel.bindStationEnd.observe(this, Observer {
            LoadingManager.dissmissLoading()
            if (it != null) {
                val bindStationEndPopupWindow = BindStationEndPopupWindow(this, it)
                // The reload waits until the user dismisses the stop-result popup. It then runs
                // three times: at once, then 3 s and 5 s later.
                bindStationEndPopupWindow.setOnDismissListener {
                    //刷新列表，并在3秒和5秒后再各刷新一次
                    drawerViewModel.loadBindStation(this)
                    delayQuery(3)
                    delayQuery(5)
                }
                bindStationEndPopupWindow.showAtLocation(this.window.decorView, Gravity.BOTTOM, 0, 0)
            } else {
                showToast(drawerViewModel.errorInfo)
            }
        })
    }

    override fun initListener() {
        home_station_back_rl.setOnClickListener(this)
        home_station_refresh_rl.setOnClickListener(this)
    }

    override fun widgetClick(view: View?) {
        // The view is force-unwrapped, so this assumes the click always comes with a view.
        when (view!!.id) {
            R.id.home_station_back_rl -> closeActivity(this)
            R.id.home_station_refresh_rl -> {
                // The loading dialog stays up during the 2000 ms delay and the load. It is only
                // dismissed by the bindStation observer when a result arrives.
                LoadingManager.showLoading(this, "正在加载请稍后...")
                handler.postDelayed({
                    drawerViewModel.loadBindStation(this)
                }, 2000)
            }
        }
    }

    // The row's views are looked up once in getViewHolder and kept here, so rebinding doesn't
    // search the layout again.
    inner class MyViewHolder(itemView: View?) : BaseRecyclerVH(itemView) {
        var stationNum: TextView? = null
        var gunLL: LinearLayout? = null
    }

    inner class MyAdapter : BaseRecyclerAdapter() {
        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(this@HomeStationActivity).inflate(R.layout.item_home_station, parent, false)
            val holder = MyViewHolder(view)
            holder.stationNum = view.findViewById(R.id.item_home_station_num_tv)
            holder.gunLL = view.findViewById(R.id.item_home_station_gun_ll)
            return holder
        }

        /**
         * A row can be rebound with a different pile, so the gun strip is emptied before it is
         * rebuilt from this entity.
         */
        override fun setVHData(holder: RecyclerView.ViewHolder?, data: Any?, position: Int) {
            val myViewHolder = holder as MyViewHolder
            val it = data as ItemHomeStationEntity

            myViewHolder.stationNum!!.text = "桩体号：" + it.pileCode

            myViewHolder.gunLL!!.removeAllViews()
            // pileGunArray is force-unwrapped, so every entity is expected to carry a gun array.
            // An empty array leaves the strip with no guns.
            if (it.pileGunArray!!.isNotEmpty()) {
                for (i in 0..it.pileGunArray!!.size - 1) {
                    //枪口Item
                    val gunView = LayoutInflater.from(this@HomeStationActivity).inflate(R.layout.item_home_station_gun, null, false);
                    val gunIV = gunView.findViewById<ImageView>(R.id.item_home_station_gun_iv)
                    val gunTV = gunView.findViewById<TextView>(R.id.item_home_station_gun_tv)
                    val gunBTN = gunView.findViewById<Button>(R.id.item_home_station_gun_btn)
                    //垂直分割线
                    val dividedLine = LayoutInflater.from(this@HomeStationActivity)
                            .inflate(R.layout.divided_line_vertical_light, null, false)
                    // The divider gets 30 px of horizontal padding on each side.
                    dividedLine.setPadding(30, 0, 30, 0)

                    // A pileStatus of 1 gives the normal icon and text colour, and the button
                    // follows gunStatus. Any other pileStatus greys the entry and disables the
                    // button whatever gunStatus is.
                    if (it.pileGunArray!![i].pileStatus == 1) {
                        gunIV.setImageDrawable(resources.getDrawable(R.drawable.item_station_detail_pile))
                        gunTV.setTextColor(resources.getColor(R.color.textColorPrimary))
                        gunTV.text = it.pileGunArray!![i].pileGunName
                        // gunStatus 2 shows the start label and 3 the stop label, both enabled.
                        // Any other value shows the start label disabled.
                        when (it.pileGunArray!![i].gunStatus.toInt()) {
                            2 -> {
                                gunBTN.text = "启动充电"
                                gunBTN.isEnabled = true
                            }
                            3 -> {
                                gunBTN.text = "结束充电"
                                gunBTN.isEnabled = true
                            }
                            else -> {
                                gunBTN.text = "启动充电"
                                gunBTN.isEnabled = false
                            }
                        }
                    } else {
                        gunIV.setImageDrawable(resources.getDrawable(R.mipmap.icon_offline_pile))
                        gunTV.setTextColor(resources.getColor(R.color.hint_text))
                        gunTV.text = it.pileGunArray!![i].pileGunName
                        gunBTN.text = "启动充电"
                        gunBTN.isEnabled = false
                    }

                    // The click reads gunStatus again from the same entity and gun index captured
                    // for this row. Only 2 and 3 act, matching the enabled cases above.
                    gunBTN.setOnClickListener { _ ->
                        when (it.pileGunArray!![i].gunStatus.toInt()) {
                            2 -> {
                                val showContextPopupWindow = ShowContextPopupWindow(this@HomeStationActivity, "确定是否开始充电？")
                                showContextPopupWindow.setOnDismissListener {
                                    // The action runs only if the confirmation popup recorded a
                                    // positive result before closing. Dismissing it any other way
                                    // does nothing.
                                    if (showContextPopupWindow.result) {
                                        LoadingManager.showLoading(this@HomeStationActivity, "正在启动请稍后...")
                                        drawerViewModel.bindStationStart(
                                                this@HomeStationActivity,
                                                it.pileCode,
                                                it.pileGunArray!![i].gunId)
                                    }
                                }
                                showContextPopupWindow.showAtLocation(this@HomeStationActivity.window.decorView, Gravity.BOTTOM, 0, 0)
                            }
                            3 -> {
                                val showContextPopupWindow = ShowContextPopupWindow(this@HomeStationActivity, "确定是否结束充电？")
                                showContextPopupWindow.setOnDismissListener {
                                    if (showContextPopupWindow.result) {
                                        LoadingManager.showLoading(this@HomeStationActivity, "正在停止请稍后...")
                                        // The stop result arrives through the bindStationEnd
                                        // observer. Its popup then triggers the staggered reloads.
                                        drawerViewModel.bindStationEnd(
                                                this@HomeStationActivity,
                                                it.pileCode,
                                                it.pileGunArray!![i].gunId)
                                    }
                                }
                                showContextPopupWindow.showAtLocation(this@HomeStationActivity.window.decorView, Gravity.BOTTOM, 0, 0)
                            }
                        }
                    }

                    myViewHolder.gunLL!!.addView(gunView)
                    // Dividers go only between guns. For three guns the strip is gun, divider,
                    // gun, divider, gun. A divider is still inflated for the last gun but never
                    // added.
                    if (i < it.pileGunArray!!.size - 1) {
                        myViewHolder.gunLL!!.addView(dividedLine)
                    }
                }
            }
        }
    }

    // time is in seconds. delayQuery(3) posts a reload 3000 ms later on the shared handler.
    private fun delayQuery(time: Long) {
        handler.postDelayed({
            //刷新列表
            drawerViewModel.loadBindStation(this)
        }, time * 1000)
    }

    override fun onDestroy() {
        // Passing null removes every callback and message on this handler, including reloads still
        // waiting from delayQuery or the refresh button.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
