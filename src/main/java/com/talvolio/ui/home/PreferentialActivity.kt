/*
 * Shows a list of promotions from HomeViewModel in a RecyclerView and lets a logged-in user either
 * open the recharge screen for an item's operator or collect and uncollect the item. initView
 * creates the view model and adapter, and initData and initListener use both through !!, so
 * initView must run first. Loaded lists go into the adapter. A collect click stores its button in
 * llView and calls the view model. The collectFlag and deleteCollect observers then change the
 * selected state of that stored button. Every emission of the three observed values also shows
 * errorInfo as a toast.
 */
package com.talvolio.ui.home

import android.os.Bundle
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.R
import com.talvolio.entity.PreferentialEntity
import com.talvolio.ui.login.LoginActivity
import com.talvolio.ui.recharge.RechargeInOperatorActivity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.HomeViewModel
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener

import kotlinx.android.synthetic.main.activity_preferential.*

class PreferentialActivity : BaseActivity(R.layout.activity_preferential),OnItemClickListener {
    private lateinit var homeViewModel: HomeViewModel
    // Collect button of the item whose collect state was last toggled
    private var llView:LinearLayout?=null
    // Stays null until initView, and every later use unwraps it with !!.
    private var myAdapter:MyAdapter?=null
    override fun initConfig() {
        setTitleViewID(R.id.preferential_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        myAdapter = MyAdapter(this)
        preferential_rv.layoutManager=LinearLayoutManager(this)
        preferential_rv.addItemDecoration(MyItemDecoration(0,0,0,10))
        preferential_rv.adapter=myAdapter
    }

    override fun initData() {
        common_title_tv.text = "活动"
        // The load is started before the observer is added, but LiveData passes its current value
        // to a new observer, so a result that comes back first is still delivered.
        homeViewModel.loadPreferential(this)
        homeViewModel.preferentialList.observe(this, Observer {
            // A null list leaves the adapter unchanged, but the toast below is still shown.
            if (it != null) {
                myAdapter!!.setList(MyUtils.transListToLinkedList(it as MutableList<PreferentialEntity>?))
            }
            showToast(homeViewModel.errorInfo)
        })
        homeViewModel.collectFlag.observe(this, Observer {
            // Only a true result marks the button as collected. The toast is shown whether the
            // result is true or false.
            if (it){
                llView!!.isSelected=true
            }
            showToast(homeViewModel.errorInfo)
        })
        homeViewModel.deleteCollect.observe(this, Observer {
            if (it){
                llView!!.isSelected=false
            }
            showToast(homeViewModel.errorInfo)
        })
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        myAdapter!!.setOnItemClickListener(this)
    }

    // Only the back button is handled here, and clicks from any other view id are ignored.
    override fun widgetClick(p0: View?) {
        when (p0!!.id) {
            R.id.common_back_rl -> closeActivity(this)
        }
    }

    // Opens the recharge screen for the tapped item's operator, which it reads from the
    // "operatorId" extra. A logged-out user is sent to the login screen instead.
    override fun onItemClick(view: View?, item: Any?, position: Int, id: Long) {
        if (MyUtils.obtainLoginState(this)){
            val entity=item as PreferentialEntity
            val bundle=Bundle()
            bundle.putInt("operatorId",entity.operatorId)
            openActivity(RechargeInOperatorActivity::class.java,bundle)
        }else{
            openActivity(LoginActivity::class.java)
        }
    }

    // getViewHolder fills these fields once when it creates the holder, which is why setVHData can
    // unwrap them with !!.
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var preferentialName: TextView? = null
        var company: TextView? = null
        var effectData: TextView? = null
        var collection: LinearLayout? = null
    }

    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {

        override fun setVHData(viewHolder: RecyclerView.ViewHolder, item: Any?, sectionIndex: Int) {
            val holder=viewHolder as MyViewHolder
            val entity=item as PreferentialEntity
            holder.preferentialName!!.text = entity.summary
            holder.company!!.text = entity.operatorName
            holder.effectData!!.text = entity.effectDate
            // Any nonzero storeFlag counts as collected. For example, storeFlag 1 shows the button
            // as selected and 0 shows it as not selected.
            holder.collection!!.isSelected = entity.storeFlag != 0
            // The listener is set again on every bind, so a recycled holder acts on the entity it
            // currently shows rather than an earlier one.
            holder.collection!!.setOnClickListener {
                val activity = this@PreferentialActivity
                if (MyUtils.obtainLoginState(activity)){
                    // Stored before the request so that the collectFlag and deleteCollect
                    // observers update this button.
                    llView= holder.collection!!
                    // The request chosen here depends on the entity's storeFlag, not on the
                    // button's selected state.
                    if (entity.storeFlag==0){
                        homeViewModel.addCollection(activity,entity)
                    }else{
                        homeViewModel.removeCollection(activity,entity)
                    }
                }else{
                    openActivity(LoginActivity::class.java)
                }
            }
        }

        override fun getViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Passing the parent with attach set to false gives the item layout params, while the
            // RecyclerView still adds the view itself.
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_preferential, parent, false)
            val holder=MyViewHolder(itemView)
            holder.preferentialName = itemView.findViewById(R.id.item_preferential_name_tv)
            holder.company = itemView.findViewById(R.id.item_preferential_company_tv)
            holder.effectData = itemView.findViewById(R.id.item_preferential_effect_data_tv)
            holder.collection = itemView.findViewById(R.id.item_preferential_collection_ll)
            return holder
        }
    }
}
