/*
 * Lists the user's bound cars and lets them add a new one or open a car's detail screen. initData
 * asks DrawerViewModel for the car list and the operator list, then observes both along with the
 * bindCar result. A car list fills MyAdapter; a null list swaps in the empty layout with the add
 * button instead. A non-null operator list sets addFlag, which gates the add button. Tapping a row
 * opens MyCarActivity with request code 1001. A RESULT_OK from that screen, or a successful bind
 * here, fetches the list again.
 */
package com.talvolio.ui.drawer

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.entity.MyCarEntity
import com.talvolio.popupwindow.BindCarPopupWindow
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel
import com.talvolio.widget.MyItemDecoration
import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener

class MyCarListActivity : BaseActivity(R.layout.activity_my_car_list), OnItemClickListener {

    // 是否可添加车辆
    private var addFlag: Boolean = false

    //viewModel
    private lateinit var drawerViewModel: DrawerViewModel

    // 添加车辆PopupWindow
    private var popup: BindCarPopupWindow? = null

    // Adapter
    private var myAdapter: MyAdapter? = null

    /**
     * 设置标题栏视图
     */
    override fun initConfig() {
        setTitleViewID(R.id.my_car_list_title)
    }

    /**
     * 初始化控件
     */
    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        // ViewModel
        drawerViewModel = ViewModelProviders.of(this).get(DrawerViewModel::class.java)

        // Adapter
        myAdapter = MyAdapter()
        findViewById<RecyclerView>(R.id.my_car_list_rv).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.my_car_list_rv).addItemDecoration(
            MyItemDecoration(
                0,
                0,
                0,
                3
            )
        )
        findViewById<RecyclerView>(R.id.my_car_list_rv).adapter = myAdapter
    }

    /**
     * 初始化数据和加载数据
     */
    override fun initData() {
        // 标题
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.my_car)

        // 加载车辆列表
        drawerViewModel.loadCarList(this)

        // 加载运营商列表
        drawerViewModel.loadOperatorList(this)

        // Any non-null list, even an empty one, shows the RecyclerView; only null switches to the
        // layout with the add button.
        drawerViewModel.carList.observe(this, Observer {
            if (it != null) {
                findViewById<LinearLayout>(R.id.my_car_list_rv_ll).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.my_car_list_commit_ll).visibility = View.GONE
                // Clears the adapter's rows before handing it the LinkedList built by
                // MyUtils.transListToLinkedList from the new value.
                myAdapter!!.removeAll()
                myAdapter!!.list = MyUtils.transListToLinkedList(it)
            } else {
                findViewById<LinearLayout>(R.id.my_car_list_rv_ll).visibility = View.GONE
                findViewById<LinearLayout>(R.id.my_car_list_commit_ll).visibility = View.VISIBLE
            }
        })

        drawerViewModel.operatorList.observe(this, Observer {
            // addFlag is true only while the latest operatorList value is non-null.
            addFlag = it != null
        })

        drawerViewModel.bindCar.observe(this, Observer {
            // On success this screen stays open: the popup is dismissed, the loading indicator is
            // hidden and the car list is fetched again. errorInfo is toasted whether or not the
            // bind succeeded.
            if (it) {
                popup!!.dismiss()
                LoadingManager.dissmissLoading()
                drawerViewModel.loadCarList(this)
            }
            showToast(drawerViewModel.errorInfo)
        })

    }

    /**
     * 初始化监听
     */
    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<Button>(R.id.my_car_list_commit_btn).setOnClickListener(this)
        myAdapter!!.setOnItemClickListener(this)
    }

    /**
     * 处理点击事件
     */
    override fun widgetClick(p0: View?) {
        when (p0!!.id) {
            R.id.common_back_rl -> closeActivity(this)
            R.id.my_car_list_commit_btn -> {
                // Without an operator list, no popup is shown; the user gets the explanatory toast
                // instead.
                if (addFlag) {
                    // A blank car carrying the current operator list is handed to the same popup
                    // that MyCarActivity fills with an existing car.
                    val car = MyCarEntity()
                    car.operators = drawerViewModel.operatorList.value
                    popup = BindCarPopupWindow(this, car, drawerViewModel)
                    popup!!.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
                } else {
                    showToast("您账户下的运营商不支持该功能或支持该功能的运营商账户您暂未充值创建~")
                }
            }
            else -> {
            }
        }
    }

    override fun onItemClick(view: View, item: Any?, position: Int, id: Long) {
        // The row's data item is cast to MyCarEntity and sent as the "curCar" extra that
        // MyCarActivity reads back in its initView.
        val car = item as MyCarEntity
        val bundle = Bundle()
        bundle.putSerializable("curCar", car)
        // Request code 1001 is the one matched in onActivityResult.
        openActivity(MyCarActivity::class.java, bundle, 1001)
    }

    /**
     * 监听回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // MyCarActivity sets RESULT_OK only after a bind or unbind result, so only then is the
        // list refetched; any other result changes nothing.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            drawerViewModel.loadCarList(this)
        }
    }


    /**
     * 适配器
     */
    inner class MyAdapter : BaseRecyclerAdapter() {
        /**
         * Casts the holder and the item, then writes the car's plate number and VIN into the two
         * cached text views.
         */
        override fun setVHData(viewHolder: RecyclerView.ViewHolder?, data: Any?, position: Int) {
            val holder = viewHolder as MyViewHolder
            val temp = data as MyCarEntity
            holder.name!!.text = temp.plateNumber
            holder.vin!!.text = temp.vin
        }

        /**
         * Inflates item_car without attaching it to the parent. The two text views are looked up
         * once here and cached on the holder, so setVHData does not search for them again.
         */
        override fun getViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View =
                LayoutInflater.from(this@MyCarListActivity).inflate(R.layout.item_car, parent, false)
            val viewHolder = MyViewHolder(view)
            viewHolder.name = view.findViewById(R.id.item_car_num_tv)
            viewHolder.vin = view.findViewById(R.id.item_car_vin_tv)
            return viewHolder
        }
    }

    /**
     * ViewHolder
     */
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        /**
         * Filled in getViewHolder right after the holder is created.
         */
        var name: TextView? = null // 车牌号，
        var vin: TextView? = null // 车辆vin码
    }


}
