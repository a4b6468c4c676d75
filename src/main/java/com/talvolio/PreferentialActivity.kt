/*
 * Lists the promotions for the current city in a RecyclerView and lets a logged-in user mark or
 * unmark each one as collected. initData calls loadData, which sends the city and member id
 * through MyHttpUtils and hands the parsed PreferentialEntity list to MyAdapter. Each row's
 * collection toggle calls addCollection or removeCollection, whose callbacks change the entity's
 * storeFlag and the row view's selected state only after the server reports success. Tapping a row
 * opens RechargeInOperatorActivity with the entity's operatorId, and each action that needs an
 * account sends a logged-out user to LoginActivity instead.
 */
package com.talvolio

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.PreferentialEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

import kotlinx.android.synthetic.main.activity_preferential.*

class PreferentialActivity : BaseActivity(R.layout.activity_preferential,R.id.preferential_title), OnItemClickListener{
    // Set in initView and dereferenced with !! in initListener and in the load callback, so both
    // depend on it having been created.
    private var myAdapter: MyAdapter? = null

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initData() {
        common_title_tv!!.text = "活动"
        loadData()
    }

    override fun initView() {
        myAdapter = MyAdapter(this)

        preferential_rv!!.layoutManager = LinearLayoutManager(this)
        //添加 recyclerView 的分割线
        preferential_rv!!.addItemDecoration(MyItemDecoration(0, 0, 0, 10))
        preferential_rv!!.adapter = myAdapter
    }

    override fun initListener() {
        common_back_rl!!.setOnClickListener(this)
        myAdapter!!.setOnItemClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)
        }
    }

    override fun onItemClick(v: View, data: Any?, pos: Int, id: Long) {
        // Only a logged-in user reaches the recharge screen; the row data is cast to
        // PreferentialEntity, so the adapter's list must hold only that type.
        if (MyUtils.obtainLoginState(this)) {
            val preferentialEntity = data as PreferentialEntity
            val bundle = Bundle()
            bundle.putInt("operatorId", preferentialEntity.operatorId)
            openActivity(RechargeInOperatorActivity::class.java,bundle)
        }else {
            openActivity(LoginActivity::class.java)
        }
    }

    private fun loadData() {
        val params = MyHttpParams()
        params.put("cityId", MyApp.getmCityEntity().city_id)

        // A logged-out user is sent as member 0, so the list is requested either way.
        if (MyUtils.obtainLoginState(this)) {
            params.put("memberId", MyUtils.obtainMemberId(this))
        }else {
            params.put("memberId", 0)
        }

        val callBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@PreferentialActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(response: String?) {
                val responseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                // errorCode 0 means success; any other value shows the server's errorInfo and
                // leaves the list unchanged.
                if (responseEntity.errorCode == 0) {
                    val preferentialData = JSONArray.parseArray(responseEntity.data, PreferentialEntity::class.java)
                    // A missing or empty list only shows a toast; because it returns early it
                    // dismisses the loading dialog itself, and the adapter keeps whatever rows it
                    // had.
                    if (preferentialData == null || preferentialData.isEmpty()) {
                        showToast("暂无活动列表~")
                        LoadingManager.dissmissLoading()
                        return
                    }
                    // The parsed items are converted to a linked list before being handed to the
                    // adapter.
                    myAdapter!!.setList(MyUtils.transListToLinkedList(preferentialData))
                }else {
                    showToast(responseEntity.errorInfo)
                }

                LoadingManager.dissmissLoading()
            }

            override fun onFailure(response: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }

        MyHttpUtils.getPreferential(this, params, callBack)
    }

    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter(){
        override fun setVHData(vh: RecyclerView.ViewHolder, data: Any?, pos: Int) {
            vh as MyViewHolder

            val preferentialEntity = data as PreferentialEntity
            vh.preferentialName!!.text = preferentialEntity.summary
            vh.company!!.text = preferentialEntity.operatorName
            vh.effectData!!.text = preferentialEntity.effectDate

            // Any non-zero storeFlag counts as collected; the add and remove callbacks set it to 1
            // and 0.
            if (preferentialEntity.storeFlag != 0) {
                vh.collection!!.isSelected = true
            }else {
                vh.collection!!.isSelected = false
            }

            // Rows are recycled, so the listener is set again on every bind and captures this
            // bind's entity; the toggle direction is read from storeFlag at click time, not from
            // the view's state.
            vh.collection!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (MyUtils.obtainLoginState(this@PreferentialActivity)) {
                        if (preferentialEntity.storeFlag == 0) {
                            addCollection(preferentialEntity,vh.collection!!)
                        } else {
                            removeCollection(preferentialEntity,vh.collection!!)
                        }
                    }else {
                        openActivity(LoginActivity::class.java)
                    }
                }
            })
        }

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // Inflated against the parent with attachToRoot false, so the layout params come from
            // the parent while the RecyclerView attaches the row itself.
            val view: View = LayoutInflater.from(context).inflate(R.layout.item_preferential,parent,false)
            val viewHolder = MyViewHolder(view)

            // Views are looked up once here and kept on the holder, so setVHData only writes to
            // them.
            viewHolder.preferentialName = view.findViewById(R.id.item_preferential_name_tv)
            viewHolder.company = view.findViewById(R.id.item_preferential_company_tv)
            viewHolder.effectData = view.findViewById(R.id.item_preferential_effect_data_tv)
            viewHolder.collection = view.findViewById(R.id.item_preferential_collection_ll)


            return viewHolder
        }
    }

    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var preferentialName: TextView? = null
        var company: TextView? = null
        var effectData: TextView? = null
        var collection: LinearLayout? = null
    }

    // Asks the server to collect the promotion; on success storeFlag becomes 1 and the row is
    // selected, so the next tap on that row calls removeCollection. A rejected or failed call
    // leaves both unchanged.
    private fun addCollection(preferentialEntity: PreferentialEntity, collection: LinearLayout) {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("type", preferentialEntity.storeType)
        params.put("storeId", preferentialEntity.id)
        params.put("storeName", preferentialEntity.summary)

        val callBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@PreferentialActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(response: String?) {
                val responseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                if (responseEntity.errorCode == 0) {
                    showToast("收藏成功！！")
                    preferentialEntity.storeFlag = 1
                    collection.isSelected = true
                }else {
                    showToast(responseEntity.errorInfo)
                }

                // Reached after both branches, so the loading dialog closes whether or not the
                // server accepted the change.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(response: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }

        MyHttpUtils.getAddCollection(this, params, callBack)
    }

    // Reverse of addCollection: the request names the member, storeType and entity id, and on
    // success storeFlag goes back to 0 and the row is deselected.
    private fun removeCollection(preferentialEntity: PreferentialEntity, collection: LinearLayout) {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("storeType", preferentialEntity.storeType)
        params.put("storeId", preferentialEntity.id)

        val callBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@PreferentialActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(response: String?) {
                val responseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                if (responseEntity.errorCode == 0) {
                    showToast("取消收藏！！")
                    preferentialEntity.storeFlag = 0
                    collection.isSelected = false
                }else {
                    showToast(responseEntity.errorInfo)
                }

                // Dismissed after either branch, so the dialog shown in onStart always closes once
                // a response arrives.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(response: String?) {
                // A transport failure only closes the dialog and shows a toast; storeFlag and the
                // row's selected state keep their previous values.
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }

        MyHttpUtils.getRemoveCollection(this, params, callBack)
    }
}
