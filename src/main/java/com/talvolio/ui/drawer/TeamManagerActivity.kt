/*
 * Screen that lists team members and lets the user add or delete them through DrawerViewModel.
 * initView creates the view model and the adapter. initData then starts the first obtainMember
 * load and registers three LiveData observers: teamManager fills the list, while deleteTeamManager
 * and addMember respond to changes by reloading it. The loading indicator shown on delete is
 * dismissed when the reloaded list arrives, or at once if the delete fails. The add popup gets the
 * same view model, so its outcome comes back through the addMember observer.
 */
package com.talvolio.ui.drawer

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.entity.TeamManagerEntity
import com.talvolio.popupwindow.AddTeamMemberPopupWindow
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel
import com.talvolio.widget.MyItemDecoration
import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH

class TeamManagerActivity : BaseActivity(R.layout.activity_team_manager) {

    /**
     * lateinit, so any access before initView assigns it throws.
     */
    private lateinit var drawerViewModel: DrawerViewModel
    private var myAdapter: MyAdapter? = null
    /**
     * Holds the most recently shown add popup so the addMember observer can dismiss it; null until
     * the add button is first clicked.
     */
    private var popup: AddTeamMemberPopupWindow? = null

    override fun initConfig() {

        setTitleViewID(R.id.team_manager_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        drawerViewModel = ViewModelProviders.of(this).get(DrawerViewModel::class.java)
        myAdapter = MyAdapter()
        findViewById<RecyclerView>(R.id.team_manager_rv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.team_manager_rv).addItemDecoration(MyItemDecoration(0, 0, 0, 4))
        findViewById<RecyclerView>(R.id.team_manager_rv).adapter = myAdapter
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = "企业账户管理"

        // The load is requested before the observers are attached; LiveData delivers its latest
        // value when observation starts, so an earlier result is still received.
        drawerViewModel.obtainMember(this)

        drawerViewModel.teamManager.observe(this, Observer<List<TeamManagerEntity>> {
            LoadingManager.dissmissLoading()
            // null marks a failed load, and errorInfo then carries the message; on success the
            // list is turned into a LinkedList before the adapter receives it.
            if (it != null) {
                myAdapter!!.setList(MyUtils.transListToLinkedList(it))
            } else {
                showToast(drawerViewModel.errorInfo)
            }
        })

        drawerViewModel.deleteTeamManager.observe(this, Observer<Boolean> {
            // 刷新界面
            if (it) {
                // Clears the rows before refetching; the loading indicator stays up until the
                // teamManager observer gets the new list.
                myAdapter!!.removeAll()

                drawerViewModel.obtainMember(this)
            } else {
                LoadingManager.dissmissLoading()
            }

            // Shown for both success and failure.
            showToast(drawerViewModel.errorInfo)
        })

        drawerViewModel.addMember.observe(this, Observer<Boolean> {
            if (it) {
                // popup is assigned in widgetClick before the popup it holds can trigger an add.
                popup!!.dismiss()
                drawerViewModel.obtainMember(this)
            }

            showToast(drawerViewModel.errorInfo)
        })
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<Button>(R.id.team_manager_add_btn).setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)

            R.id.team_manager_add_btn -> {
                // A new popup is created on every click, replacing the reference in popup.
                popup = AddTeamMemberPopupWindow(this, drawerViewModel)
                popup!!.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
            }
        }
    }

    inner class MyAdapter: BaseRecyclerAdapter() {

        override fun setVHData(holder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            (holder as MyViewHolder)
            (item as TeamManagerEntity)

            // The username is shown in the phone field.
            holder.phone!!.text = item.username

            holder.deleteBtn!!.setOnClickListener {
                // This loading indicator is dismissed in the teamManager observer, or in the
                // deleteTeamManager observer when the delete fails.
                LoadingManager.showLoading(this@TeamManagerActivity, "正在删除请稍后...")
                // Deletes by member_sub_id; the outcome arrives through the deleteTeamManager
                // observer.
                drawerViewModel.deleteMember(this@TeamManagerActivity, item.member_sub_id)
            }

        }

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed only for layout params.
            val inflate = LayoutInflater.from(this@TeamManagerActivity).inflate(R.layout.item_team_manager, parent, false)

            val myViewHolder = MyViewHolder(inflate)
            myViewHolder.phone = inflate.findViewById(R.id.item_team_manager_phone_tv)
            myViewHolder.deleteBtn = inflate.findViewById(R.id.item_team_manager_delete_btn)

            return myViewHolder
        }
    }

    inner class MyViewHolder(itemView: View): BaseRecyclerVH(itemView) {

        /**
         * Looked up once in getViewHolder and reused by setVHData for every item bound to this
         * holder.
         */
        var phone: TextView? = null
        var deleteBtn: Button? = null
    }
}
