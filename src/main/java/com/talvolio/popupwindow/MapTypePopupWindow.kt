/*
 * Full-screen popup that lists the map apps reported as installed and hands the stored coordinates
 * to the one the user taps. The constructor builds three MapTypeEntity choices, keeps only those
 * whose bit is set in the value from MapInstallUtils.isAvilible, and gives that list to the inner
 * adapter. The popup itself is the item click listener, which launches the chosen app through
 * MapInstallUtils and dismisses. MyAdapter and MyViewHolder just render each entity's name.
 */
package com.talvolio.popupwindow

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.R
import com.talvolio.entity.MapTypeEntity
import com.talvolio.utils.MapInstallUtils
import com.talvolio.utils.MyUtils

import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener

/**
 * 地图类型选择弹窗
 */

class MapTypePopupWindow(mContext: Activity, lat: Double, lon: Double) : PopupWindow(mContext), OnItemClickListener {
    var context: Context? = null
    var mapType: RecyclerView? = null
    var myAdapter: MyAdapter? = null

    var typeList: ArrayList<MapTypeEntity> = ArrayList()
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative bound; the constructor
     * overwrites both coordinates anyway.
     */
    var lat = java.lang.Double.MIN_VALUE
    var lon = java.lang.Double.MIN_VALUE

    init {
        context = mContext
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.contentView = inflater.inflate(R.layout.popup_map_type, null)
        this.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.isFocusable = true
        this.setBackgroundDrawable(ColorDrawable(0x00000000))
        this.animationStyle = R.style.popup_anim

        this.lat = lat
        this.lon = lon

        //初始化控件
        mapType = contentView.findViewById<View>(R.id.popup_map_type_rv) as RecyclerView

        myAdapter = MyAdapter(context!!)
        mapType!!.layoutManager = LinearLayoutManager(context)
        mapType!!.adapter = myAdapter

        // type is what onItemClick switches on: 0 for gaode, 1 for tengxun, 2 for baidu.
        val gaode = MapTypeEntity()
        gaode.name = "高德地图"
        gaode.type = 0
        val tengxun = MapTypeEntity()
        tengxun.name = "腾讯地图"
        tengxun.type = 1
        val baidu = MapTypeEntity()
        baidu.name = "百度地图"
        baidu.type = 2

        // 已安装地图按位编码：百度、腾讯、高德
        val num = MapInstallUtils.isAvilible(context!!)
        // The binary string has no leading zeros, so its length gives the highest set bit and the
        // lower digits are the remaining flags. For num=5, "101" gives baidu then gaode; num=2
        // gives "10", only tengxun; num=0 gives "0" and an empty list; any string longer than
        // three characters adds nothing.
        val b = Integer.toBinaryString(num)
        when (b.length) {
            1 -> if (Integer.parseInt(b) == 1) {
                typeList.add(gaode)
            }
            2 -> {
                typeList.add(tengxun)
                if (Integer.parseInt(b.substring(1)) == 1) {
                    typeList.add(gaode)
                }
            }
            3 -> {
                typeList.add(baidu)
                val tencentFlag = Integer.parseInt(b.substring(1, 2))
                val gaodeFlag = Integer.parseInt(b.substring(2))
                if (tencentFlag == 1) {
                    typeList.add(tengxun)
                }
                if (gaodeFlag == 1) {
                    typeList.add(gaode)
                }
            }
        }

        myAdapter!!.setList(MyUtils.transListToLinkedList(typeList))
        myAdapter!!.setOnItemClickListener(this)

    }

    /**
     * Types 0 and 1 first convert lat/lon through MapInstallUtils and pass the two results as
     * strings; type 2 passes the stored values unchanged. The popup closes after any tap.
     */
    override fun onItemClick(view: View?, `object`: Any?, position: Int, id: Long) {
        when ((`object` as MapTypeEntity).type) {
            0 -> {
                val ds = MapInstallUtils.baiduMapToGao(lat, lon)
                MapInstallUtils.gaoDe(context, ds[0].toString(), ds[1].toString())
            }
            1 -> {
                val ds = MapInstallUtils.baiduMapToTen(lat, lon)
                MapInstallUtils.gotoTengxun(context, ds[0].toString(), ds[1].toString())
            }
            2 -> MapInstallUtils.goToBaiduActivity(context, lat.toString(), lon.toString())
        }
        dismiss()
    }

    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var name: TextView? = null
    }

    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {

        override fun setVHData(holder: RecyclerView.ViewHolder?, `object`: Any?, position: Int) {
            val typeEntity = `object` as MapTypeEntity
            val viewHolder = holder as MyViewHolder
            viewHolder.name!!.text = typeEntity.name
        }

        /**
         * Each row inflates item_map_type and caches its name TextView in the holder, so setVHData
         * only sets text.
         */
        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_map_type, parent, false)
            val holder = MyViewHolder(view)
            holder.name = view.findViewById<View>(R.id.item_map_type_name_tv) as TextView
            return holder
        }
    }
}
