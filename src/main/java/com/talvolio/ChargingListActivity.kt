/*
 * Shows the member's pending-charge list. initData sets the title and calls loadData, which
 * requests the list for the current member id; the callback parses the JSON reply into
 * ChargingListEntity rows and hands them to MyAdapter, which fills MyViewHolder views for each
 * row. Tapping a row opens ChargingActivity with that row's serial number under request code 1004,
 * and a RESULT_OK return for that code reloads the list.
 */
package com.talvolio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.ChargingListEntity
import com.talvolio.entity.HttpResponseEntity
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
import kotlinx.android.synthetic.main.activity_charging_list.*

/**

 * 待充值列表
 */
class ChargingListActivity : BaseActivity(R.layout.activity_charging_list, R.id.charging_list_title), OnItemClickListener {

    /**
     * 待充值列表
     */
    private var myAdapter: MyAdapter? = null
    private var type: Int = 0

    // The system back key takes the same exit path as the title-bar back button in widgetClick.
    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun widgetClick(v: View?) {
        // A null view throws here, so this must only be called with a real clicked view.
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)
            else -> {
            }
        }
    }

    override fun initView() {
        charging_list_rv.layoutManager = LinearLayoutManager(this)
        // The adapter must exist before any response arrives, because the loadData callback
        // dereferences myAdapter with !!.
        myAdapter = MyAdapter(this)
        charging_list_rv.addItemDecoration(MyItemDecoration(0, 0, 10, 0))
        charging_list_rv.adapter = myAdapter
        myAdapter!!.setOnItemClickListener(this)
    }

    /**
     * 监听
     */
    override fun initListener() = common_back_rl.setOnClickListener(this)

    override fun initData() {
        common_title_tv.text = getString(R.string.charging_list_title)
        loadData()
    }

    /**
     * 加载数据
     */
    private fun loadData() {
        val myHttpParams = MyHttpParams()
        // The request is scoped to the member id stored by MyUtils, so each member sees only their
        // own pending charges.
        myHttpParams.put("memberId", MyUtils.obtainMemberId(this))
        MyHttpUtils.getChargingList(this, myHttpParams, object : MyHttpCallBack() {

            override fun onStart() {
                super.onStart()
                // The dialog opened here is dismissed on both outcomes: at the end of onSuccess
                // and at the start of onFailure.
                LoadingManager.showLoading(this@ChargingListActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(t: String?) {
                val httpResponseEntity = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                // Only errorCode 0 reads data; any other code leaves the current list as it is and
                // just shows the server's errorInfo.
                if (httpResponseEntity.errorCode == 0) {
                    val chargingList = JSONArray.parseArray(httpResponseEntity.data, ChargingListEntity::class.java)
                    // When the list is null or empty, the adapter is cleared and errorInfo is
                    // toasted.
                    if (null != chargingList && chargingList.size > 0) {
                        myAdapter!!.setList(MyUtils.transListToLinkedList(chargingList))
                    } else {
                        myAdapter!!.setList(MyUtils.transListToLinkedList(chargingList ?: ArrayList<ChargingListEntity>()))
                        showToast(httpResponseEntity.errorInfo)
                    }
                } else {
                    showToast(httpResponseEntity.errorInfo)
                }
                // This runs after both branches, so the dialog closes whether or not the list was
                // filled.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(t: String?) {
                LoadingManager.dissmissLoading()
                // Network or server failures get a fixed local message rather than server text,
                // since there is no parsed response here.
                showToast(getString(R.string.connect_server_failed))
            }

        })
    }

    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {
        override fun setVHData(viewholder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            // Items must be ChargingListEntity objects; anything else fails this cast.
            val charging = item as ChargingListEntity
            val myViewHolder = viewholder as MyViewHolder
            myViewHolder.operatorName!!.text = charging.stationName
            myViewHolder.waterNo!!.text = charging.serialnumber
            myViewHolder.beginDate!!.text = charging.payDate
            myViewHolder.value!!.text = charging.prechargeMoney
            myViewHolder.pileNo!!.text = charging.pileCode
            // orgFlag 2 selects the team icon; every other value, including 0, gets the default
            // charging icon.
            if (charging.orgFlag == 2) {
                myViewHolder.icon!!.setImageResource(R.mipmap.team_icon_round)
            } else {
                myViewHolder.icon!!.setImageResource(R.mipmap.item_chargind)
            }
        }

        override fun getViewHolder(viewgroup: ViewGroup?, viewtype: Int): RecyclerView.ViewHolder {
            // attachToRoot is false because the RecyclerView attaches the row itself; the parent
            // is passed only for layout params.
            val view = LayoutInflater.from(context).inflate(R.layout.item_charging, viewgroup, false)
            val myViewHolder = MyViewHolder(view!!)
            // Views are looked up once per holder here, so setVHData only assigns values when rows
            // are recycled.
            myViewHolder.operatorName = view.findViewById(R.id.item_charging_operator_name_tv)
            myViewHolder.beginDate = view.findViewById(R.id.item_charging_begin_time_tv)
            myViewHolder.waterNo = view.findViewById(R.id.item_charging_water_no_tv)
            myViewHolder.value = view.findViewById(R.id.item_charging_value_tv)
            myViewHolder.pileNo = view.findViewById(R.id.item_charging_pile_no_tv)
            myViewHolder.icon = view.findViewById(R.id.item_charging_icon_iv)
            return myViewHolder
        }

    }

    // Every field starts null and is set in getViewHolder; setVHData relies on that with !!.
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var operatorName: TextView? = null
        var beginDate: TextView? = null
        var waterNo: TextView? = null
        var value: TextView? = null
        var pileNo: TextView? = null
        var icon: ImageView? = null
    }

    override fun onItemClick(view: View?, item: Any?, position: Int, id: Long) {
        val chargingBean = item as ChargingListEntity

        val bundle = Bundle()
        bundle.putString("serialnumber", chargingBean.serialnumber)
        // activityType carries this class's simple name, "ChargingListActivity", so the opened
        // screen can tell where it came from.
        bundle.putString("activityType", ChargingListActivity::class.simpleName)
        // Request code 1004 must match the check in onActivityResult for the list to refresh.
        openActivity(ChargingActivity::class.java, bundle, 1004)
    }

    // 更新列表
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or different request leaves the list unchanged; only a successful return
        // from ChargingActivity triggers a reload.
        if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            loadData()
        }
    }

}
