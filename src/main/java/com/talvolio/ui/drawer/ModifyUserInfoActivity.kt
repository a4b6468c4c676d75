/*
 * Edits the user's nickname. The field is prefilled from the cached UserEntity. On submit, an
 * unchanged name just closes the screen, an empty one shows a toast, and any other value is sent
 * through DrawerViewModel.updateInfo. The observed updateInfo result shows errorInfo as a toast
 * and, on success, reloads the user info and closes the screen.
 */
package com.talvolio.ui.drawer

import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.talvolio.R
import com.talvolio.simple.UserEntity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel

import ke.core.activity.BaseActivity

import kotlinx.android.synthetic.main.activity_modify_user_info.*

class ModifyUserInfoActivity : BaseActivity(R.layout.activity_modify_user_info) {

    private lateinit var drawerViewModel: DrawerViewModel

    override fun initConfig() {
        setTitleViewID(R.id.modify_user_info_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        drawerViewModel = ViewModelProviders.of(this).get(DrawerViewModel::class.java)
    }

    override fun initData() {
        if (UserEntity.getmUserEntity() != null) {
            // Prefilled only when a cached user entity exists; otherwise the field starts empty
            // and only the hint shows.
            modify_user_info_et.setText(UserEntity.getmUserEntity()!!.nickname)
        }
        modify_user_info_et.hint = getString(R.string.nickname_hint)

        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.nickname)

        // errorInfo is shown for both outcomes; only success reloads the cached user info and
        // closes the screen.
        drawerViewModel.updateInfo.observe(this, Observer {
            showToast(drawerViewModel.errorInfo)
            if (it) {
                UserEntity.getInstance().loadUserInfo()
                closeActivity(this)
            }
        })
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        modify_user_info_submit_btn.setOnClickListener(this)
    }

    override fun widgetClick(viewId: View?) {
        when (viewId!!.id) {
            R.id.common_back_rl -> closeActivity(this)
            R.id.modify_user_info_submit_btn -> {
                // With no cached user entity, the submit click does nothing.
                if (UserEntity.getmUserEntity() != null) {
                    // Comparing with the cached nickname first skips a request when nothing
                    // changed.
                    if (TextUtils.equals(
                            modify_user_info_et.text.toString(),
                            UserEntity.getmUserEntity()!!.nickname
                        )
                    ) {
                        closeActivity(this)
                        return
                    }
                    // 仅限昵称不为空
                    if (TextUtils.isEmpty(modify_user_info_et.text.toString())) {
                        showToast("昵称不能为空")
                        return
                    }

                    drawerViewModel.updateInfo(this, modify_user_info_et.text.toString())
                }
            }
        }
    }
}
