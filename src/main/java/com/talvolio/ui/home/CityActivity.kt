/*
 * Shows a list of cities where the user picks one: a located-city row sits at position 0, a
 * hot-cities row at 1, and cities from CityDataBaseAction follow, grouped under pinned letter
 * headers. initData builds that list and an index of the first position of each letter group, and
 * MyAdapter uses the index to answer side-bar touches. A side-bar touch is turned into a list
 * position and passed to smoothMoveToPosition. When the target is off screen, a scroll listener
 * calls smoothMoveToPosition again once scrolling stops, to finish the alignment. Picking a city
 * in any row stores it in MyApp, closes the screen and posts a MessageEvent.
 */
package com.talvolio.ui.home

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.R
import com.talvolio.database.CityDataBaseAction
import com.talvolio.entity.CityEntity
import com.talvolio.entity.LetterEntity
import com.talvolio.entity.MessageEvent
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.widget.pinnedrecycler.adapter.RVHeaderAdapter
import com.talvolio.widget.pinnedrecycler.decoration.RVHeaderDecoration

import java.util.LinkedList

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerVH

import kotlinx.android.synthetic.main.activity_city.*

import org.greenrobot.eventbus.EventBus

/**
 * @description: 城市列表
 */
class CityActivity : BaseActivity(R.layout.activity_city) {

    /**
     * Set to true only by the off-screen branch of smoothMoveToPosition; the idle scroll listener
     * reads it to decide whether a second pass is needed.
     */
    private var scrollFlag: Boolean = false // 是否需要平滑滑动
    /**
     * Target position kept for the idle listener's follow-up call.
     */
    private var toPosition: Int = 0 // 滑动到指定位置

    private var myAdapter: MyAdapter? = null
    /**
     * After initData, index 0 holds the located entry and index 1 the hot entry; getItemViewType
     * depends on that order.
     */
    var list: LinkedList<CityEntity>? = LinkedList()
    /**
     * The first two labels stand in for the letters of positions 0 and 1 in the index. The rest
     * must equal the data's letters exactly, or getHeaderPosition finds no match and returns 0.
     */
    private val indexStringArray =
        arrayOf("定位", "热门", "A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z")

    /**
     * item 类型
     */
    interface ItemType {
        // Values are 1, 2 and 3. The adapter checks only CURRENT and HOT, and any other value is
        // drawn as a city row.
        companion object {
            const val CURRENT = 1 // 当前城市
            const val HOT = CURRENT + 1 // 热门城市
            const val CITY = HOT + 1 // 城市
        }
    }

    override fun initConfig() {
        setTitleViewID(R.id.city_title)
    }

    override fun initView() {
        // Paints the whole window's layer with the Paint returned by MyUtils.getMatrix, so the
        // effect covers every view on this screen.
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        myAdapter = MyAdapter(this)
        city_list_rv.layoutManager = LinearLayoutManager(this)
        // The non-null assertion holds because the manager was assigned on the line before.
        city_list_rv.layoutManager!!.isAutoMeasureEnabled = false
        // 悬停的字母标题
        city_list_rv.addItemDecoration(
            RVHeaderDecoration(
                this, resources.getDimensionPixelSize(R.dimen.city_pinned_header_height),
                myAdapter, object : RVHeaderDecoration.DecorationHeaderAdapter {
                    // Creates the header view for the decoration and caches its TextView in the
                    // tag, so binding needs no findViewById.
                    override fun onCreateHeaderView(): View {
                        val headerView = LayoutInflater.from(this@CityActivity).inflate(R.layout.pinned_header, null)
                        val tag: TextView = headerView.findViewById(R.id.pinned_header_text)
                        headerView.tag = tag
                        return headerView
                    }

                    // Relies on the tag set in onCreateHeaderView; a header view from anywhere
                    // else would fail this cast.
                    override fun onBindHeaderView(parent: View, header: String) {
                        (parent.tag as TextView).text = header
                    }

                })
        )
        city_list_rv.adapter = myAdapter
        // The side bar shows the letter being touched in this TextView.
        side_bar.setTextView(city_current_letter_tv)
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.city_title)
        // Replaces the list from the field initializer; the index loop below needs it grouped by
        // letter.
        list = CityDataBaseAction.queryCityList()
        val hotCity = CityEntity()
        hotCity.letter = "热门城市"
        // Each addFirst pushes the earlier entries down, so after the located entry is added
        // below, this one ends up at position 1.
        list!!.addFirst(hotCity)
        try {
            // A missing or wrongly typed extra fails the cast. The toast is shown and an empty
            // located entry takes position 0 so the hot row stays at 1.
            list!!.addFirst(intent.getSerializableExtra("LocCity") as CityEntity)
        } catch (ex: Exception) {
            // The exception message can be null.
            showToast(ex.message)
            val locCity = CityEntity()
            locCity.letter = "定位城市"
            list!!.addFirst(locCity)
        }
        // Labels shown on the side bar; a touch reports one of these strings back.
        side_bar.setIndexString(indexStringArray)
        // 构建索引列表
        val tempList = ArrayList<LetterEntity>()
        // Starts empty so that position 0 opens the first group unless its letter is also empty.
        var currentLetter = ""
        var entity: CityEntity
        var indexEntity: LetterEntity
        // Records the first position of each run of equal letters, so the list must arrive grouped
        // by letter. Letters [current, "热门城市", A, A, B] give entries at 0, 1, 2 and 4; the first
        // two take the side bar's labels "定位" and "热门".
        for (i in 0 until list!!.size) {
            entity = list!![i]
            if (!TextUtils.equals(currentLetter, entity.letter)) {
                indexEntity = LetterEntity()
                // Assumes positions 0 and 1 each open a group; if the first database city shared
                // the hot entry's letter, labels would shift.
                indexEntity.letter = if (i < 2) indexStringArray[i] else entity.letter
                indexEntity.position = i
                tempList.add(indexEntity)
            }
            currentLetter = entity.letter
        }
        // The index is set before the data and the refresh, so the first bind already sees a
        // matching index.
        myAdapter!!.setIndex(tempList)
        myAdapter!!.setDatas(list)
        myAdapter!!.notifyDataSetChanged()
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        // A label that is not in the index maps to 0 and scrolls to the top.
        side_bar.setOnTouchingLetterChangedListener {
            smoothMoveToPosition(myAdapter!!.getHeaderPosition(it!!))
        }
        city_list_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A second call once scrolling is idle finds the target on screen, so the
                // visible-row branch aligns it and clears the flag.
                if (scrollFlag) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        smoothMoveToPosition(toPosition)
                    }
                }
            }
        })
    }

    override fun widgetClick(view: View?) {
        // Only common_back_rl registers this activity as its click listener.
        when (view!!.id) {
            R.id.common_back_rl -> {
                closeActivity(this)
            }
        }
    }

    /**
     * Inner so that rows can call updateCurrentCity and read ItemType.
     */
    inner class MyAdapter(context: Context) : RVHeaderAdapter<CityEntity>() {

        var context: Context = context
        private var positionIndex = ArrayList<LetterEntity>()
        private var lastLetter = ""

        /**
         * Replaces the index wholesale; it must match the data set with setDatas.
         */
        fun setIndex(index: ArrayList<LetterEntity>) {
            positionIndex = index
        }

        /**
         * viewType comes from getItemViewType, so positions 0 and 1 get the special layouts.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                ItemType.CURRENT -> createCurrentViewHolder(parent)
                ItemType.HOT -> createHotViewHolder(parent)
                else -> createCityViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val type = getItemViewType(position)
            when (type) {
                ItemType.CURRENT -> bindCurrentViewHolder(holder, position)
                ItemType.HOT -> bindHotViewHolder(holder, position)
                else -> bindCityViewHolder(holder, position)
            }
        }

        // 当前城市的ViewHolder
        private fun createCurrentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_city_current, parent, false)
            val currentViewHolder = CurrentViewHolder(view)
            currentViewHolder.current = view.findViewById(R.id.city_current_tv)
            return currentViewHolder
        }

        private fun bindCurrentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // For the empty located placeholder, the name shown is whatever CityEntity holds by
            // default.
            val entity = getItem(position) as CityEntity
            val myHolder = holder as CurrentViewHolder
            myHolder.current!!.text = entity.name
            // The listener is set again on every bind, so a recycled view selects the entity at
            // its current position.
            myHolder.current!!.setOnClickListener {
                updateCurrentCity(entity)
            }
        }

        // 热门城市的ViewHolder
        private fun createHotViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_city_hot, parent, false)
            val hotViewHolder = HotViewHolder(view)
            hotViewHolder.hotA = view.findViewById(R.id.item_hot_city_a_tv)
            hotViewHolder.hotB = view.findViewById(R.id.item_hot_city_b_tv)
            hotViewHolder.hotC = view.findViewById(R.id.item_hot_city_c_tv)
            hotViewHolder.hotD = view.findViewById(R.id.item_hot_city_d_tv)
            hotViewHolder.hotE = view.findViewById(R.id.item_hot_city_e_tv)
            hotViewHolder.hotF = view.findViewById(R.id.item_hot_city_f_tv)
            return hotViewHolder
        }

        /**
         * Each of the six buttons looks up a fixed city name at click time and passes the result
         * straight to updateCurrentCity.
         */
        private fun bindHotViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val entity = getItem(position) as CityEntity
            val myHolder = holder as HotViewHolder
            myHolder.hotA!!.setOnClickListener {
                val entity = CityDataBaseAction.queryCityByName("石家庄")
                updateCurrentCity(entity)
            }
            myHolder.hotB!!.setOnClickListener {
                val entity = CityDataBaseAction.queryCityByName("北京")
                updateCurrentCity(entity)
            }
            myHolder.hotC!!.setOnClickListener {
                val entity = CityDataBaseAction.queryCityByName("天津")
                updateCurrentCity(entity)
            }
            myHolder.hotD!!.setOnClickListener {
                val entity = CityDataBaseAction.queryCityByName("上海")
                updateCurrentCity(entity)
            }
            myHolder.hotE!!.setOnClickListener {
                val entity = CityDataBaseAction.queryCityByName("广州")
                updateCurrentCity(entity)
            }
            myHolder.hotF!!.setOnClickListener {
                val entity = CityDataBaseAction.queryCityByName("唐山")
                updateCurrentCity(entity)
            }
        }

        // 城市的ViewHolder
        private fun createCityViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_city, parent, false)
            val cityViewHolder = CityViewHolder(view)
            cityViewHolder.name = view.findViewById(R.id.item_city_name_tv)
            cityViewHolder.parent = view.findViewById(R.id.item_city_parent_ll)
            return cityViewHolder
        }

        /**
         * Whole-row clicks go through the parent layout, not just the name text.
         */
        private fun bindCityViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val entity = getItem(position) as CityEntity
            val myHolder = holder as CityViewHolder
            myHolder.name!!.text = entity.name
            myHolder.parent!!.setOnClickListener {
                updateCurrentCity(entity)
            }
        }

        /**
         * Gives the pinned decoration each row's group letter; the placeholder rows return the
         * texts set in initData.
         */
        override fun getHeader(info: CityEntity?): String {
            return info!!.letter
        }

        // 根据字母获取对应的位置
        fun getHeaderPosition(char: String): Int {
            // Linear scan that returns the first match. The index has one entry per letter group,
            // so this stays short.
            for (i in positionIndex) {
                if (TextUtils.equals(char, i.letter)) {
                    return i.position
                }
            }
            // No match, or an empty index, sends the list to position 0.
            return 0
        }

        /**
         * Chosen by position alone: the placeholders added in initData must occupy 0 and 1.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> ItemType.CURRENT
                1 -> ItemType.HOT
                else -> ItemType.CITY
            }
        }
    }

    /**
     * The create method fills this field after construction; it is null until then.
     */
    inner class CurrentViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var current: TextView? = null
    }

    /**
     * The six fields are filled in createHotViewHolder and are used only for their click
     * listeners.
     */
    inner class HotViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var hotA: TextView? = null
        var hotB: TextView? = null
        var hotC: TextView? = null
        var hotD: TextView? = null
        var hotE: TextView? = null
        var hotF: TextView? = null
    }

    inner class CityViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var name: TextView? = null
        var parent: LinearLayout? = null
    }

    /**
     * Three cases. A target above the first visible row is scrolled to the top directly and ends
     * the chase. A visible target is scrolled by its top offset so it lands at the top. A target
     * below the screen is only scrolled into view, because smoothScrollToPosition stops once it
     * shows. In that last case scrollFlag and toPosition make the idle listener call this again
     * to finish the alignment.
     */
    private fun smoothMoveToPosition(moveToPosition: Int) {
        // Layout positions of the first and last attached children give the visible range.
        val firstItem: Int = city_list_rv.getChildLayoutPosition(city_list_rv.getChildAt(0))
        val lastItem: Int
        lastItem = city_list_rv.getChildLayoutPosition(city_list_rv.getChildAt(city_list_rv.childCount - 1))
        if (moveToPosition <= firstItem) {
            city_list_rv.smoothScrollToPosition(moveToPosition)
            scrollFlag = false
        } else if (moveToPosition <= lastItem) {
            // The child index is the offset from the first visible position. Example: firstItem
            // 10, target 13 → child 3, scrolled up by its top in pixels so it reaches the top
            // edge.
            city_list_rv.smoothScrollBy(0, city_list_rv.getChildAt(moveToPosition - firstItem).top)
            toPosition = moveToPosition
            scrollFlag = false
        } else {
            city_list_rv.smoothScrollToPosition(moveToPosition)
            toPosition = moveToPosition
            scrollFlag = true
        }
    }

    /**
     * 更改选中的城市
     */
    private fun updateCurrentCity(entity: CityEntity) {
        // The city is stored before the event is posted, so subscribers that read MyApp see the
        // new city.
        MyApp.setmCityEntity(entity)
        closeActivity(this)
        EventBus.getDefault().post(MessageEvent(MyUtils.CURRENT_CITY, ""))
    }


}
