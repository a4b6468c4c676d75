/*
 * Hosts a navigation graph of order pages and ties the title and back behaviour to the page index
 * held in a shared ChargeViewModel. initView reads the pile and origin extras into the ViewModel,
 * and the fragments then read them from there. The activity watches the ViewModel's currentPage to
 * set the title and keeps a local copy. Back presses either close the activity on page 0 or step
 * the navigation stack up by one.
 */
package com.talvolio.ui.recharge

import android.view.View

import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment

import com.talvolio.R
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.ChargeViewModel

import ke.core.activity.BaseActivity

import kotlinx.android.synthetic.main.activity_order.*

class OrderActivity : BaseActivity(R.layout.activity_order) {
    private lateinit var chargeViewModel: ChargeViewModel
    // Local copy of the ViewModel's page index, used to decide between closing and navigating up.
    private var currentPage = 0
    override fun initConfig() {
        setTitleViewID(R.id.order_title_toolbar)
    }

    override fun initView() {
        window.decorView?.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        // The ViewModel is scoped to this activity, so the hosted fragments can share the same
        // instance.
        chargeViewModel = ViewModelProviders.of(this)[ChargeViewModel::class.java]
        try {
            chargeViewModel.orginActity = intent.getIntExtra("orginActivity", 0)
            chargeViewModel.pileId = intent.getIntExtra("pileId", 0)
            chargeViewModel.pileCode = intent.getStringExtra("pileCode").toString()
        } catch (e: Exception) {
            showToast(e.message)
        }
        // Order type is always reset to 0 when the view is set up.
        chargeViewModel.orderType = 0
    }

    override fun initData() {
        // Page 0 shows pile details, page 1 a booking order, page 2 charging top-up; any other
        // index keeps the current title.
        chargeViewModel.currentPage.observe(this) {
            if (it != null) {
                currentPage = it
                when (it) {
                    0 -> common_title_tv?.text = "电桩详情"
                    1 -> common_title_tv?.text = "预约订单"
                    2 -> common_title_tv?.text = "充电充值"
                }
            }
        }

    }

    override fun initListener() {
        common_back_rl?.setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when (v?.id) {
            R.id.common_back_rl -> {
                if (currentPage == 0) {
                    closeActivity(this@OrderActivity)
                } else {
                    // The count is lowered before navigating up so a second back press makes the
                    // right choice, even if the ViewModel has not emitted yet.
                    currentPage -= 1
                    onSupportNavigateUp()
                }
            }
        }
    }

    override fun onBackPressed() {
        if (currentPage == 0) {
            closeActivity(this@OrderActivity)
        } else {
            currentPage -= 1
            onSupportNavigateUp()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns false if the nav host fragment is not attached, so nothing navigates.
        val currentFragment =
            supportFragmentManager.findFragmentById(R.id.nav_order_fragment) ?: return false
        return NavHostFragment.findNavController(
            currentFragment
        ).navigateUp()
    }
}
