/*
 * Shows a city picker: the city list is loaded from the database, and a current-location entry and
 * a hot-cities placeholder are put in front of it. Each row is rendered by the inner adapter with
 * a pinned letter header, and a letter index is built so the side bar can jump to a group. Tapping
 * the current row, a hot button or a city row goes through updateCurrentCity, which stores the
 * city in MyApp, closes the screen and posts an event. initView must create myAdapter before
 * initData or initListener touches it.
 */
package com.talvolio

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.database.CityDataBaseAction
import com.talvolio.entity.CityEntity
import com.talvolio.entity.LetterEntity
import com.talvolio.entity.MessageEvent
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.widget.SideBar
import com.talvolio.widget.pinnedrecycler.adapter.RVHeaderAdapter
import com.talvolio.widget.pinnedrecycler.decoration.RVHeaderDecoration

import java.util.ArrayList
import java.util.LinkedList

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerVH

import kotlinx.android.synthetic.main.activity_city.*

import org.greenrobot.eventbus.EventBus

class CityActivity : BaseActivity(R.layout.activity_city, R.id.city_title) {
    /**
     * True only after smoothMoveToPosition scrolled toward a row below the visible range; the
     * scroll listener then repeats the move once scrolling goes idle.
     */
    private var scrollFlag = false
    /**
     * Adapter position that the follow-up move after an idle scroll targets.
     */
    private var toPosition = 0
    private lateinit var myAdapter: MyAdapter

    /**
     * Row types are picked purely by position in getItemViewType: 0 is the current city, 1 is the
     * hot block and every later row is a city.
     */
    interface ItemType {
        companion object {
            const val CURRENT = 0x1
            const val HOT = 0x2
            const val CITY = 0x3
        }
    }

    /**
     * Replaced in initData; entries with equal letters must be adjacent, because both the pinned
     * headers and the side bar index read runs of equal letters.
     */
    var list: LinkedList<CityEntity> = LinkedList()
    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initView() {
        myAdapter = MyAdapter(this)
        city_list_rv.layoutManager = LinearLayoutManager(this)
        city_list_rv.layoutManager!!.isAutoMeasureEnabled = false
        city_list_rv.addItemDecoration(
            RVHeaderDecoration(
                this,
                resources.getDimensionPixelSize(R.dimen.city_pinned_header_height),
                myAdapter,
                object : RVHeaderDecoration.DecorationHeaderAdapter {
                    // The header TextView is stored in the view's tag so onBindHeaderView can set
                    // text without another lookup; both overrides must agree on what the tag
                    // holds.
                    override fun onCreateHeaderView(): View = LayoutInflater.from(
                        this@CityActivity
                    ).inflate(R.layout.pinned_header, null).apply {
                        tag = findViewById(R.id.pinned_header_text) as TextView
                    }

                    override fun onBindHeaderView(parent: View, header: String) {
                        (parent.tag as TextView).text = header
                    }
                }
            )
        )
        city_list_rv.adapter = myAdapter

        // The side bar shows the letter being touched in this TextView.
        side_bar.setTextView(city_current_letter_tv)
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.city_title)

        // The database result must already be grouped by letter for the index built below.
        list = CityDataBaseAction.queryCityList()

        //第二层， 热门
        val cityEntity: CityEntity = CityEntity()
        // Only the letter is set: it is the pinned header text for the hot row, and the hot row
        // never reads a name.
        cityEntity.letter = "热门城市"
        list.addFirst(cityEntity)

        //第一层， 当前
        val cityEntity2 = intent.getSerializableExtra("LocCity") as CityEntity
        // Adding hot first and then current leaves current at 0 and hot at 1, matching
        // getItemViewType; reversing these two calls would swap the rows.
        list.addFirst(cityEntity2)

        side_bar.setIndexString(indexString)
        val index = ArrayList<LetterEntity>()
        //右索引
        var last = ""
        // Records the first position of each run of equal letters, so the list must already be
        // grouped by letter. The first two entries take the side bar labels for the current and
        // hot rows. For example, letters [X, 热门城市, A, A, B] give the entries (定位,0),
        // (热门,1), (A,2) and (B,4).
        for (i in list.indices) {
            val data = list[i]

            if (TextUtils.equals(last, data.letter).not()) {
                val indexEntity = LetterEntity()
                // Positions 0 and 1 take the side bar labels instead of their letters, so touching
                // 定位 or 热门 finds positions 0 and 1.
                indexEntity.letter = when (i) {
                    0 -> indexString[0]
                    1 -> indexString[1]
                    else -> data.letter
                }
                indexEntity.position = i
                index.add(indexEntity)
            }

            last = data.letter
        }

        // Index and data are installed before the refresh so the first layout has both.
        myAdapter.setIndex(index)

        myAdapter.setDatas(list)
        myAdapter.notifyDataSetChanged()
    }


    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        side_bar.setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String?) {
                // An unknown letter maps to position 0, which scrolls to the top.
                smoothMoveToPosition(myAdapter.getHeaderPosition(s!!))
            }
        })

        city_list_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                //滚动停止后，继续移动到目标位置
                if (scrollFlag && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    smoothMoveToPosition(toPosition)
                }
            }
        })
    }

    override fun widgetClick(view: View?) {
        // Clicks arrive here because initListener registers this activity on the back button.
        when (view!!.id) {
            R.id.common_back_rl -> closeActivity(this)
        }
    }


    /**
     * 滑到指定位置
     */
    private fun smoothMoveToPosition(position: Int) {
        // 获取第一个可见示意
        val firstItemPosition: Int = city_list_rv.getChildLayoutPosition(city_list_rv.getChildAt(0))
        // 获取最后一个可见示意
        val lastItemPosition: Int = city_list_rv.getChildLayoutPosition(
            city_list_rv.getChildAt(city_list_rv.childCount - 1)
        )
        // 还没显示即依然在最上面
        if (position <= firstItemPosition) {
            // The target is at or above the first visible row, and smoothScrollToPosition brings
            // it in at the top edge, so no second pass is needed.
            city_list_rv.smoothScrollToPosition(position)
            scrollFlag = false
        } else if (position <= lastItemPosition) {  // 显示在中间，依然滚动并计算距顶部距离
            // The child index is the offset from the first visible row: with rows 10 to 20 visible
            // and target 13, child 3's top is the distance that puts row 13 at the top.
            val top: Int = city_list_rv.getChildAt(position - firstItemPosition).top
            city_list_rv.smoothScrollBy(0, top)
            toPosition = position
            // This branch clears the flag, so no further idle call scrolls again.
            scrollFlag = false
        } else  // 还没显示在最下面，依然滚动且当结束时需要再次调用本方法
        {
            // The scroll only brings the target in at the bottom edge; when scrolling stops, the
            // listener calls again, and the middle branch then lifts it to the top.
            city_list_rv.smoothScrollToPosition(position)
            toPosition = position
            scrollFlag = true
        }
    }

    /**
     * The event carries only the CURRENT_CITY key and an empty string, so the chosen city is
     * passed through MyApp, which is set before the post.
     */
    internal fun updateCurrentCity(datum: CityEntity) {
        MyApp.setmCityEntity(datum)
        closeActivity(this)
        EventBus.getDefault().post(MessageEvent(MyUtils.CURRENT_CITY, ""))
    }

    inner class MyAdapter(var context: Context) : RVHeaderAdapter<CityEntity>() {

        // 索引列表的key
        private var lastLetter: String = ""

        // 右边索引列表
        private var positionIndex: ArrayList<LetterEntity> = ArrayList()

        // 设置右边索引
        fun setIndex(list: ArrayList<LetterEntity>) {
            // Keeps the caller's list itself; getHeaderPosition scans it in order.
            positionIndex = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            ItemType.CURRENT -> createCurrentViewHolder(parent)
            ItemType.HOT -> createHotViewHolder(parent)
            else -> createCityViewHolder(parent)
        }

        /**
         * Binding follows the same position-based type as creation, so each cast in the bind
         * helpers matches its holder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                ItemType.CURRENT -> {
                    bindCurrentViewHolder(holder, position)
                }
                ItemType.HOT -> {
                    bindHotViewHolder(holder, position)
                }
                else -> {
                    bindCityViewHolder(holder, position)
                }
            }
        }

        /*
         * Current
         */
        private fun createCurrentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            LayoutInflater.from(context).inflate(R.layout.item_city_current, parent, false)
                .run {
                    return@run CurrentViewHolder(this).apply {
                        current = findViewById(R.id.city_current_tv)
                    }
                }

        private fun bindCurrentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // At position 0 this is the location entity from the intent.
            val datum = getItem(position) as CityEntity

            (holder as CurrentViewHolder).current!!.run {
                text = datum.name
                setOnClickListener { updateCurrentCity(datum) }
            }
        }

        /*
         * HOT
         */
        private fun createHotViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            LayoutInflater.from(context).inflate(R.layout.item_city_hot, parent, false)
                .run {
                    return@run HotViewHolder(this).apply {
                        hotA = findViewById(R.id.item_hot_city_a_tv)
                        hotB = findViewById(R.id.item_hot_city_b_tv)
                        hotC = findViewById(R.id.item_hot_city_c_tv)
                        hotD = findViewById(R.id.item_hot_city_d_tv)
                        hotE = findViewById(R.id.item_hot_city_e_tv)
                        hotF = findViewById(R.id.item_hot_city_f_tv)
                    }
                }

        private fun bindHotViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val datum = getItem(position) as CityEntity

            (holder as HotViewHolder).apply {
                // Each button looks up its fixed city by name in the database only when tapped,
                // and the result goes straight to updateCurrentCity.
                hotA!!.setOnClickListener { updateCurrentCity(CityDataBaseAction.queryCityByName("石家庄")) }
                hotB!!.setOnClickListener { updateCurrentCity(CityDataBaseAction.queryCityByName("北京")) }
                hotC!!.setOnClickListener { updateCurrentCity(CityDataBaseAction.queryCityByName("天津")) }
                hotD!!.setOnClickListener { updateCurrentCity(CityDataBaseAction.queryCityByName("上海")) }
                hotE!!.setOnClickListener { updateCurrentCity(CityDataBaseAction.queryCityByName("广州")) }
                hotF!!.setOnClickListener { updateCurrentCity(CityDataBaseAction.queryCityByName("唐山")) }
            }
        }

        /*
         * City
         */
        private fun createCityViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            LayoutInflater.from(context).inflate(R.layout.item_city, parent, false)
                .run {
                    return@run CityViewHolder(this).apply {
                        name = findViewById(R.id.item_city_name_tv)
                        this.parent = findViewById(R.id.item_city_parent_ll)
                    }
                }

        private fun bindCityViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val datum = getItem(position) as CityEntity

            (holder as CityViewHolder).run {
                name!!.text = datum.name
                // The click is set on the whole row layout, not just the name text.
                parent!!.setOnClickListener { updateCurrentCity(datum) }
            }
        }

        /**
         * 获取当前postion对应的头部view显示的内容
         * @param info 城市信息
         * @return 返回当前的分类信息
         */
        override fun getHeader(info: CityEntity?): String = info!!.letter

        /**
         * 获取指定字母的所在position
         *
         * @return 返回indexList指定字母对应的具体位置
         */
        fun getHeaderPosition(str: String): Int {
            // Linear scan for the first entry whose label equals the touched text; with no match
            // the result stays 0.
            var position = 0

            for (entity in positionIndex) {
                if (TextUtils.equals(str, entity.letter)) {
                    position = entity.position
                    break
                }
            }
            return position
        }

        // 获取条目类型
        override fun getItemViewType(position: Int) = when (position) {
            0 -> ItemType.CURRENT
            1 -> ItemType.HOT
            else -> ItemType.CITY
        }
    }


    /**
     * 当前
     */
    inner class CurrentViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var current: TextView? = null
    }

    /**
     * 热门
     */
    inner class HotViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var hotA: TextView? = null
        var hotB: TextView? = null
        var hotC: TextView? = null
        var hotD: TextView? = null
        var hotE: TextView? = null
        var hotF: TextView? = null
    }

    /**
     * 城市
     */
    inner class CityViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var name: TextView? = null
        var parent: LinearLayout? = null
    }


    private val indexString = arrayOf(
        "定位", "热门",
        "A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z"
    )
}
