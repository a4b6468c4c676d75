/*
 * Shows the member's billable invoicing items fetched from the server, filtered by one of three
 * type buttons. initView sets up the buttons and the RecyclerView adapter, initData requests type
 * 1, and each type button click sends a new request with its type while selectType keeps only that
 * button selected. A successful response fills the adapter and records the period bounds sYmd and
 * eYmd. Tapping a row passes those bounds and the item to InvoicingActivity. When that screen
 * returns RESULT_OK for request 1003, the list is reloaded for curType.
 */
package com.talvolio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.InvoicingItemEntity
import com.talvolio.entity.InvoicingListEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

/**
 * Implements OnItemClickListener so that row taps from the adapter arrive in onItemClick.
 */
class InvoicingListActivity : BaseActivity(R.layout.activity_invoicing_list, R.id.invoicing_list_title), OnItemClickListener {

    /**
     * 当前选中的类型
     * */
    private var curType = 1

    /**
     * Created in initView; every later access uses !!, so it must be set before any response or
     * row tap arrives.
     */
    private var myAdapter: MyAdapter? = null

    /**
     * 开票周期开始日期时间
     * */
    private var sYmd = ""

    /**
     * 开票周期结束日期时间
     * */
    private var eYmd = ""

    /**
     * 类型选择按钮集合
     * */
    private val typeBtns = ArrayList<Button>()

    /**
     * The item is cast without a check, so the adapter must hold only InvoicingItemEntity rows.
     * The bounds passed are those of the most recent successful response, and request code 1003 is
     * the one onActivityResult checks before reloading.
     */
    override fun onItemClick(view: View?, item: Any?, position: Int, id: Long) {
        item as InvoicingItemEntity
        val bundle = Bundle()
        bundle.putSerializable("InvoicingItemEntity", item)
        bundle.putString("sYmd", sYmd)
        bundle.putString("eYmd", eYmd)
        openActivity(InvoicingActivity::class.java, bundle, 1003)
    }

    /**
     * Does not call super, so back goes only through closeActivity, the same path as the back area
     * in the title.
     */
    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun widgetClick(view: View) {
        when (view.id) {
            R.id.common_back_rl -> {
                closeActivity(this)
            }
            // A type button acts only when it is not already selected, so tapping the current type
            // sends no repeated request. curType is stored before the load, so a reload from
            // onActivityResult uses the new type.
            R.id.invoicing_list_type_1_btn -> {
                if (!findViewById<Button>(R.id.invoicing_list_type_1_btn).isSelected) {
                    selectType(findViewById(R.id.invoicing_list_type_1_btn))
                    curType = 1
                    loadInvoicingList(1)
                }
            }
            R.id.invoicing_list_type_2_btn -> {
                if (!findViewById<Button>(R.id.invoicing_list_type_2_btn).isSelected) {
                    selectType(findViewById(R.id.invoicing_list_type_2_btn))
                    curType = 2
                    loadInvoicingList(2)
                }
            }
            R.id.invoicing_list_type_3_btn -> {
                if (!findViewById<Button>(R.id.invoicing_list_type_3_btn).isSelected) {
                    selectType(findViewById(R.id.invoicing_list_type_3_btn))
                    curType = 3
                    loadInvoicingList(3)
                }
            }
        }
    }

    /**
     * Marks btn selected and clears every other button in typeBtns, matched by view id, so exactly
     * one registered type button shows as selected.
     */
    private fun selectType(btn: Button) {
        btn.isSelected = true
        typeBtns.filter {
            it.id != btn.id
        }.forEach {
            it.isSelected = false
        }
    }

    override fun initView() {
        typeBtns.add(findViewById(R.id.invoicing_list_type_1_btn))
        typeBtns.add(findViewById(R.id.invoicing_list_type_2_btn))
        typeBtns.add(findViewById(R.id.invoicing_list_type_3_btn))
        // Type 1 is marked selected directly here, without selectType, to match the first request
        // made in initData.
        findViewById<Button>(R.id.invoicing_list_type_1_btn).isSelected = true
        findViewById<RecyclerView>(R.id.invoicing_list_rv).layoutManager = LinearLayoutManager(this)
        myAdapter = MyAdapter(this)
        findViewById<RecyclerView>(R.id.invoicing_list_rv).adapter = myAdapter
        // Row taps come back to this activity in onItemClick.
        myAdapter!!.setOnItemClickListener(this)
    }

    /**
     * Registers this activity as the click listener for the back area and the three type buttons,
     * and widgetClick tells them apart by view id.
     */
    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<Button>(R.id.invoicing_list_type_1_btn).setOnClickListener(this)
        findViewById<Button>(R.id.invoicing_list_type_2_btn).setOnClickListener(this)
        findViewById<Button>(R.id.invoicing_list_type_3_btn).setOnClickListener(this)
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.invoicing_list_title)
        // The first load always uses type 1, which matches curType's starting value and the
        // preselected first button.
        loadInvoicingList(1)
    }

    /**
     * Sends the member id and the type as dayFlag. Loading is shown in onStart and dismissed on
     * every outcome. The non-empty path dismisses and returns early, the other success branches
     * fall through to the shared dismiss, and onFailure dismisses before its toast.
     */
    private fun loadInvoicingList(type: Int) {
        //获取可开票的账单列表
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("dayFlag", type)
        MyHttpUtils.getInvoiceMoney(this, params, object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@InvoicingListActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(responseString: String) {
                val t = JSONObject.parseObject(responseString, HttpResponseEntity::class.java)
                // An errorCode of 0 means success. Any other code clears the list without a toast.
                if (t.errorCode == 0) {
                    // The data field is parsed a second time into InvoicingListEntity. A null
                    // result clears the rows and shows the no-bills toast.
                    val listEntity = JSONObject.parseObject(t.data, InvoicingListEntity::class.java)
                    if (listEntity == null) {
                        myAdapter!!.removeAll()
                        myAdapter!!.notifyDataSetChanged()
                        showToast("暂无可开票的账单哦~")
                    } else {

                        // The bounds are stored even when the list turns out empty, so they always
                        // reflect the latest parsed response.
                        sYmd = listEntity.sYmd
                        eYmd = listEntity.eYmd
                        if (listEntity.list == null || listEntity.list!!.isEmpty()) {
                            myAdapter!!.removeAll()
                            myAdapter!!.notifyDataSetChanged()
                            showToast("暂无可开票的账单哦")
                        } else {
                            // The rows are converted to a linked list before the adapter receives
                            // them.
                            myAdapter!!.setList(MyUtils.transListToLinkedList(listEntity.list!!))
                            LoadingManager.dissmissLoading()
                            return
                        }
                    }
                } else {
                    myAdapter!!.removeAll()
                    myAdapter!!.notifyDataSetChanged()
                }
                LoadingManager.dissmissLoading()
            }

            // On failure the adapter keeps whatever rows it had. Only the loading dialog is closed
            // and a connection toast is shown.
            override fun onFailure(errorMessage: String) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        })
    }


    /**
     * getViewHolder inflates item_invoicing and caches its two text views in a MyViewHolder, and
     * setVHData fills them from each InvoicingItemEntity.
     */
    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {


        /**
         * Both casts are unchecked. They rely on getViewHolder producing MyViewHolder and on
         * setList receiving InvoicingItemEntity rows.
         */
        override fun setVHData(viewHolder: RecyclerView.ViewHolder, item: Any?, position: Int) {
            val data = item as InvoicingItemEntity
            val holder = viewHolder as MyViewHolder
            holder.operatorName!!.text = data.operatorName
            holder.money!!.text = data.chargeMoneyStr
        }

        override fun getViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_invoicing, parent, false)
            val viewHolder = MyViewHolder(view)
            viewHolder.operatorName = view.findViewById(R.id.item_invoicing_operator_name_tv)
            viewHolder.money = view.findViewById(R.id.item_invoicing_money_tv)
            return viewHolder
        }
    }

    /**
     * The views are nullable and assigned in getViewHolder right after construction, which is why
     * setVHData dereferences them with !!.
     */
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var operatorName: TextView? = null
        var money: TextView? = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads only when InvoicingActivity, opened with 1003 in onItemClick, reports RESULT_OK.
        // A cancelled return leaves the list as it is.
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            loadInvoicingList(curType)
        }
    }
}
