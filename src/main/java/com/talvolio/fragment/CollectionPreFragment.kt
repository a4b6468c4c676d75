/*
 * Shows the member's saved preferential-activity collections in a vertical list, opens an
 * operator's recharge screen on tap, and lets the member un-collect an entry. initView creates the
 * adapter and attaches it to the RecyclerView, initListener then registers this fragment as its
 * item click listener, and initData starts loadData. loadData fetches the collection by memberId
 * and replaces the adapter's rows. Tapping an entry's collection area calls removePreCollection,
 * which deletes it on the server and then drops that row locally.
 */
package com.talvolio.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.R
import com.talvolio.RechargeInOperatorActivity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.PreCollectionEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.MyItemDecoration
import ke.core.fragment.BaseFragment
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

class CollectionPreFragment : BaseFragment(R.layout.my_collection_fragment), OnItemClickListener {

    private var myAdapter: MyAdapter? = null

    /**
     * Holds the last list parsed by loadData; nothing else in this class reads it.
     */
    private var list: List<PreCollectionEntity>? = null

    override fun initListener() {
        // myAdapter is dereferenced with !!, so this must run after initView has created it.
        myAdapter!!.setOnItemClickListener(this)
    }

    override fun initData() {
        loadData()
    }

    override fun initView() {
        view!!.findViewById<RecyclerView>(R.id.my_collection_fragment_rv)!!.addItemDecoration(MyItemDecoration(0,0,0,10))
        view!!.findViewById<RecyclerView>(R.id.my_collection_fragment_rv)!!.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // The adapter is created here, before initListener attaches the click listener to it.
        myAdapter = MyAdapter()
        view!!.findViewById<RecyclerView>(R.id.my_collection_fragment_rv)!!.adapter = myAdapter
    }

    override fun widgetClick(v: View?) {}

    /**
     *  [获取优惠活动收藏列表]<br></br>
     * <br></br>
     */
    private fun loadData() {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(context))
        // context!! throws if the fragment is already detached when the request starts.
        MyHttpUtils.getPreferentialCollection(context!!, params,object : MyHttpCallBack() {
            override fun onSuccess(t: String) {
                val entity = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                // An errorCode of 0 is the success case; any other code shows the server's
                // errorInfo instead.
                if (entity.errorCode == 0) {
                    list = JSONArray.parseArray(entity.data, PreCollectionEntity::class.java)
                    // A null or empty result leaves the adapter untouched, so rows from an earlier
                    // load stay on screen.
                    if (list != null && !list!!.isEmpty()) {
                        // Old rows are cleared and the view refreshed, then the parsed list is
                        // handed over after conversion by MyUtils.transListToLinkedList.
                        myAdapter!!.removeAll()
                        myAdapter!!.notifyDataSetChanged()
                        myAdapter!!.list = MyUtils.transListToLinkedList(list!!)
                    }
                } else {
                    Toast.makeText(context, entity.errorInfo, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(err: String) {
                // The callback may arrive after the fragment is detached; it returns early rather
                // than toast with a null context.
                val ctx = context ?: return
                Toast.makeText(ctx, ctx.getString(R.string.connect_server_failed), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     *  [移除 优惠活动收藏]<br></br>
     * <br></br>
     * @param storeId
     * @param storeType
     * @param position
     */
    internal fun removePreCollection(storeId: Int, storeType: Int, position: Int) {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(context))
        params.put("storeId", storeId)
        params.put("storeType", storeType)
        MyHttpUtils.deleteMemberStore(context!!, params, object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                // The loading dialog opens when the request starts and is dismissed on both the
                // success and failure paths.
                LoadingManager.showLoading(context, getString(R.string.loading_wait))
            }

            override fun onSuccess(t: String) {
                val entity = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                if (entity.errorCode == 0) {// 删除成功
                    Toast.makeText(context, "取消收藏！！", Toast.LENGTH_SHORT).show()
                    // Only the local row at position is removed, so the list is not reloaded from
                    // the server.
                    myAdapter!!.removeObject(position)
                    myAdapter!!.notifyDataSetChanged()
                } else {
                    Toast.makeText(context, entity.errorInfo, Toast.LENGTH_SHORT).show()
                }
                // Runs after either branch, so the dialog closes whether or not the delete
                // succeeded.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(err: String) {
                LoadingManager.dissmissLoading()
                val ctx = context ?: return
                Toast.makeText(ctx, ctx.getString(R.string.connect_server_failed), Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onItemClick(view: View?, choice: Any?, position: Int, id: Long) {
        // The adapter passes its row object here, which is always a PreCollectionEntity in this
        // list.
        val entity = choice as PreCollectionEntity
        val bundle = Bundle()
        // Only operatorId is passed to the recharge screen.
        bundle.putInt("operatorId", entity.operatorId)
        openActivity(RechargeInOperatorActivity::class.java, bundle)
    }


    inner class MyAdapter : BaseRecyclerAdapter() {

        override fun getViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(context).inflate(R.layout.item_preferential, parent, false)
            val holder = MyViewHolder(v)
            holder.preferentialName = v.findViewById(R.id.item_preferential_name_tv)
            holder.company = v.findViewById(R.id.item_preferential_company_tv)
            holder.effectData = v.findViewById(R.id.item_preferential_effect_data_tv)
            holder.collection = v.findViewById(R.id.item_preferential_collection_ll)
            return holder
        }

        /**
         * A non-zero storeFlag marks the collection area as selected; zero leaves it unselected.
         */
        override fun setVHData(vh: RecyclerView.ViewHolder, `object`: Any, position: Int) {
            val holder = vh as MyViewHolder
            val entity = `object` as PreCollectionEntity
            holder.preferentialName!!.text = entity.summary
            holder.company!!.text = entity.operatorName
            holder.effectData!!.text = entity.effectDate
            holder.collection!!.isSelected = entity.storeFlag != 0
            holder.collection!!.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // entity.id is sent as storeId, and adapterPosition is read at click time, so
                    // it reflects any rows removed since binding.
                    removePreCollection(entity.id,entity.storeType,holder.adapterPosition)
                }
            })
        }
    }

    /**
     * These views start as null and are filled in by getViewHolder right after inflation.
     */
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var preferentialName: TextView? = null
        var company: TextView? = null
        var effectData: TextView? = null
        var collection: LinearLayout? = null
    }

}
