/*
 * Shows a full-screen form for a vehicle's plate number, VIN and quota, with a list of operators
 * to choose from, and hands the entries to DrawerViewModel.commitCarMsg. The constructor fills the
 * fields from the MyCarEntity and preselects operators whose memberOperatorFlag is non-zero. Item
 * clicks toggle both a row's check image and selectCarYun, and MyAdapter reads selectCarYun while
 * binding, so redrawn rows show the same choice. Confirm needs all three fields non-empty and at
 * least one chosen operator, then shows a loading indicator and sends the operator ids along with
 * carId and type.
 */
package com.talvolio.popupwindow

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.entity.CarOperatorEntity
import com.talvolio.entity.MyCarEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener

class BindCarPopupWindow(mContext: Activity, entity: MyCarEntity, viewModel: DrawerViewModel) : PopupWindow(mContext),View.OnClickListener,OnItemClickListener {
    var  carNum: EditText? = null
    var  carVin: EditText? = null
    var  carMoney: EditText? = null
    var carYunView: RecyclerView? = null
    var myAdapter: MyAdapter? = null
     var carId:Int=0
    /**
     * Set to 0 or 1 at the end of init, depending on whether the entity's plate number is empty,
     * so -1 is never seen after construction.
     */
    var type = -1//-1默认 0添加1修改
    var context: Context? = mContext


    /**
     * These are the operators counted as chosen, and confirm needs at least one. Item clicks add
     * and remove entries, and any operator whose memberOperatorFlag is non-zero is added once when
     * the list is set.
     */
    var selectCarYun = ArrayList<CarOperatorEntity>()
    var drawerViewModel:DrawerViewModel? = null
    init {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.popup_bind_car, null)
        contentView = view

        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(0))
        animationStyle = R.style.popup_anim

        contentView.findViewById<TextView>(R.id.popup_bind_car_cancel_btn).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_bind_car_comfire_brn).setOnClickListener(this)
        carNum = contentView.findViewById(R.id.popup_bind_car_num_et)
        carVin = contentView.findViewById(R.id.popup_bind_car_vin_et)
        carMoney = contentView.findViewById(R.id.popup_bind_car_money_et)
        carYunView = contentView.findViewById(R.id.popup_bind_car_yun_rv)

        myAdapter = MyAdapter(mContext)
        carYunView!!.layoutManager = LinearLayoutManager(mContext)
        carYunView!!.adapter = myAdapter
        carNum!!.setText(entity.plateNumber)
        carNum!!.setSelection(entity.plateNumber.length) //将光标移至文字末尾
        carVin!!.setText(entity.vin)
        carVin!!.setSelection(entity.vin.length) //将光标移至文字末尾
        carId = entity.vehicleId

        // A quota of 0 leaves the field blank, which then fails checkInput until a value is typed.
        // Otherwise integer division shows whole units, so 12345 is shown as 123 and the remainder
        // is dropped.
        if (entity.limitQuota == 0){
            carMoney!!.setText("")
        }else{
            carMoney!!.setText((entity.limitQuota / 100).toString())
            carMoney!!.setSelection((entity.limitQuota / 100).toString().length)
        }
        // The click listener is set only when there are operators. With a null or empty list no
        // rows appear and selectCarYun stays empty, so confirm is always rejected.
        if (!entity.operators.isNullOrEmpty()){
            myAdapter!!.setList(MyUtils.transListToLinkedList(entity.operators))
            myAdapter!!.setOnItemClickListener(this)
            entity.operators?.forEach { if (it.memberOperatorFlag != 0) selectCarYun.add(it) }
        }
        drawerViewModel = viewModel
        // An empty plate number marks a new vehicle (0); anything else marks an edit (1).
        // commitCarMsg receives this value.
        if (MyUtils.isEmpty(entity.plateNumber)){
            type = 0
        }else{
            type = 1
        }
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.popup_bind_car_cancel_btn->{
                dismiss()
            }
            R.id.popup_bind_car_comfire_brn->{
                // One toast covers both failures, blank fields and no chosen operator alike.
                if (checkInput() && selectCarYun.size > 0){
                    val strYuns:String = transListToString(selectCarYun)
                    LoadingManager.showLoading(context,"正在修改请稍后...")
                    // The quota goes out as the typed text and is not multiplied back by 100. This
                    // method neither dismisses the popup nor hides the loading indicator.
                    drawerViewModel!!.commitCarMsg(context!!,carNum!!.text.toString(),carVin!!.text.toString(),carMoney!!.text.toString(),strYuns,carId,type)
                }else{
                    MyUtils.showToast(context,"信息不能为空哦~")
                }
            }
        }
    }

    //输入内容都不为空返回true
    private fun checkInput():Boolean{
        if (MyUtils.isEmpty(carNum!!.text.toString())||
            MyUtils.isEmpty(carVin!!.text.toString())||
            MyUtils.isEmpty(carMoney!!.text.toString())){
            return false
        }
        return true
    }
    /**
     * Joins operatorId values with commas in selection order. For example, ids "3" then "7" give
     * "3,7". An empty list gives an empty string, but onClick never passes one.
     */
    private fun transListToString(list:ArrayList<CarOperatorEntity>):String{
        var str = ""
        list.forEach{
            if (str.isEmpty()){
                str = it.operatorId
            }else{
                str = "$str,${it.operatorId}"
            }
        }
        return str
    }
    /**
     * Toggles based on the row's current check image, not on list membership. Image and
     * selectCarYun therefore stay in step only because setVHData sets the image from selectCarYun.
     * remove relies on CarOperatorEntity equality, and a second add of an equal entity would
     * duplicate it.
     */
    override fun onItemClick(view: View?, obj: Any?, position: Int, type: Long) {
        val checkImg: ImageView = view!!.findViewById<ImageView>(R.id.my_car_yun_item_iv)
        val entity: CarOperatorEntity = obj as CarOperatorEntity
        if (checkImg.isSelected){
            checkImg.isSelected = false
            selectCarYun.remove(entity)
        }else{
            checkImg.isSelected = true
            selectCarYun.add(entity)
        }

    }
    /**
     * An inner class so binding can read the popup's selectCarYun directly.
     */
    inner class MyAdapter(private var context: Context) : BaseRecyclerAdapter(){
        override fun setVHData(p0: RecyclerView.ViewHolder?, data: Any?, position: Int) {
            val entity: CarOperatorEntity = data as CarOperatorEntity
            val viewHolder: MyViewHolder = p0 as MyViewHolder
            viewHolder.name!!.text = entity.name
            // The check image follows whether the operator is currently chosen.
            viewHolder.checkImg!!.isSelected = selectCarYun.contains(entity)

        }

        /**
         * Inflates against the parent without attaching, then stores the name and check views in
         * the holder so setVHData needs no lookups.
         */
        override fun getViewHolder(p0: ViewGroup?, p1: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.my_car_operator_item,p0,false)
            val viewHolder: MyViewHolder = MyViewHolder(view)
            viewHolder.name = view.findViewById<TextView>(R.id.my_car_yun_item_name_tv)
            viewHolder.checkImg = view.findViewById<ImageView>(R.id.my_car_yun_item_iv)
            return viewHolder
        }

    }
    /**
     * Both views stay null until getViewHolder fills them, and setVHData assumes they are set.
     */
    inner class MyViewHolder(itemView: View): BaseRecyclerVH(itemView){
        var name:TextView? = null
        var checkImg:ImageView? = null
    }
}
