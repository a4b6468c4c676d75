/*
 * Checks the process-wide BaseActivityManager that BaseActivity registers each activity with. Two
 * empty subclasses of Plain are built with Robolectric so that activities of different classes can
 * be told apart. The manager is a singleton shared by both tests, so each test destroys the
 * activities it built.
 */
package ke.core

import android.view.View
import com.talvolio.R
import ke.core.activity.BaseActivity
import ke.core.manager.BaseActivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The open-activity book BaseActivity keeps: close by class, isActivityExist, openActivity refusing a second copy. */
@RunWith(RobolectricTestRunner::class)
class BaseActivityManagerTest {

    /**
     * Every hook is empty; only registration with the manager matters, and any small layout
     * serves.
     */
    open class Plain : BaseActivity(R.layout.divided_line_vertical_light) {
        override fun initConfig() {}
        override fun initView() {}
        override fun initData() {}
        override fun initListener() {}
        override fun widgetClick(v: View?) {}
    }

    class List : Plain()
    class Detail : Plain()

    private val manager = BaseActivityManager.getAppManager()

    @Test
    fun closeByClassFinishesEveryCopyOfThatClassOnly() {
        val first = Robolectric.buildActivity(List::class.java).setup()
        val second = Robolectric.buildActivity(List::class.java).setup()
        val detail = Robolectric.buildActivity(Detail::class.java).setup()
        assertTrue(manager.isActivityExist(List::class.java))

        detail.get().closeActivity(List::class.java)
        /**
         * Closing by class finishes both List copies but not the caller. It removes List from the
         * book at once, before either copy is destroyed.
         */
        assertTrue(first.get().isFinishing && second.get().isFinishing)
        assertFalse(detail.get().isFinishing)
        assertFalse(manager.isActivityExist(List::class.java))
        assertTrue(manager.isActivityExist(Detail::class.java))

        // Closing itself drops it from the book at once; destroying does too.
        detail.get().closeActivity(detail.get())
        assertTrue(detail.get().isFinishing)
        assertFalse(manager.isActivityExist(Detail::class.java))
        first.destroy(); second.destroy(); detail.destroy()
    }

    @Test
    fun openActivityStartsNothingWhileThatClassIsOpen() {
        val detail = Robolectric.buildActivity(Detail::class.java).setup()
        val list = Robolectric.buildActivity(List::class.java).setup()
        list.get().openActivity(Detail::class.java)
        // Detail is still open, so openActivity starts nothing.
        assertNull(shadowOf(list.get()).nextStartedActivity)

        // Once destroyed, Detail leaves the book, and the same call now starts it.
        detail.pause().stop().destroy()
        assertFalse(manager.isActivityExist(Detail::class.java))
        list.get().openActivity(Detail::class.java)
        assertEquals(Detail::class.java.name, shadowOf(list.get()).nextStartedActivity.component!!.className)
        list.destroy()
    }
}
