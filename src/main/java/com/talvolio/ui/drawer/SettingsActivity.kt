/*
 * Shows a settings screen with two per-member switches, links to password reset and two bundled
 * web pages, and a version check. Each switch is read from and written back to MyUtils storage.
 * Tapping the update row calls LoginViewModel.getNowVersion. When getCodeFlag then turns true,
 * checkUpdateApp compares the remote version code with the local one and either reports no update,
 * opens UpdatePopupWindow, or first asks for storage permission. The permission answer (request
 * 103) and the install result (request 101) come back through the activity callbacks. These show
 * the dialog, install the package, or dismiss the dialog.
 */
package com.talvolio.ui.drawer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.talvolio.R
import com.talvolio.entity.UpdateEntity
import com.talvolio.popupwindow.ShowContextPopupWindow
import com.talvolio.popupwindow.UpdatePopupWindow
import com.talvolio.ui.WebViewActivity
import com.talvolio.ui.login.ResetPswActivity
import com.talvolio.update.UpdateUtils
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.LoginViewModel
import ke.core.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_settings.*

/**
 * 我的首页-设置
 */

class SettingsActivity : BaseActivity(R.layout.activity_settings){

    // Most recent update dialog; the permission and install callbacks replace or dismiss it.
    private var mPopup: UpdatePopupWindow? = null

    // Set in initView; initData observes it and the update row calls it, so it must be assigned
    // before either runs.
    private lateinit var loginViewModel: LoginViewModel

    override fun initConfig() {
        titleViewID = R.id.settings_title
    }

    override fun initView() {

        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)

    }



    override fun initData() {

        // Draws the whole window through a hardware layer, using the Paint that MyUtils.getMatrix
        // builds from MyApp.bgBlack.
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        common_title_tv.text = getString(R.string.setting)

        //读取自动检查更新开关状态
        val autoCheckUpdate: String = MyUtils.obtainMemberId(this) +"_autoUpdate"
        // The key joins the member id with a suffix, so each member keeps a separate setting. The
        // listener is attached only after isChecked is set, so loading the stored value does not
        // write it straight back.
        auto_check_updates_switch.isChecked = MyUtils.obtainAutoUpdateState( this,autoCheckUpdate)
        initSwitchColor(auto_check_updates_switch)
        //保存开关状态
        auto_check_updates_switch.setOnCheckedChangeListener { _, state ->
            MyUtils.updateAutoUpdateState(this,state,autoCheckUpdate)
        }


        //读取消息推送开关状态
        val pushKey: String = MyUtils.obtainMemberId(this) +"_pushState"
        // Same pattern as above with its own key, so the push setting is also stored per member.
        message_push_switch.isChecked = MyUtils.obtainPushState( this,pushKey)
        initSwitchColor(message_push_switch)
        //保存开关状态
        message_push_switch.setOnCheckedChangeListener { _, state ->
            MyUtils.updatePushState(this,state,pushKey)
        }

        // Shows the local version as returned by UpdateUtils.getLocalVersion.
        setting_update_tv.text = "版本号：" +UpdateUtils.getLocalVersion(this)


        // Only a true value leads to checkUpdateApp; a false value shows nothing here.
        loginViewModel.getCodeFlag.observe(this, Observer {
            //判断版本号
            if (it) {
                checkUpdateApp()
            }
        })



    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        setting_modify_psw_ll.setOnClickListener(this)
        setting_service_agreement_ll.setOnClickListener(this)
        setting_update_ll.setOnClickListener(this)
        setting_service_agreement_child_ll.setOnClickListener(this)

    }

    override fun widgetClick(v: View?) {

        when(v!!.id){

            R.id.common_back_rl ->{
                closeActivity(this)
            }


            // 修改密码
            R.id.setting_modify_psw_ll ->{
                val bundle = Bundle()
                // Passes this class's simple name to ResetPswActivity under the key ModifyPSW.
                bundle.putString("ModifyPSW", SettingsActivity::class.simpleName)
                openActivity(ResetPswActivity::class.java, bundle)
            }

            //服务协议
            R.id.setting_service_agreement_ll ->{

                val bundle = Bundle()

                // Opens a page bundled in the app's assets, so no network is needed to show it.
                bundle.putString("Web_Url", "file:///android_asset/web/protocal.html")
                bundle.putString("Web_Title", resources.getString(R.string.service_agreement))
                openActivity(WebViewActivity::class.java, bundle)

            }


            //版本更新
            R.id.setting_update_ll ->{
                loginViewModel.getNowVersion(this)
            }



            R.id.setting_service_agreement_child_ll ->{
                val bundle = Bundle()

                bundle.putString("Web_Url", "file:///android_asset/web/childprotocal.html")
                bundle.putString("Web_Title", resources.getString(R.string.yinsi_child_click))
                openActivity(WebViewActivity::class.java, bundle)

            }






        }
    }

    // Each ColorStateList maps state_checked to its first color and every other state to its
    // second. The empty int array matches any state, so it must stay last, or it would also catch
    // the checked state.
    private fun  initSwitchColor(switch:SwitchCompat){

        val thumbOff = resources.getColor(R.color.switchThumbActive)
        val thumbOn = resources.getColor(R.color.switchThumb)
        val trackOff = resources.getColor(R.color.switchTrackActive)
        val trackOn = resources.getColor(R.color.switchTrack)


        val thumbStates = ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_checked),
                        intArrayOf()
                ),
                intArrayOf(
                        thumbOff,
                        trackOff
                )
        )

        val trackStates = ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_checked),
                        intArrayOf()
                ),
                intArrayOf(
                        thumbOn,
                        trackOn
                )

        )

        DrawableCompat.setTintList(switch.thumbDrawable, thumbStates)

        DrawableCompat.setTintList(switch.trackDrawable, trackStates)
    }

    fun checkUpdateApp() {
        val localVersion = UpdateUtils.getLocalVersion(this)

        // With no update data, the same up-to-date message is shown and nothing else happens.
        if(UpdateEntity.updateEntity == null){

            showToast("已经是最新版本，无需更新~~")
            return
        }

        // The remote vercode string is parsed to Int. For example, 12 against a local 11 goes on,
        // while 11 or less reports being up to date. A non-numeric vercode throws
        // NumberFormatException.
        if (UpdateEntity.getInstance().vercode.toInt() > localVersion) {

            // Above API 22, when runtime permissions apply, the storage check comes first; older
            // versions show the dialog at once.
            if(Build.VERSION.SDK_INT > 22){
                // When this returns true the dialog is held back. If the readAndWrite flag is
                // already set, the user only gets a hint to grant the permission in system
                // settings. Otherwise an explanation popup leads to request 103.
                if( MyUtils.obtainReadAndWritePermission(this)){
                    if( MyUtils.getShowPermission(this,"readAndWrite")){
                        showToast("您未获取存储权限，无法检测更新，请至设置中授权该权限后使用")
                    }else{
                        showPermissionPopup("更新升级APP需要您授权存储权限，以便您下载安装APP，请您确认是否需要授权？", 103)
                    }

                }else{
                    //自定义dialog
                    mPopup = UpdatePopupWindow(this, UpdateEntity.updateEntity!!, localVersion)
                    mPopup!!.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
                    // Focus is set after showing, so the dialog takes input once it is on screen.
                    mPopup!!.isFocusable = true
                }

            }else
            {

                //自定义dialog
                mPopup = UpdatePopupWindow(this, UpdateEntity.updateEntity!!, localVersion)
                mPopup!!.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
                mPopup!!.isFocusable = true

            }





        } else {
            showToast("已经是最新版本，无需更新~~")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 101 is the install round trip: on RESULT_OK the package is installed through the
        // app's FileProvider authority; otherwise a toast is shown and the dialog is closed.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                UpdateUtils.installAPK("com.talvolio.fileprovider")

            }else{

                showToast("您未授权安装该程序，请授权后重新尝试")
                mPopup!!.dismiss()

            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 103){
            // Set whatever the answer, so a later checkUpdateApp shows the settings hint instead
            // of prompting again.
            MyUtils.setShowPermission(this,"readAndWrite",true)
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE, the first entry
            // in the array requested by showPermissionPopup.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                //自定义dialog
                mPopup = UpdatePopupWindow(this, UpdateEntity.updateEntity!!, UpdateUtils.getLocalVersion(this))
                mPopup!!.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
                mPopup!!.isFocusable = true

            }else{
                showToast("您未获取存储权限，无法检测更新，请至设置中授权该权限后使用")
            }
        }

    }


    // The context parameter is the message text shown in the popup, not an Android Context.
    private fun showPermissionPopup(context: String,requestCode:Int) {


        //自定义dialog
        val mPopup = ShowContextPopupWindow(this, context)
        // Acts when the popup closes: a true result sends the system permission request, and any
        // other result shows a toast.
        mPopup.setOnDismissListener {

            if (mPopup.result){

                // Only request code 103 leads to a permission request; any other code does nothing
                // when accepted.
                if (requestCode ==  103){
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
                }

            }else{

                showToast("您未进行授权，暂不能使用此项功能")

            }

        }
        mPopup.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)


    }

}
