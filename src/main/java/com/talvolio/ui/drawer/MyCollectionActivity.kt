/*
 * Shows a screen with two tabs and swaps the fragment shown below them when the selected tab
 * changes. initView creates the tabs and puts a CollectionStationFragment in the container.
 * initData then gives each tab an inflated custom view, and the tab listener later relies on it to
 * restyle the text: larger and white when selected, smaller and primary-colored otherwise.
 * Fragments created so far are kept in listFg and found again by class name. contentFragment
 * tracks the visible one, so a switch hides it and then shows or adds the next.
 */
package com.talvolio.ui.drawer

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.talvolio.R
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import ke.core.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_my_collection.*

/**
 * 我的首页-我的收藏
 */
class MyCollectionActivity :BaseActivity(R.layout.activity_my_collection){

    // Tab titles in tab order; initData uses index i to get the text for tab i, so the two lists
    // must stay aligned.
    private val listTitle:MutableList<String> = arrayListOf()
    // Fragments created so far, searched by getFragment; each is recorded once, when it is first
    // created.
    private val listFg:MutableList<Fragment> = arrayListOf()
    // The fragment currently shown in the container; switchFragment hides it before showing the
    // next one and then replaces this reference.
    private var contentFragment: Fragment? = null


    override fun initConfig() {
        titleViewID = R.id.my_collection_title

    }

    override fun initView() {

        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))


        listTitle.add("电站列表")
        listTitle.add("活动列表")


        for(item in listTitle){

            my_collection_tab_tl.addTab(my_collection_tab_tl.newTab().setText(item))

        }


        val ft = supportFragmentManager.beginTransaction()
        contentFragment = CollectionStationFragment()
        // The tag equals the class simple name, which is the same name getFragment and the tab
        // listener match on.
        ft.replace(R.id.collection_fragment_container, contentFragment!!, "CollectionStationFragment")
        ft.commitAllowingStateLoss()
        // Recorded here so that returning to tab 0 reuses this instance rather than creating a
        // second one.
        listFg.add(contentFragment!!)


    }

    override fun initData() {
        common_title_tv.text = getString(R.string.my_collection)
        var tabCount = my_collection_tab_tl.tabCount

        if(tabCount>0){
            for (i in 0 until tabCount) {

                var tab = my_collection_tab_tl.getTabAt(i)


                // Each tab gets its own inflated view. The listener reads
                // my_collection_tab_text_tv from it with non-null assertions, so this view must be
                // set before any tab changes.
                val view = View.inflate(this,R.layout.my_collection_tab,null)
                val text: TextView = view.findViewById(R.id.my_collection_tab_text_tv)

                text.text = listTitle[i]

                // Tab 0 starts in the selected style because its fragment is the one placed in the
                // container by initView.
                if(i ==0){

                    text.isSelected = true

                    text.setTextSize(18f)
                    text.setTextColor(resources.getColor(R.color.white))

                }else{

                    text.isSelected = false

                    text.setTextSize(16f)
                    text.setTextColor(resources.getColor(R.color.textColorPrimary))


                }


                tab!!.setCustomView(view)





            }
        }


    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)

        my_collection_tab_tl.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            // Restores the unselected style, 16sp text in the primary text color, on the tab being
            // left.
            override fun onTabUnselected(tab: TabLayout.Tab?) {

                tab!!.customView!!.findViewById<TextView>(R.id.my_collection_tab_text_tv).isSelected = false
                var text = tab.customView!!.findViewById<TextView>(R.id.my_collection_tab_text_tv)
                text.setTextSize(16f)
                text.setTextColor (resources.getColor(R.color.textColorPrimary))
                text.invalidate()


            }

            override fun onTabSelected(tab: TabLayout.Tab?) {

                tab!!.customView!!.findViewById<TextView>(R.id.my_collection_tab_text_tv).isSelected = true
                var text = tab.customView!!.findViewById<TextView>(R.id.my_collection_tab_text_tv)
                text.setTextSize(18f)
                text.setTextColor(resources.getColor(R.color.white))
                text.invalidate()


                when(tab.position){

                    0->{
                        // Nothing changes when the station list is already the visible fragment.
                        if (contentFragment !is CollectionStationFragment) {
                            // Reuses the earlier instance if one exists, so its state is kept;
                            // otherwise a new one is created and recorded in listFg.
                            var fr =  getFragment("CollectionStationFragment")
                            if(fr == null){
                                fr = CollectionStationFragment()
                                listFg.add(fr)
                            }

                            switchFragment(contentFragment, fr, "CollectionStationFragment")

                        }
                    }

                    1->{
                        if (contentFragment !is CollectionPreFragment) {
                            var fr =  getFragment("CollectionPreFragment")
                            if(fr == null){
                                fr = CollectionPreFragment()
                                listFg.add(fr)
                            }

                            switchFragment(contentFragment, fr, "CollectionPreFragment")

                        }
                    }

                }


            }

        })



    }

    override fun widgetClick(v: View?) {
        when(v!!.id){
            R.id.common_back_rl ->closeActivity(this)

        }
    }

    private fun getFragment( tag : String) : Fragment?{

        for (item in listFg){
            // Matches on the class simple name, which equals the tag strings callers pass; returns
            // the first match, or null when none is found.
            if(tag == item.javaClass.simpleName){
                return item
            }
        }
        return null
    }



    private fun switchFragment(oldFragment: Fragment?, newFragment: Fragment?, tagName: String) {
        if (oldFragment != null && newFragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            // A fragment not yet in the manager is added alongside the hidden one rather than
            // replacing it, so the old fragment keeps its views for a later show.
            if (!newFragment.isAdded) {
                //判断newFragment是否添加，没有则在布局中添加
                ft.hide(oldFragment)
                ft.add(R.id.collection_fragment_container, newFragment, tagName)
                ft.commitAllowingStateLoss()

            } else {
                ft.hide(oldFragment)
                ft.show(newFragment)
                ft.commitAllowingStateLoss()

            }
            // Only updated when both fragments are non-null; with a null argument neither the
            // container nor contentFragment changes.
            contentFragment = newFragment
        }
    }


}
