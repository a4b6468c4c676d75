/*
 * Shows a full-screen popup with a phone-number field and cancel and confirm buttons, using the
 * popup itself as the click listener for both. Confirm shows a loading indicator and hands the
 * entered number to DrawerViewModel.addMember. The window is focusable with a transparent
 * background so the field can take input. onClick depends on input and drawerViewModel, which are
 * both set at the end of init.
 */
package com.talvolio.popupwindow

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import com.talvolio.R
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel

/**
 * 添加团队成员
 */
class AddTeamMemberPopupWindow
    (
    val mContext: Activity
    ,viewmodel: DrawerViewModel
) : PopupWindow(
    mContext
), OnClickListener {
    var input //手机号码
            : EditText? = null
    var drawerViewModel :DrawerViewModel ?=null
    public override fun onClick(v: View?) {
        // A null view throws here; any id other than the two buttons does nothing.
        when (v!!.id) {
            R.id.popup_add_team_member_cancel_btn -> dismiss()
            R.id.popup_add_team_member_comfire_brn -> {


                // Only the length is checked: any text of exactly 11 characters reaches addMember,
                // while anything shorter or longer shows a toast and keeps the popup open.
                if(input!!.text.length == 11){
                    // Neither the loading indicator nor the popup is dismissed in this method.
                    LoadingManager.showLoading(mContext,"正在添加请稍后...")
                    drawerViewModel!!.addMember(mContext,input!!.text.toString())
                }else{
                    MyUtils.showToast(mContext,"请输入正确的手机号")
                }
            }
        }
    }

    /**
     * 构造方法
     */
    init { //设置View
        val inflater = mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.popup_add_team_member, null)

        // The display's full width and height are used, so the popup covers the whole screen.
        val height = mContext.windowManager.defaultDisplay.height
        val width = mContext.windowManager.defaultDisplay.width
        //设置View
        this.contentView = view
        //设置宽度
        this.width = width
        //设置高度
        this.height = height
        //设置触摸
        isFocusable = true
        //设置背景为透明
        this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        //View逻辑
        input = contentView.findViewById<View>(R.id.popup_add_team_member_et) as EditText
        //取消按钮
        val cancleBtn = contentView.findViewById<View>(R.id.popup_add_team_member_cancel_btn) as TextView
        cancleBtn.setOnClickListener(this);
        //确定
        val confirmBtn = contentView.findViewById<View>(R.id.popup_add_team_member_comfire_brn) as TextView
        confirmBtn.setOnClickListener(this);

        this.drawerViewModel = viewmodel
    }
}
