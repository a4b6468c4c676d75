/*
 * Exercises BaseRecyclerAdapter through a minimal subclass that shows each String item as a
 * TextView row inside a real RecyclerView with a linear layout. shown() forces a measure and
 * layout at 480×800 so the rows on screen can be read back. Each step changes the adapter, then
 * compares those rows. addLast and removeObject are followed by notifyDataSetChanged before the
 * rows are read, as the screens do.
 */
package ke.core

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.LinkedList

/** The list adapter base as the screens use it: setList, addLast + notify, removeObject + notify, row clicks. */
@RunWith(RobolectricTestRunner::class)
class BaseRecyclerAdapterTest {

    private class Rows : BaseRecyclerAdapter() {
        /**
         * Rows are 60 px tall, so the most rows a test uses (five, 300 px) all fit in the 800 px
         * view and are all laid out.
         */
        override fun getViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                BaseRecyclerVH(TextView(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, 60) })

        override fun setVHData(holder: RecyclerView.ViewHolder, item: Any, position: Int) {
            (holder.itemView as TextView).text = item as String
        }
    }

    private val adapter = Rows()
    private val list = RecyclerView(Robolectric.buildActivity(Activity::class.java).setup().get()).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = this@BaseRecyclerAdapterTest.adapter
    }

    /** The texts of the rows on screen after a layout pass. */
    private fun shown(): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        // Without scrolling, children are read top to bottom, which for a linear layout is adapter
        // order.
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun setListReplacesAndShowsAddLastAppendsRemoveObjectDropsThatRow() {
        adapter.setList(LinkedList(listOf("a", "b")))
        assertEquals(listOf("a", "b"), shown())
        adapter.setList(LinkedList(listOf("c", "d", "e")))
        assertEquals(listOf("c", "d", "e"), shown())
        // A second page, as the record screens append it.
        adapter.addLast("f")
        adapter.addLast("g")
        adapter.notifyDataSetChanged()
        assertEquals(listOf("c", "d", "e", "f", "g"), shown())
        // A removed collection, as the collection screens drop it.
        adapter.removeObject(1)
        adapter.notifyDataSetChanged()
        assertEquals(listOf("c", "e", "f", "g"), shown())
        // null is accepted and leaves the adapter empty.
        adapter.setList(null)
        assertEquals(0, adapter.itemCount)
    }

    @Test
    fun rowClickGivesTheRowsViewItemAndCurrentPosition() {
        val clicks = mutableListOf<Triple<View, Any, Int>>()
        adapter.setOnItemClickListener { view, item, position, _ -> clicks += Triple(view, item, position) }
        adapter.setList(LinkedList(listOf("a", "b", "c")))
        shown()
        // The third row reports ("c", 2). After "a" is removed, "c" is the second row and reports
        // position 1, so the listener gets the current position.
        list.getChildAt(2).performClick()
        adapter.removeObject(0)
        adapter.notifyDataSetChanged()
        shown()
        list.getChildAt(1).performClick()
        assertEquals(listOf("c" to 2, "c" to 1), clicks.map { it.second to it.third })
        // The view passed to the listener is the clicked row itself.
        assertEquals(list.getChildAt(1), clicks[1].first)
    }
}
