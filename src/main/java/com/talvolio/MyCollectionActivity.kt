/*
 * Shows a two-tab screen whose tabs swap fragments inside collection_fragment_container. initView
 * creates the tab titles and puts a CollectionStationFragment in the container. initData then
 * gives each tab a custom view styled as selected or unselected. The tab listener restyles the
 * tabs and calls switchFragment. contentFragment tracks the fragment on screen, and listFg keeps
 * each fragment already created so getFragment can reuse it by class simple name. Fragments are
 * hidden and shown rather than replaced, so a fragment stays in the manager after its first visit.
 */
package com.talvolio

import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout
import com.talvolio.fragment.CollectionPreFragment
import com.talvolio.fragment.CollectionStationFragment

import ke.core.activity.BaseActivity

import kotlinx.android.synthetic.main.activity_my_collection.*

class MyCollectionActivity : BaseActivity(R.layout.activity_my_collection,R.id.my_collection_title) {
    // Fragment currently visible in the container; switchFragment hides it and then sets this
    // field to the target.
    private var contentFragment: Fragment? = null
    // Tab titles in tab order; initData reads them by tab index, so this order must match the tabs
    // added in initView.
    private val listTitle = ArrayList<String>()
    // Fragments created so far, searched by getFragment; the station fragment is added in
    // initView, the other one on its first selection.
    private val listFg = ArrayList<Fragment>()

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initView() {
        listTitle.add("电站列表")
        listTitle.add("活动列表")

        for (s in listTitle) {
            my_collection_tab_tl.addTab(my_collection_tab_tl.newTab().setText(s))
        }

        //默认选择第一个为电站列表
        val fragment = supportFragmentManager.beginTransaction()
        // Tagged with its class simple name, the same key getFragment and switchFragment use, and
        // recorded as contentFragment so the first tab switch has a fragment to hide.
        val fg = CollectionStationFragment()
        contentFragment = fg
        fragment.replace(R.id.collection_fragment_container,
            fg, CollectionStationFragment::class.java.simpleName)
        fragment.commitAllowingStateLoss()
        listFg.add(fg)
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.my_collection)

        val tabCount = my_collection_tab_tl.tabCount
        for (i in 0 until tabCount) {
            val tab = my_collection_tab_tl.getTabAt(i)
            val view = View.inflate(this, R.layout.my_collection_tab, null)
            val tabText = view.findViewById<TextView>(R.id.my_collection_tab_text_tv)

            tabText.text = listTitle[i]

            //默认选择第一个
            if (i == 0) {
                // Selected style is 18sp white and unselected is 16sp textColorPrimary; the tab
                // listener applies the same two styles, so a change must be made in both places.
                tabText.isSelected = true
                tabText.textSize = 18f
                tabText.setTextColor(resources.getColor(R.color.white))
            }else {
                tabText.isSelected = false
                tabText.textSize = 16f
                tabText.setTextColor(resources.getColor(R.color.textColorPrimary))
            }

            // getTabAt returns a tab for any index below tabCount.
            tab!!.customView = view
        }
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)

        my_collection_tab_tl.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reselecting the current tab changes nothing.
            override fun onTabReselected(p0: TabLayout.Tab?) {

            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
                val view = p0!!.customView!!.findViewById<TextView>(R.id.my_collection_tab_text_tv)
                view.isSelected = false
                view.textSize = 16f
                view.setTextColor(resources.getColor(R.color.textColorPrimary))
                view.invalidate()
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                val view = p0!!.customView!!.findViewById<TextView>(R.id.my_collection_tab_text_tv)
                view.isSelected = true
                view.textSize = 18f
                view.setTextColor(resources.getColor(R.color.white))
                view.invalidate()

                var newFragment: Fragment? = null
                when(p0.position) {
                    0 -> {
                        // When this tab's fragment is already shown, newFragment stays null and
                        // switchFragment returns without a transaction.
                        if (contentFragment !is CollectionStationFragment) {
                            newFragment = getFragment(CollectionStationFragment::class.java.simpleName)
                            if (newFragment == null) {
                                // First visit, e.g. selecting tab 1 from the start: listFg holds
                                // no CollectionPreFragment, so one is created here, and
                                // switchFragment hides the station fragment and adds this one.
                                newFragment = CollectionStationFragment()
                                listFg.add(newFragment)
                            }
                        }
                        switchFragment(contentFragment, newFragment,CollectionStationFragment::class.java.simpleName)
                    }

                    1 -> {
                        if (contentFragment !is CollectionPreFragment) {
                            newFragment = getFragment(CollectionPreFragment::class.java.simpleName)
                            if (newFragment == null) {
                                newFragment = CollectionPreFragment()
                                listFg.add(newFragment)
                            }
                        }
                        switchFragment(contentFragment, newFragment,CollectionPreFragment::class.java.simpleName)
                    }
                }
            }
        })
    }

    override fun widgetClick(v: View?) {
        when(v!!.id) {
            R.id.common_back_rl -> closeActivity(this)
        }
    }

    //根据tag来判断是否需要创建fragment
    private fun getFragment(tagName: String) : Fragment? {
        // Matches on runtime class simple name and returns the first fragment of that class; null
        // means none has been created yet.
        for (fg: Fragment in listFg) {
            if (tagName == fg.javaClass.simpleName) {
                return fg
            }
        }
        return null
    }

    private fun switchFragment(from: Fragment?, to: Fragment?, tagName: String) {
        if (from == null || to == null) {
            return
        }
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // A fragment reused from listFg is already added, so it is only shown again; returning to
        // tab 0 hides the current fragment and shows the existing station fragment.
        if (!to.isAdded) {
            fragmentTransaction.hide(from)
            fragmentTransaction.add(R.id.collection_fragment_container, to, tagName)
            fragmentTransaction.commitAllowingStateLoss()
        }else {
            fragmentTransaction.hide(from)
            fragmentTransaction.show(to)
            fragmentTransaction.commitAllowingStateLoss()
        }

        contentFragment = to
    }
}
