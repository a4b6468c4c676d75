/*
 * Shows one charging pile's details for booking, using the ChargeViewModel shared across the
 * activity. initView sets up two lists and calls checkIsOrder. The orderFlag observer then calls
 * getPileData, and the pileDetails observer fills the text views, the fee-rate list and the
 * two-column gun grid. A gun's book button stores its gunId in the view model and navigates to the
 * order-time screen after a short delay. The handler and navigationFlag keep rapid taps from
 * navigating twice. initData relies on chargeViewModel and both adapters being set, so it must run
 * after initView.
 */
package com.talvolio.ui.recharge

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.entity.ChargingPileDetailEntity
import com.talvolio.entity.GunItemEntity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.ChargeViewModel
import com.talvolio.widget.MyItemDecoration
import ke.core.fragment.BaseFragment
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH

/**
 * 预约桩详情
 */
class BookPileDetailsFragment : BaseFragment(R.layout.fragment_book_pile_details) {

    /**
     * myAdapter feeds the gun grid and rAdapter the fee-rate list. Both are null until initView,
     * and the pileDetails observer dereferences them with !!.
     */
    private var myAdapter: MyAdapter? = null
    private var rAdapter: RAdapter? = null

    /**
     * Taken from the activity's ViewModelProvider, so its state, including gunId and orderFlag,
     * outlives this fragment's view.
     */
    private lateinit var chargeViewModel: ChargeViewModel

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * delayed navigation runs on that thread.
     */
    private val handler = Handler()
    private var navigationFlag = true // 防止重复点击导致重复导航
    /**
     * The gap between tapping a book button and navigating; navigationFlag stays false during it.
     */
    private val transitionDelay = 300L
    private fun delayTransition(delayMillis: Long, runnable: Runnable) {
        handler.postDelayed(runnable, delayMillis)
    }

    override fun onDestroyView() {
        // Drops any pending navigation runnable so it cannot touch a destroyed view. It also
        // resets the flag, so a recreated view can navigate again even if a tap was cut short.
        handler.removeCallbacksAndMessages(null)
        navigationFlag = true
        super.onDestroyView()
    }

    override fun initView() {
        // Draws the root view in a hardware layer using the paint MyUtils.getMatrix builds from
        // MyApp.bgBlack.
        view?.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        chargeViewModel = ViewModelProviders.of(requireActivity()).get(ChargeViewModel::class.java)
        chargeViewModel.checkIsOrder(requireContext()) // 检测是否可预约
        // Guns are shown two per row with 10 spacing on every side of each cell.
        requireView().findViewById<RecyclerView>(R.id.fragment_book_pile_detail_gun_rv).layoutManager =
            GridLayoutManager(requireContext(), 2)
        requireView().findViewById<RecyclerView>(R.id.fragment_book_pile_detail_gun_rv)
            .addItemDecoration(MyItemDecoration(10, 10, 10, 10))
        myAdapter = MyAdapter(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.fragment_book_pile_detail_gun_rv).adapter = myAdapter
        requireView().findViewById<RecyclerView>(R.id.fragment_book_pile_detail_charging_rv).layoutManager =
            LinearLayoutManager(requireContext())
        rAdapter = RAdapter(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.fragment_book_pile_detail_charging_rv).adapter = rAdapter
    }

    override fun initData() {
        chargeViewModel.currentPage.value = 0 // 默认跳转在第一页
        // Any value triggers a reload of pile data. When booking is refused, the error is shown
        // only if errorInfo has text, and the details still load with every book button hidden.
        chargeViewModel.orderFlag.observe(this, Observer<Boolean> {
            // LiveData also delivers while the fragment is only STARTED. Those deliveries are
            // ignored here, and the same value is not redelivered on reaching RESUMED.
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (!it) {
                    if (chargeViewModel.errorInfo.isNotEmpty()) {
                        showToast(chargeViewModel.errorInfo)
                    }
                }
                chargeViewModel.getPileData(requireContext())
            }
        })
        // A null value signals a failed fetch, so errorInfo is shown instead of details.
        chargeViewModel.pileDetails.observe(this, Observer<ChargingPileDetailEntity> {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (it != null) {
                    requireView().findViewById<TextView>(R.id.fragment_book_pile_detail_name_tv).text = it.stationName
                    requireView().findViewById<TextView>(R.id.fragment_book_pile_detail_pileNum_tv).text = it.pileCode
                    requireView().findViewById<TextView>(R.id.fragment_book_pile_detail_type_tv).text = it.acDcType
                    requireView().findViewById<TextView>(R.id.fragment_book_pile_detail_max_power_tv).text = it.power
                    requireView().findViewById<TextView>(R.id.fragment_book_pile_detail_voltage_range_tv).text =
                        it.voltageScope
                    requireView().findViewById<TextView>(R.id.fragment_book_pile_detail_service_charge_tv).text =
                        it.serviceRate
                    // Each list is replaced only when the new one is non-empty, so an empty or
                    // null list leaves the previously shown rows in place.
                    if (it.feeRates != null && it.feeRates!!.isNotEmpty()) {
                        rAdapter!!.setList(MyUtils.transListToLinkedList(it.feeRates))
                    }
                    if (it.gunList != null && it.gunList!!.isNotEmpty()) {
                        myAdapter!!.setList(MyUtils.transListToLinkedList(it.gunList))
                    }
                } else {
                    showToast(chargeViewModel.errorInfo)
                }
            }
        })
    }

    inner class MyAdapter(private val context: Context): BaseRecyclerAdapter(){

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_charging_pile_detail_gun, parent, false)
            val viewHolder = MyViewHolder(view!!)
            viewHolder.gunBg = view.findViewById(R.id.item_charging_pile_detail_ll)
            viewHolder.gunId = view.findViewById(R.id.item_charging_pile_detail_gun_id_tv)
            viewHolder.gunStateView = view.findViewById(R.id.item_charging_pile_detail_gun_state_tv)
            viewHolder.gunOrderBtn = view.findViewById(R.id.item_charging_pile_detail_gun_order_btn)

            return viewHolder
        }

        override fun setVHData(viewHolder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            val entity = item as GunItemEntity
            (viewHolder as MyViewHolder).apply {
                // gunId is a string parsed with toInt, so a non-numeric value throws
                // NumberFormatException before numToAZ formats it.
                this.gunId!!.text = MyUtils.numToAZ(entity.gunId.toInt())
                this.gunStateView!!.text = entity.gunStateView
                // A gunType of 1 gets the car background and any other value the bike background.
                // A null gunType falls back to colorPrimary.
                entity.gunType?.let {
                    if (entity.gunType!!.toInt() == 1) {
                        this.gunBg!!.setBackgroundResource(R.drawable.car_normal)
                    } else {
                        this.gunBg!!.setBackgroundResource(R.drawable.bike_normal)
                    }
                } ?: let { this.gunBg!!.background = resources.getDrawable(R.color.colorPrimary) }
                // The button shows only when orderFlag is true, gunState parses to 1 and the user
                // is logged in. If orderFlag has no value yet, the button is hidden.
                chargeViewModel.orderFlag.value?.let{
                    if (it && entity.gunState != null && entity.gunState!!.toInt() == 1
                        && MyUtils.obtainLoginState((requireContext()))){
                        this.gunOrderBtn!!.visibility = View.VISIBLE
                    } else {
                        this.gunOrderBtn!!.visibility = View.GONE
                    }
                } ?: run { this.gunOrderBtn!!.visibility = View.GONE }
                // Each tap disables its button at once. The first tap claims navigationFlag and
                // navigates after transitionDelay, then re-enables the button. A tap on any gun
                // while another navigation is pending only re-enables the button. For example,
                // tapping guns A and B within 300 ms navigates once, with A's gunId.
                this.gunOrderBtn!!.setOnClickListener {
                    this.gunOrderBtn!!.isEnabled = false
                    if (navigationFlag){
                        navigationFlag = false //暂时拦截
                        chargeViewModel.gunId = entity.gunId // 传递枪编号
                        this@BookPileDetailsFragment.delayTransition(transitionDelay, Runnable {
                            Navigation.findNavController(requireView()).navigate(R.id.action_book_pile_detail_to_order_time)
                            navigationFlag = true
                            this.gunOrderBtn!!.isEnabled = true
                        })
                    } else {
                        this.gunOrderBtn!!.isEnabled = true
                    }
                }
            }
        }

    }

    /**
     * The view references are filled once in getViewHolder and read with !! in setVHData.
     */
    inner class MyViewHolder(itemView: View): BaseRecyclerVH(itemView){
        var gunBg: LinearLayout? = null
        var gunId: TextView? = null
        var gunStateView: TextView? = null
        var gunOrderBtn: Button? = null
    }

    /**
     * Shows each fee-rate entry as a single line of text.
     */
    inner class RAdapter(private val context: Context): BaseRecyclerAdapter(){

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_charging_pile_details_charge, parent, false)
            val viewHolder = RViewHolder(view!!)
            viewHolder.rate = view.findViewById(R.id.item_charging_pile_detail_rate_tv)
            return viewHolder
        }

        override fun setVHData(viewHolder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            // Each item is cast to String, so feeRates must hold strings or the bind throws
            // ClassCastException.
            val str = item as String
            (viewHolder as RViewHolder).rate!!.text = str
        }

    }

    inner class RViewHolder(itemView: View): BaseRecyclerVH(itemView){
        var rate: TextView? = null
    }

    /**
     * No fragment-level listeners are needed; each gun row wires its own button in setVHData.
     */
    override fun initListener() {}

    override fun widgetClick(view: View?) {}
}
