/*
 * Shows one charging pile's details and its guns, and turns a gun tap into an order, a recharge
 * screen or a gun change. Its state lives in a ChargeViewModel scoped to the host activity.
 * initView sends the order check and the pile detail request when a pile code is set. The
 * observers in initData fill the views from the results, but only while the fragment is resumed. A
 * loaded pile fills the text views and the grid, then requests the parking flag. Delayed work goes
 * through one Handler, which onDestroyView clears.
 */
package com.talvolio.ui.recharge

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.entity.GunItemEntity
import com.talvolio.popupwindow.ShowAccountTypePopupWindow
import com.talvolio.ui.home.CaptureActivity
import com.talvolio.ui.home.ChargingActivity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.ChargeViewModel
import com.talvolio.widget.MyItemDecoration
import ke.core.fragment.BaseFragment
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener
import kotlinx.android.synthetic.main.fragment_charging_pile_detail.*

class ChargingPileDetailFragment : BaseFragment(R.layout.fragment_charging_pile_detail), OnItemClickListener {

    // Built in initView; initListener and the pileInfo observer dereference it with !!, so
    // initView must run before them.
    private var myAdapter: MyAdapter? = null
    private lateinit var chargeViewModel: ChargeViewModel
    // Carries the delayed refresh and the delayed navigation; onDestroyView removes all its
    // pending callbacks, so neither runs after the view is gone.
    private val handler = Handler()
    // Double-tap guard: cleared when a navigation is scheduled and set again once the runnable has
    // run or the view is destroyed, so taps within the delay schedule nothing more.
    private var navigationFlag = true
    // Milliseconds between an accepted gun tap and the navigation it triggers.
    private val transitionDelay: Long = 300

    override fun initView() {
        //以硬件层渲染并应用颜色矩阵
        view?.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        // ViewModel 依赖于所有者活动的 Activity 范围
        // 只要该Activity处于活动状态或者该ViewModel依赖的作用域内，就可以进行数据共享了
        chargeViewModel = ViewModelProviders.of(requireActivity()).get(ChargeViewModel::class.java)
        // With no pile code neither request is sent, so no pile detail is loaded and the grid
        // stays empty.
        if (chargeViewModel.pileCode.isEmpty()) {
            showToast("无法获取到电桩信息，请退出后重试~")
        } else {
            chargeViewModel.checkIsOrder(requireContext())
            chargeViewModel.getPileDetail(requireContext())
        }

        fragment_charging_gun_grid_recycler.layoutManager = GridLayoutManager(requireContext(), 2)
        fragment_charging_gun_grid_recycler.addItemDecoration(MyItemDecoration(10, 10, 10, 10))
        myAdapter = MyAdapter(requireContext())
        fragment_charging_gun_grid_recycler.adapter = myAdapter
    }

    override fun initData() {

        chargeViewModel.currentPage.value = 0
        // LiveData already delivers only to a started owner; the RESUMED check also drops values
        // that arrive while the fragment is started but not resumed.
        chargeViewModel.pileInfo.observe(this, { entity ->
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                LoadingManager.dissmissLoading()
                // On a null entity the view model's errorInfo is shown instead of the details.
                if (entity != null) {
                    // Copied into the shared view model so other code that holds it can read them
                    // without the entity.
                    chargeViewModel.operatorId = entity.operatorId
                    chargeViewModel.pileModel = entity.pileModel
                    chargeViewModel.upMoney = entity.upMoney

                    fragment_charging_pile_detail_pile_code_tv.text = entity.pileCode
                    fragment_charging_pile_detail_service_rate_tv.text = entity.serviceRate
                    fragment_charging_pile_detail_station_tv.text = entity.stationName
                    fragment_charging_pile_detail_pile_type_tv.text = entity.acDcType
                    fragment_charging_pile_detail_voltage_range_tv.text = entity.voltageScope
                    fragment_charging_pile_detail_price_tv.text = entity.rate

                    // A null or empty gun list leaves the adapter's previous list in place rather
                    // than clearing it.
                    if (entity.gunList!=null && entity.gunList!!.isNotEmpty()){
                        myAdapter!!.setList(MyUtils.transListToLinkedList(entity.gunList))
                    }
                    // Chained here because it needs the pileId from the loaded entity; the result
                    // comes back through parkString.
                    chargeViewModel.getParkFlag(
                        requireContext(),
                        entity.pileId
                    )
                } else {
                    showToast(chargeViewModel.errorInfo)
                }
            }
        })

        chargeViewModel.parkString.observe(this, {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                // Non-null shows the fee row with the text; null hides the row and shows errorInfo
                // only when it is non-empty.
                if (it != null) {
                    fragment_charging_pile_detail_park_fee_ll.visibility = View.VISIBLE
                    fragment_charging_pile_detail_park_fee_tv.text = it
                } else {
                    fragment_charging_pile_detail_park_fee_ll.visibility = View.GONE
                    if (chargeViewModel.errorInfo.isNotEmpty()) {
                        showToast(chargeViewModel.errorInfo)
                    }
                }
            }
        })

        // Only false is handled here; a true value is read later by onItemClick through
        // orderFlag.value.
        chargeViewModel.orderFlag.observe(this, Observer {
            if (lifecycle.currentState == Lifecycle.State.RESUMED && !it) {
                if (chargeViewModel.errorInfo.isNotEmpty()) {
                    showToast(chargeViewModel.errorInfo)
                }
            }
        })

        //充电中扫码换枪
        chargeViewModel.changeFlag.observe(this, Observer {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                // On success, ChargingActivity gets the serial number and RechargeActivity's
                // simple name as activityType, then this activity and CaptureActivity are closed.
                if (it) {
                    showToast("换枪成功！！")
                    val bundle = Bundle()
                    bundle.putString("serialnumber", chargeViewModel.serialnumber)
                    bundle.putString(
                        "activityType",
                        RechargeActivity::class.simpleName
                    )
                    openActivity(ChargingActivity::class.java, bundle)
                    closeActivity(requireActivity())
                    closeActivity(CaptureActivity::class.java)
                } else {
                    showToast(chargeViewModel.errorInfo)
                }
            }
        })

    }

    override fun initListener() {
        fragment_charging_pile_detail_refresh_iv.setOnClickListener(this)
        myAdapter!!.setOnItemClickListener(this)
    }

    override fun widgetClick(p0: View?) {
        when (p0?.id) {
            R.id.fragment_charging_pile_detail_refresh_iv -> {
                // The loading dialog is dismissed by the pileInfo observer once new detail arrives
                // while resumed.
                LoadingManager.showLoading(requireContext(), "正在加载请稍后...")
                // The request is posted on the shared handler, so leaving the view within 3000 ms
                // cancels it.
                handler.postDelayed(
                    {
                        chargeViewModel.getPileDetail(requireContext())
                    }, 3000
                )
            }
        }
    }

    override fun onItemClick(view: View?, item: Any?, position: Int, id: Long) {
        val entity = item as GunItemEntity
        // Stored before validation, so even a rejected tap overwrites the view model's gunId.
        chargeViewModel.gunId = entity.gunId
        // Accepted pairs are type 1 with state 2, and type 2 with state 0, 1 or 2. For example,
        // type 1 with state 1 is rejected, and type 2 with state 0 passes. A null type, or a null
        // state, fails every comparison and is rejected. These are the same pairs that get the
        // normal backgrounds in the adapter.
        if (entity.gunType != null) {
            if (!(entity.gunType?.toInt() == 1 && entity.gunState?.toInt() == 2
                        || entity.gunType?.toInt() == 2 && entity.gunState?.toInt() == 2
                        || entity.gunType?.toInt() == 2 && entity.gunState?.toInt() == 1
                        || entity.gunType?.toInt() == 2 && entity.gunState?.toInt() == 0)
            ) {
                showToast("该充电枪不可使用")
                return
            }
        } else {
            showToast("该充电枪不可使用")
            return
        }

        // With no serial number a new session is started by navigating; otherwise the tapped gun
        // replaces the current one, with the result arriving through changeFlag.
        if (chargeViewModel.serialnumber.isEmpty()) {
            if (navigationFlag) {
                navigationFlag = false
                val runnable = Runnable {
                    // When orderFlag is true, orderType is set to 1 and the flow goes to the
                    // order-time screen instead of a recharge screen.
                    if (chargeViewModel.orderFlag != null && chargeViewModel.orderFlag.value!!) {
                        chargeViewModel.orderType = 1
                        findNavController(requireView()).navigate(
                            R.id.action_pile_detail_to_order_time
                        )
                        navigationFlag = true
                    } else {
                        // When obtainTeamState is true, a popup picks the account. On dismiss, an
                        // accountType of 0 goes to the personal recharge screen and any other
                        // value goes to the team one.
                        if (MyUtils.obtainTeamState(requireContext())) {
                            val popupWindow = ShowAccountTypePopupWindow(requireActivity())
                            popupWindow.showAtLocation(
                                requireActivity().window.decorView, Gravity.CENTER,
                                0, 0
                            )
                            popupWindow.setOnDismissListener(
                                PopupWindow.OnDismissListener {
                                    if (popupWindow.accountType == 0) {
                                        findNavController(requireView()).navigate(
                                            R.id.action_pile_detail_to_recharge_in_charge
                                        )
                                    } else {
                                        findNavController(requireView()).navigate(
                                            R.id.action_pile_detail_to_recharge_in_team
                                        )
                                    }
                                })
                        } else {
                            findNavController(requireView()).navigate(
                                R.id.action_pile_detail_to_recharge_in_charge
                            )
                        }
                        // Reset as soon as the popup is shown, not when it is dismissed, so the
                        // guard covers only the delay.
                        navigationFlag = true
                    }
                }
                delayTransition(transitionDelay, runnable)
            }
        } else {
            chargeViewModel.changeGun(requireContext())
        }
    }

    // Uses the same handler that onDestroyView clears, so a pending navigation dies with the view.
    private fun delayTransition(delayMillis: Long, runnable: Runnable) {
        handler.postDelayed(runnable, delayMillis)
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        navigationFlag = true
        super.onDestroyView()
    }

    // All three fields stay null until getViewHolder fills them with findViewById; setVHData
    // relies on that with !!.
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var relativeLayout: RelativeLayout? = null
        var gunDescribe: TextView? = null
        var gunId: TextView? = null
    }

    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {

        /**
         * Inflates item_gun without attaching it to the parent, as RecyclerView requires, and
         * caches its three child views in the holder.
         */
        override fun getViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_gun, parent, false)
            val holder = MyViewHolder(itemView)
            holder.gunId = itemView.findViewById(R.id.item_gun_id_tv)
            holder.relativeLayout = itemView.findViewById(R.id.item_gun_rl)
            holder.gunDescribe = itemView.findViewById(R.id.item_gun_status_tv)
            return holder
        }

        /**
         * Type 2 and a null type show gunId as it is. Type 1 parses gunId to Int and shows numToAZ
         * of it. Any other type leaves the label a recycled holder already had.
         */
        override fun setVHData(viewHolder: RecyclerView.ViewHolder?, data: Any?, position: Int) {
            val entity = data as GunItemEntity
            val holder = viewHolder as MyViewHolder
            parseRLState(
                holder.relativeLayout,
                entity.gunState,
                entity.gunType
            )
            if (entity.gunType != null) {
                if (entity.gunType?.toInt() == 2) {
                    holder.gunId!!.text = entity.gunId
                } else if (entity.gunType?.toInt() == 1) {
                    holder.gunId!!.text = MyUtils.numToAZ(entity.gunId.toInt())
                }
            } else {
                holder.gunId!!.text = entity.gunId
            }
            holder.gunDescribe!!.text = entity.gunStateView
        }

        /**
         * Only types 1 and 2 set a background; a null or other type keeps whatever background the
         * recycled view already had.
         */
        private fun parseRLState(relativeLayout: RelativeLayout?, gunState: Byte?, gunType: Byte?) {
            if (gunType != null) {
                if (gunType.toInt() == 2) {
                    parseBikeState(relativeLayout, gunState)
                } else if (gunType.toInt() == 1) {
                    parseCarState(relativeLayout, gunState)
                }
            }
        }

        private fun parseCarState(relativeLayout: RelativeLayout?, gunState: Byte?) {
            // Only state 2 counts as usable for type 1; any other or null state draws the disabled
            // car background.
            if (gunState != null && gunState.toInt() == 2) {
                relativeLayout?.setBackgroundResource(R.drawable.car_normal)
            } else {
                relativeLayout?.setBackgroundResource(R.drawable.car_disable)
            }
        }

        private fun parseBikeState(relativeLayout: RelativeLayout?, gunState: Byte?) {
            if (gunState != null) {
                // States 0, 1 and 2 draw the normal bike background; any other or null state draws
                // the disabled one.
                if (gunState.toInt() == 2 || gunState.toInt() == 1 || gunState.toInt() == 0) {
                    relativeLayout?.setBackgroundResource(R.drawable.bike_normal)
                } else {
                    relativeLayout?.setBackgroundResource(R.drawable.bike_disable)
                }
            } else {
                relativeLayout?.setBackgroundResource(R.drawable.bike_disable)
            }
        }
    }

}
