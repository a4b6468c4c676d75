/*
 * Shows the signed-in account's cards in a list and lets each row rename its card or change its
 * state through AccountViewModel. initView creates the view model and adapter, and initData then
 * relies on both: it requests the card list and observes three LiveData values. A new cardList
 * value replaces the adapter's rows, while true values from updateCard or updateCardState trigger
 * another load. Row actions only call the view model, so the list changes on screen only when one
 * of these observers fires.
 */
package com.talvolio.ui.account

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.entity.MyCardEntity
import com.talvolio.popupwindow.BindCardPopupWindow
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel
import com.talvolio.widget.MyItemDecoration
import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH

class MyCardActivity : BaseActivity(R.layout.activity_my_card) {
    private var myAdapter: MyAdapter? = null
    lateinit var accountViewModel: AccountViewModel

    override fun initConfig() {
        setTitleViewID(R.id.my_card_title)
    }

    override fun initView() {
        // Applies a hardware layer to the whole window, using the paint that MyUtils.getMatrix
        // returns for MyApp.bgBlack.
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        // accountViewModel is lateinit, so initData would throw if it ran before this assignment.
        accountViewModel = ViewModelProviders.of(this)[AccountViewModel::class.java]
        //RecyclerView相关
        myAdapter = MyAdapter()
        findViewById<RecyclerView>(R.id.my_card_rv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.my_card_rv).addItemDecoration(MyItemDecoration(0, 0, 0, 10))
        findViewById<RecyclerView>(R.id.my_card_rv).adapter = myAdapter
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = "车主卡"
        // The load is requested before the observer is attached, but LiveData still hands the
        // latest value to an observer that is added later, so the result is not lost.
        accountViewModel.loadCardList(this)
        accountViewModel.cardList.observe(this, androidx.lifecycle.Observer {
            // Rows are cleared on every emission, so each result replaces the list instead of
            // adding to it. A null result therefore leaves the list empty.
            myAdapter!!.removeAll()
            if (it != null) {
                myAdapter!!.setList(MyUtils.transListToLinkedList(it))
            } else {
                // A null list counts as a failed load, and the toast appears only when errorInfo
                // has text.
                if (!MyUtils.isEmpty(accountViewModel.errorInfo)) {
                    showToast(accountViewModel.errorInfo)
                }
            }
        })
        // Only true triggers a reload, so a false value leaves the current list as it is.
        accountViewModel.updateCard.observe(this, androidx.lifecycle.Observer {
            if (it) {
                //刷新卡列表
                accountViewModel.loadCardList(this)
            }
        })
        accountViewModel.updateCardState.observe(this, androidx.lifecycle.Observer {
            if (it) {
                //刷新卡列表
                accountViewModel.loadCardList(this)
            }
        })
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)
        }
    }

    //------------------------------------- 适配器和ViewHolder ---------------------------------------
    //1----------------------------------------- 适配器ViewHolder ------------------------
    inner class MyViewHolder(itemView: View?) : BaseRecyclerVH(itemView) {
        var name: TextView? = null
        var operator: TextView? = null
        var cardNum: TextView? = null
        var cardDate: TextView? = null
        var cardForget: TextView? = null
        var update: ImageView? = null
    }

    //2-----------------------------------------适配器Adapter----------------------------
    inner class MyAdapter : BaseRecyclerAdapter() {

        /**
         * Inflating with attachToParent set to false leaves adding the row to the RecyclerView,
         * while still using the parent's layout params.
         */
        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val itemView =
                LayoutInflater.from(this@MyCardActivity)
                    .inflate(R.layout.item_card, parent, false)
            val viewHolder = MyViewHolder(itemView)
            viewHolder.name = itemView.findViewById(R.id.item_card_name)
            viewHolder.update = itemView.findViewById(R.id.item_card_update)
            viewHolder.operator=itemView.findViewById(R.id.item_card_operator)
            viewHolder.cardNum = itemView.findViewById(R.id.item_card_num)
            viewHolder.cardDate = itemView.findViewById(R.id.item_car_date)
            viewHolder.cardForget=itemView.findViewById(R.id.item_car_forget)
            return viewHolder
        }

        override fun setVHData(
            holder: RecyclerView.ViewHolder?,
            t: Any?, position: Int
        ) {
            // Both casts throw if the adapter is ever given an item that is not a MyCardEntity.
            holder as MyViewHolder
            val cardEntity = t as MyCardEntity
            holder.name!!.text = cardEntity.cardName
            // The listener is set again on every bind, so a recycled holder always acts on the
            // card it currently shows.
            holder.update!!.setOnClickListener {
                //弹出对话框，修改卡名称，然后刷新
                val popupWindow = BindCardPopupWindow(
                    this@MyCardActivity,
                    cardEntity.cardName
                )
                popupWindow.showAtLocation(
                    window.decorView,
                    Gravity.CENTER,
                    0,
                    0
                )
                popupWindow.setOnDismissListener {
                    // The popup's mCardName is compared with the name it was opened with. An
                    // unchanged name only shows a toast, and any other name is sent as the card's
                    // new name.
                    if (popupWindow.mCardName == cardEntity.cardName) {
                        showToast("您并未修改信息")
                    } else {
                        accountViewModel.updateCardName(
                            this@MyCardActivity,
                            cardEntity.cardno,
                            popupWindow.mCardName
                        )
                    }

                }
            }
            holder.operator!!.text = cardEntity.operatorName
            holder.cardNum!!.text = cardEntity.cardno
            // The text is set to empty when there is no date, so a recycled row does not keep the
            // previous card's date.
            if (cardEntity.create_date != null) {
                holder.cardDate!!.text =
                    MyUtils.ymdHmsFormatter.format(cardEntity.create_date)
            } else {
                holder.cardDate!!.text = ""
            }
            holder.cardForget!!.setOnClickListener {
                // Sends the state change right away with no confirmation. The list reloads only if
                // updateCardState then emits true.
                accountViewModel.updateCardState(this@MyCardActivity, cardEntity.cardno)
            }
        }

    }
}
