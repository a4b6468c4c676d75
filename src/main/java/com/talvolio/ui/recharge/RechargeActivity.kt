/*
 * Hosts the charging flow's navigation fragment and keeps the toolbar title and back handling in
 * step with it. initView copies the pile code, plus the serial number when switching guns, from
 * the intent into an activity-scoped ChargeViewModel. initData watches the view model's
 * currentPage to set the title and a local page counter. Back, from the toolbar or the system,
 * closes the activity on page 0 and otherwise decrements the counter and navigates up in the nav
 * host.
 */
package com.talvolio.ui.recharge

import android.view.View

import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.talvolio.R
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.ChargeViewModel

import ke.core.activity.BaseActivity

import kotlinx.android.synthetic.main.activity_recharge.*

class RechargeActivity : BaseActivity(R.layout.activity_recharge) {

    private var currentPage:Int = 0
    private lateinit var chargeViewModel: ChargeViewModel

    override fun initConfig() {
        setTitleViewID(R.id.recharge_title_toolbar)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        chargeViewModel = ViewModelProviders.of(this).get(ChargeViewModel::class.java)
        try {
            // Calling toString on a missing extra gives the text "null" rather than throwing.
            chargeViewModel.pileCode = intent.getStringExtra("pileCode").toString()
            val changeGunFlag = intent.getBooleanExtra("changeGunFlag",false)
            // 切枪
            if (changeGunFlag) {
                // The serial number is read only when changeGunFlag is true.
                chargeViewModel.serialnumber = intent.getStringExtra("serialnumber").toString()
            }
        }catch (e:Exception){
            showToast(e.message)
        }
    }

    override fun initData() {
        //由于Fragment里面切换需要改标题，所以在这里订阅livedata
        chargeViewModel.currentPage.observe(this,{
            if (it !=null){
                currentPage = it
                when (it){
                    0 -> common_title_tv.text = "电桩详情"
                    1 -> {
                        // A null orderFlag counts as false; so page 1 reads "充电选择" only when the
                        // flag is true, and page 2 or page 1 without the flag read "充电充值". Other
                        // page values leave the title unchanged.
                        if(chargeViewModel.orderFlag.value != null && chargeViewModel.orderFlag.value!!){
                            common_title_tv.text = "充电选择"
                        }else{
                            common_title_tv.text = "充电充值"
                        }
                    }
                    2 -> common_title_tv.text = "充电充值"
                }
            }
        })
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when(v?.id){
            R.id.common_back_rl -> {
                if (currentPage == 0){
                    this.closeActivity(this)
                }else{
                    // The counter is lowered before navigating so the next back press sees the new
                    // page, and reaching 0 makes it close the activity.
                    currentPage--
                    onSupportNavigateUp()
                }
            }
        }
    }


    override fun onBackPressed() {
        if (currentPage == 0){
            this.closeActivity(this)
        }else{
            currentPage--
            onSupportNavigateUp()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns false when the nav host fragment is not found or has no earlier destination.
        val navController = supportFragmentManager.findFragmentById(R.id.nav_charge_fragment)?.findNavController()
        return navController?.navigateUp() ?: false
    }
}
