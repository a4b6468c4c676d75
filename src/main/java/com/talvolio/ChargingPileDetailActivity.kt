/*
 * Shows the details of one charging pile and lets the user pick one of its guns, either to start a
 * recharge or to switch an ongoing session to another gun. The pile code, and optionally a serial
 * number, arrive through the launching intent. Each onResume and each tap on the refresh icon
 * fetches the pile detail, fills the text views, stores the operator, model and up-money values,
 * and hands the gun list to the grid adapter. A tap on a gun then either opens a recharge screen
 * with those stored values or, when a serial number is present, calls the change-gun service and
 * opens the charging screen on success.
 */
package com.talvolio

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.GunItemEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.PileDetailEntity
import com.talvolio.popupwindow.ShowAccountTypePopupWindow
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

import kotlinx.android.synthetic.main.activity_charging_pile_detail.*

class ChargingPileDetailActivity : BaseActivity(R.layout.activity_charging_pile_detail, R.id.pile_detail_title), OnItemClickListener {

    // Created in initView, so initListener's non-null assertion only holds if initView has run
    // before it.
    private var myAdapter: MyAdapter? = null
    // These three keep their defaults (0, 1, 1.0) until loadData succeeds, so a gun tapped before
    // the first response passes the defaults on to the recharge screen.
    private var operatorId = 0
    private var pileCode = ""
    private var changeGunFlag = false
    // Stays empty unless changeGunFlag is set; its emptiness, not the flag, decides between the
    // recharge and change-gun paths in onItemClick.
    private var serialnumber = ""
    private var pileModel = 1
    private var upMoney = 1.0

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        pile_detail_refresh_iv.setOnClickListener(this)
        myAdapter!!.setOnItemClickListener(this)
    }

    override fun initView() {
        // The pileCode extra must be present, since a null would not fit the non-null String
        // field.
        pileCode = intent.getStringExtra("pileCode")
        changeGunFlag = intent.getBooleanExtra("changeGunFlag", false)
        if (changeGunFlag) {
            // Read only when changeGunFlag is true, so a serialnumber extra sent without the flag
            // is ignored.
            serialnumber = intent.getStringExtra("serialnumber")
        }

        common_title_tv.text = getString(R.string.pile_detail)

        // Two columns of guns, each spaced by the decoration's 10-unit margins.
        gun_grid_recycler.layoutManager = GridLayoutManager(this, 2)
        gun_grid_recycler.addItemDecoration(MyItemDecoration(10, 10, 10, 10))
        myAdapter = MyAdapter(this)
        gun_grid_recycler.adapter = myAdapter
    }

    override fun widgetClick(v: View?) {
        when (v?.id) {
            R.id.pile_detail_refresh_iv -> {
                loadData()
            }

            R.id.common_back_rl -> {
                closeActivity(this)
            }
        }
    }

    override fun onItemClick(v: View?, item: Any?, position: Int, id: Long) {
        val gunItemEntity = item as GunItemEntity
        // A gun is usable when type 1 has state 2, or when type 2 has state 0, 1 or 2; for example
        // type 2 with state 1 passes, while type 1 with state 1 falls through to the unusable
        // toast. These are the same cases in which the adapter shows the normal background.
        if ((gunItemEntity.gunType == 1.toByte() && gunItemEntity.gunState == 2.toByte()) or
            (gunItemEntity.gunType == 2.toByte() && gunItemEntity.gunState == 2.toByte()) or
            (gunItemEntity.gunType == 2.toByte() && gunItemEntity.gunState == 1.toByte()) or
            (gunItemEntity.gunType == 2.toByte() && gunItemEntity.gunState == 0.toByte())
        ) {
            //正常的时候
            //如果换枪标记为false,则去充值界面
            if (TextUtils.isEmpty(serialnumber)) {

                //去充值界面
                val bundle = Bundle()
                // Values copied here come from the last successful loadData.
                bundle.putInt("operatorId", operatorId)
                bundle.putString("pileCode", pileCode)
                bundle.putString("gunId", gunItemEntity.gunId)
                bundle.putInt("pileModel", pileModel)
                bundle.putDouble("upMoney", upMoney)
                // Only when the team state is set does the user choose an account type; otherwise
                // the charge-account recharge screen opens directly.
                if (MyUtils.obtainTeamState(this)) {
                    //选择账户类型
                    val showAccountTypePopupWindow = ShowAccountTypePopupWindow(this)
                    showAccountTypePopupWindow.showAtLocation(
                        window.decorView,
                        Gravity.CENTER,
                        0,
                        0
                    )

                    // The choice is read when the popup is dismissed: type 0 opens the
                    // charge-account recharge, and any other value opens the team recharge.
                    showAccountTypePopupWindow.setOnDismissListener {
                        if (showAccountTypePopupWindow.getAccountType() == 0) {
                            openActivity(RechargeInChargeActivity::class.java, bundle)
                        } else {
                            openActivity(RechargeInTeamActivity::class.java, bundle)
                        }
                    }
                } else {
                    openActivity(RechargeInChargeActivity::class.java, bundle)
                }

            } else {
                //如果换枪标记为true，则去换枪接口
                val httpParams = MyHttpParams()
                httpParams.put("memberId", MyUtils.obtainMemberId(this))
                httpParams.put("serialnumber", serialnumber)
                httpParams.put("pileCode", pileCode)
                // The gun id is sent as an Int, so it must be a numeric string.
                httpParams.put("gunId", gunItemEntity.gunId!!.toInt())
                MyHttpUtils.getChangeGun(
                    this, httpParams, object : MyHttpCallBack() {
                        override fun onStart() {
                            super.onStart()
                            //显示加载进度条
                            LoadingManager.showLoading(
                                this@ChargingPileDetailActivity,
                                getString(R.string.loading_wait)
                            )
                        }

                        override fun onSuccess(string: String?) {
                            val parseObject = JSONObject.parseObject(
                                string,
                                HttpResponseEntity::class.java
                            )
                            // Only errorCode 0 counts as success; any other code shows the
                            // server's errorInfo and stays on this screen.
                            if (parseObject.errorCode == 0) {
                                showToast("换枪成功！！")
                                val bundle = Bundle()
                                bundle.putString("serialnumber", serialnumber)
                                // The charging screen receives this activity's simple class name,
                                // so it can tell which screen launched it.
                                bundle.putString(
                                    "activityType",
                                    ChargingPileDetailActivity::class.simpleName
                                )
                                openActivity(ChargingActivity::class.java, bundle)
                            } else {
                                showToast(parseObject.errorInfo)
                            }
                            //让加载进度条消失
                            LoadingManager.dissmissLoading()
                        }

                        override fun onFailure(msg: String?) {
                            //让加载进度条消失
                            LoadingManager.dissmissLoading()
                            showToast(getString(R.string.connect_server_failed))
                        }
                    }
                )
            }
        } else {
            showToast("该充电枪不可使用")
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the gun states after returning from a recharge or
        // charging screen.
        loadData()
    }

    //加载充电桩单页信息
    private fun loadData() {
        val httpParams = MyHttpParams()
        // The pile code from the intent is the only request parameter.
        httpParams.put("pileCode", pileCode)
        MyHttpUtils.getPileDetail(this, httpParams, object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                //显示加载进度条
                LoadingManager.showLoading(this@ChargingPileDetailActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(string: String?) {
                val parseObject = JSONObject.parseObject(string, HttpResponseEntity::class.java)
                if (parseObject.errorCode == 0) {
                    // The detail is parsed in a second step from the response's data field.
                    val pileDetailEntity = JSONObject.parseObject(
                        parseObject.data,
                        PileDetailEntity::class.java
                    )

                    operatorId = pileDetailEntity.operatorId
                    pileModel = pileDetailEntity.pileModel
                    upMoney = pileDetailEntity.upMoney

                    pile_detail_pile_code_tv.text = pileDetailEntity.pileCode
                    pile_detail_service_rate_tv.text = pileDetailEntity.serviceRate
                    pile_detail_station_tv.text = pileDetailEntity.stationName
                    pile_detail_pile_type_tv.text = pileDetailEntity.acDcType
                    pile_detail_voltage_range_tv.text = pileDetailEntity.voltageScope
                    pile_detail_price_tv.text = pileDetailEntity.rate
                    // A null or empty gun list leaves the adapter's previous list in place instead
                    // of clearing it.
                    if (pileDetailEntity.gunList != null && !pileDetailEntity.gunList!!.isEmpty()) {
                        // The list is converted to a LinkedList before it is handed to the
                        // adapter.
                        myAdapter!!.setList(MyUtils.transListToLinkedList(pileDetailEntity.gunList))
                    }
                } else {
                    showToast(parseObject.errorInfo)
                }
                //让加载进度条消失
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(msg: String?) {
                //让加载进度条消失
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        })
    }

    override fun initData() {
    }

    // Builds a grid cell per gun and picks its background from gun type and state.
    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {
        override fun getViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {
            val inflate = LayoutInflater.from(context).inflate(R.layout.item_gun, parent, false)
            // View references are looked up once here and kept in the holder, so setVHData does
            // not search the layout again.
            val myViewHolder = MyViewHolder(inflate!!)
            myViewHolder.gunId = inflate.findViewById(R.id.item_gun_id_tv)
            myViewHolder.relativeLayout = inflate.findViewById(R.id.item_gun_rl)
            myViewHolder.gunDescribe = inflate.findViewById(R.id.item_gun_status_tv)
            return myViewHolder
        }

        override fun setVHData(holder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            val gunItemEntity = item as GunItemEntity
            val myViewHolder = holder as MyViewHolder
            parseRLState(myViewHolder.relativeLayout, gunItemEntity.gunState, gunItemEntity.gunType)
            // The gun id must parse as an Int before it is passed to numToAZ for display.
            myViewHolder.gunId!!.text = MyUtils.numToAZ(gunItemEntity.gunId!!.toInt())
            myViewHolder.gunDescribe!!.text = gunItemEntity.gunStateView
        }

        //为相对布局添加背景
        private fun parseRLState(relativeLayout: RelativeLayout?, gunState: Byte?, gunType: Byte?) {
            // A type other than 1 or 2 matches no branch, so the recycled cell keeps whatever
            // background it last had.
            when (gunType) {
                2.toByte() -> {
                    //电瓶车
                    parseBikeState(relativeLayout, gunState)
                }
                1.toByte() -> {
                    //汽车
                    parseCarState(relativeLayout, gunState)
                }
            }
        }

        //小车的状态和背景
        private fun parseCarState(relativeLayout: RelativeLayout?, gunState: Byte?) {
            // For type 1 guns only state 2 gets the normal background; every other state, null
            // included, gets the disabled one.
            when (gunState) {
                2.toByte() -> {//空闲
                    relativeLayout?.setBackgroundResource(R.drawable.car_normal)
                }

                else -> {//禁用
                    relativeLayout?.setBackgroundResource(R.drawable.car_disable)
                }
            }
        }

        //电瓶车的状态和背景
        private fun parseBikeState(relativeLayout: RelativeLayout?, gunState: Byte?) {
            // For type 2 guns states 0, 1 and 2 all share the normal background, and any other
            // value, null included, gets the disabled one.
            when (gunState) {
                2.toByte() -> {//空闲
                    relativeLayout?.setBackgroundResource(R.drawable.bike_normal)
                }
                1.toByte() -> {
                    relativeLayout?.setBackgroundResource(R.drawable.bike_normal)
                }
                0.toByte() -> {
                    relativeLayout?.setBackgroundResource(R.drawable.bike_normal)
                }

                else -> {//禁用
                    relativeLayout?.setBackgroundResource(R.drawable.bike_disable)
                }
            }
        }

    }

    // The fields start null and are filled by getViewHolder right after construction.
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var gunId: TextView? = null
        var gunDescribe: TextView? = null
        var relativeLayout: RelativeLayout? = null
    }
}
