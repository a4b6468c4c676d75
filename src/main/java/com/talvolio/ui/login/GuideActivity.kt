/*
 * Shows a three-page swipeable intro with a row of dot indicators and a start button on the last
 * page. initView inflates the pages into the pager and collects the dots from guide_dot_ll,
 * initData marks dot 0 as current, and initListener wires up the pager and the button. The current
 * page's dot is the one with isEnabled false. curIndex remembers it, so onPageSelected and dot
 * taps re-enable the old dot before disabling the new one. Tapping start records that first use is
 * over, opens MainActivity and closes this screen.
 */
package com.talvolio.ui.login

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.talvolio.R
import com.talvolio.ui.home.MainActivity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.widget.ViewPagerAdapter
import ke.core.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_guide.*

// 引导界面
class GuideActivity : BaseActivity(R.layout.activity_guide), ViewPager.OnPageChangeListener {

    private val viewCount = 3           // 导航页个数
    private lateinit var vpAdapter: ViewPagerAdapter
    private var views: ArrayList<View> = arrayListOf()
    private var points: ArrayList<ImageView> = arrayListOf()
    private lateinit var startBtn: Button
    private var curIndex = 0             // 当前导航页标识，默认为0

    override fun initConfig() {
        setTitleViewID(1)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        val mInflater = LayoutInflater.from(this)
        views.add(mInflater.inflate(R.layout.guide_view01, null))
        views.add(mInflater.inflate(R.layout.guide_view02, null))
        views.add(mInflater.inflate(R.layout.guide_view03, null))
        // 初始化PagerAdapter
        vpAdapter = ViewPagerAdapter(views)
        guide_viewpager.adapter = vpAdapter
        // 初始化DOT
        startBtn = views[2].findViewById(R.id.guide_start_btn)
        var i = 0
        // i is compared before it is incremented, so the body sees i as 1, 2 and 3, and i-1 walks
        // child indices 0 to 2; guide_dot_ll must hold at least viewCount ImageView children or
        // the cast fails.
        while (i++ < viewCount) {
            val imageView = guide_dot_ll.getChildAt(i-1) as ImageView
            points.add(imageView)
            points[i-1].isEnabled = true
            points[i-1].setOnClickListener(this)
            points[i-1].tag = i - 1
        }
    }

    override fun initData() {
        curIndex = 0
        points[curIndex].isEnabled = false
        startBtn.tag = "start"
    }

    override fun initListener() {
        guide_viewpager.setOnPageChangeListener(this)
        startBtn.setOnClickListener(this)
    }

    override fun widgetClick(view: View?) {
        // Dots carry their Int index as tag and the start button carries "start", so the tag alone
        // picks the action. For example, tapping dot 2 while on page 0 re-enables dot 0, disables
        // dot 2 and sets curIndex to 2.
        val index = view!!.tag
        if (index == "start") { //直接进入应用
            MyUtils.updateFirstUse(this, false)
            openActivity(MainActivity::class.java)
            closeActivity(this)
            return
        }
        if (index is Int && index in 0..2) { //通过点击 DOT 跳转到相应的界面
            if (index in 0 until viewCount) {
                guide_viewpager.currentItem = index
                points[curIndex].isEnabled = true
                points[index].isEnabled = false
                curIndex = index
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        points[curIndex].isEnabled = true
        points[position].isEnabled = false
        curIndex = position
    }

}
