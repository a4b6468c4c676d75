/*
 * Runs a three-page first-launch guide on a ViewPager with a row of three dot indicators. initView
 * inflates the pages and collects the dots, initData marks the first dot as current, and
 * initListener wires the pager and the start button on the last page. Dot clicks and swipes both
 * move the selection, and a disabled dot marks the current page. The start button records that the
 * guide has been seen, opens MainActivity and closes this screen.
 */
package com.talvolio

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.talvolio.utils.MyUtils
import com.talvolio.widget.ViewPagerAdapter
import ke.core.activity.BaseActivity

class GuideActivity : BaseActivity(R.layout.activity_guide,1), ViewPager.OnPageChangeListener {

    private val views: ArrayList<View> = ArrayList()
    private var vpAdapter: ViewPagerAdapter?=null
    private var isScrolling: Boolean = false//在滑动
    private val viewCount = 3
    private val points:ArrayList<ImageView> = ArrayList()
    private var currentItem: Int = 0
    private lateinit var startBtn: Button

    override fun initView() {
        //导航页图片资源
        val inflater = LayoutInflater.from(this)
        views.add(inflater.inflate(R.layout.guide_view01,null))
        views.add(inflater.inflate(R.layout.guide_view02,null))
        views.add(inflater.inflate(R.layout.guide_view03, null))
        vpAdapter = ViewPagerAdapter(views)
        findViewById<ViewPager>(R.id.guide_viewpager).adapter = vpAdapter
        // The start button lives in the third page's view, not in the activity layout, so it is
        // looked up on views[2].
        startBtn = views[2].findViewById(R.id.guide_start_btn)
        // 初始化引导图标
        for (index in 0 .. 2){
            // Assumes guide_dot_ll holds at least three ImageView children in page order. The tag
            // lets widgetClick map a clicked dot back to its page.
            points.add(findViewById<LinearLayout>(R.id.guide_dot_ll).getChildAt(index) as ImageView)
            points[index].isEnabled = true
            points[index].setOnClickListener(this)
            points[index].tag = index
        }
    }

    override fun initData() {
        currentItem = 0
        // Needs points from initView. On page 0, dot 0 is disabled and dots 1 and 2 are enabled.
        points[currentItem].isEnabled = false
        // 设置启动按钮的 tag 为 start
        startBtn.tag = "start"
    }

    override fun initListener() {

        findViewById<ViewPager>(R.id.guide_viewpager).setOnPageChangeListener(this)
        startBtn.setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        if (v!!.tag == "start") {// 将是否第一次运行的配置项设置为 false
            MyUtils.updateFirstUse(this,false)
            openActivity(MainActivity::class.java)
            closeActivity(this)
        } else if (v.tag is Int && (v.tag as Int) in 0..2) {
            val pos = v.tag as Int
            // 超出范围则不处理
            if (pos < 0 || pos >= viewCount) {
                return
            }
            // 切换到点击的页面
            findViewById<ViewPager>(R.id.guide_viewpager).currentItem = pos
            // 更新图标的状态
            points[currentItem].isEnabled = true
            // Moving from page 0 to dot 2 re-enables dot 0 and disables dot 2. Changing the
            // pager's page also fires onPageSelected, which repeats this update with the same
            // position.
            points[pos].isEnabled = false
            currentItem = pos
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // 更新图标的状态
        points[currentItem].isEnabled = true
        // Swiping from page 1 to page 2 re-enables dot 1 and disables dot 2.
        points[position].isEnabled = false
        currentItem = position
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onBackPressed() {
        // 引导页屏蔽返回键
    }
}
