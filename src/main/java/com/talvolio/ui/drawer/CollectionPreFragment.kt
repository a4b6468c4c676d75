/*
 * Shows the user's saved pre-collection offers in a vertical list, where a tap opens the offer's
 * operator and the collection toggle removes the offer. initView creates the view model and
 * adapter, and initListener and initData both dereference these with !!, so the code needs
 * initView to run first. initData asks DrawerViewModel to load the list and observes two LiveData:
 * collectionPre fills the adapter, and deletePre removes the row whose index was stored in
 * position when its toggle was tapped. After either result, a non-empty errorInfo is shown as a
 * toast.
 */
package com.talvolio.ui.drawer

import android.os.Bundle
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
import com.talvolio.entity.PreCollectionEntity
import com.talvolio.ui.recharge.RechargeInOperatorActivity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel
import com.talvolio.widget.MyItemDecoration
import ke.core.fragment.BaseFragment
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener

class CollectionPreFragment : BaseFragment(R.layout.my_collection_fragment), OnItemClickListener {
    /**我的优惠收藏页
     */

    private var myAdapter: MyAdapter? = null
    private lateinit var drawerViewModel: DrawerViewModel
    /**
     * Index of the row whose toggle was last tapped; it is set in the adapter's click handler and
     * read when deletePre reports success, and only one index is kept at a time.
     */
    private var position = 0

    override fun initListener() {
        myAdapter!!.setOnItemClickListener(this)
    }

    override fun initData() {
        drawerViewModel.loadPreCollection(requireContext())
        drawerViewModel.collectionPre.observe(this, Observer { preList: List<*>? ->
            if (preList != null) {
                // Emptying the adapter first makes each emission replace the rows shown instead of
                // adding to them.
                myAdapter!!.removeAll()
                myAdapter!!.notifyDataSetChanged()
                myAdapter!!.setList(MyUtils.transListToLinkedList(preList))
            }
            // errorInfo is read from the view model after every emission, so a message is toasted
            // even when a list also arrived.
            if (drawerViewModel.errorInfo.isNotEmpty()) showToast(drawerViewModel.errorInfo)
        })

        /*删除预收藏方案*/
        drawerViewModel.deletePre.observe(this, Observer {
            // A true value means the deletion succeeded, and the row at the index stored at tap
            // time is removed.
            if (it) {
                //删除成功
                myAdapter!!.removeObject(position)
                myAdapter!!.notifyDataSetChanged()
            }
            if (drawerViewModel.errorInfo.isNotEmpty()) showToast(drawerViewModel.errorInfo)
        })
    }

    override fun initView() {
        // Draws the whole fragment view through a hardware layer whose paint comes from
        // MyUtils.getMatrix, so its effect covers every child view.
        view?.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        drawerViewModel = ViewModelProviders.of(this).get(DrawerViewModel::class.java)
        view?.findViewById<RecyclerView>(R.id.my_collection_fragment_rv)!!
            .addItemDecoration(MyItemDecoration(0, 0, 0, 10))
        view?.findViewById<RecyclerView>(R.id.my_collection_fragment_rv)!!.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        myAdapter = MyAdapter()
        view?.findViewById<RecyclerView>(R.id.my_collection_fragment_rv)!!.adapter = myAdapter
    }

    override fun onItemClick(view: View?, obj: Any?, pos: Int, id: Long) {
        //跳转到运营商详情
        val dto = obj as PreCollectionEntity
        val bundle = Bundle()
        bundle.putInt("operatorId", dto.operatorId)
        openActivity(RechargeInOperatorActivity::class.java, bundle)
    }

    override fun widgetClick(v: View) {}

    //CollectionPre定义的适配器
    inner class MyAdapter : BaseRecyclerAdapter() {
        override fun setVHData(viewHolder: RecyclerView.ViewHolder, obj: Any, pos: Int) {
            val myViewHolder = viewHolder as MyViewHolder
            val dto = obj as PreCollectionEntity
            myViewHolder.preferentialName!!.text = dto.summary
            myViewHolder.company!!.text = dto.operatorName
            myViewHolder.effectData!!.text = dto.effectDate
            // Any non-zero storeFlag shows the toggle as selected; for example, 0 leaves it
            // unselected.
            myViewHolder.collection!!.isSelected = dto.storeFlag != 0
            myViewHolder.collection!!.setOnClickListener {
                // adapterPosition is read at click time rather than using the bound pos, so the
                // index reflects the row's current place after earlier removals.
                position = myViewHolder.adapterPosition
                drawerViewModel.removePreCollection(
                    requireContext(),
                    dto.id, dto.storeType, myViewHolder.adapterPosition
                )
            }
        }

        override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(this@CollectionPreFragment.context)
                .inflate(R.layout.item_preferential, viewGroup, false)
            return MyViewHolder(itemView).apply {
                preferentialName = itemView.findViewById(R.id.item_preferential_name_tv)
                company = itemView.findViewById(R.id.item_preferential_company_tv)
                effectData = itemView.findViewById(R.id.item_preferential_effect_data_tv)
                collection = itemView.findViewById(R.id.item_preferential_collection_ll)
            }
        }
    }

    //定义的MyViewHolder
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var preferentialName: TextView? = null              //优惠名称
        var company: TextView? = null                       //所属运营公司
        var effectData: TextView? = null                    //生效时间
        /**
         * Clickable container for the saved toggle; its selected state mirrors storeFlag.
         */
        var collection: LinearLayout? = null
    }
}
