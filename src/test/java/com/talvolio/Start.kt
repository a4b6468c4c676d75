package com.talvolio

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.backend.Backend
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start, with Robolectric as its host: starts the replacement backend, launches the manifest's
 * launcher activity, lets the timers run and saves a screenshot of every window of each screen it reaches
 * under target/screens/. On a first run it answers the agreement popup and the guide as a new user does.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    private val dir = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        Backend.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        while (intent != null && screen < 6) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle()
            shoot(++screen, activity, windows().filter { it === activity.window.decorView || it.javaClass.simpleName != "DecorView" })
            // a new user swipes the guide to its last page
            windows().mapNotNull { it.findViewById<ViewPager>(R.id.guide_viewpager) }.forEach {
                it.currentItem = it.adapter!!.count - 1
                settle()
            }
            for (answer in listOf(R.id.popup_protocol_agree_tv, R.id.guide_start_btn)) {
                windows().mapNotNull { it.findViewById<View>(answer) }.firstOrNull()?.let { it.performClick(); settle() }
            }
            intent = shadowOf(app).nextStartedActivity
        }
    }

    /** Lets the main looper's timers run while the network answers arrive. */
    private fun settle() {
        repeat(40) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(25)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return views.filter { it.isShown && it.width > 0 && it.height > 0 }
    }

    private fun shoot(screen: Int, activity: Activity, windows: List<View>) {
        windows.forEachIndexed { i, view ->
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val name = "%02d-%s-%d.png".format(screen, activity.javaClass.simpleName, i)
            File(dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: target/screens/$name")
        }
    }
}
