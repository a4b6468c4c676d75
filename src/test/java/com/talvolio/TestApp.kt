package com.talvolio

import android.app.Application
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.LoginViewModel
import ke.core.manager.BaseActivityManager
import ke.http.MyHttpClient
import ke.core.utils.MD5
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.backend.Backend
import java.util.concurrent.TimeUnit

/** Shared by the job tests: the replacement backend, the main looper, a member signed in as the app does it. */
object TestApp {
    /** The seeded members (stubs/backend seed.json): the first owns the team the second is in. */
    const val OWNER = "13800138000"
    const val MEMBER = "13900139000"
    const val PASSWORD = "123456"

    /**
     * The backend, started once per JVM and reseeded for each test. Also forgets what a new process would not have
     * and Robolectric keeps from the test before: FileProvider's roots (each test's app has its own files folder)
     * the activity stack of BaseActivityManager (openActivity starts nothing while a class is on it) and the calls
     * whose answers the test before left undelivered.
     */
    fun backend(): Backend {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        BaseActivityManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        inFlight().clear()
        return Backend.start().also { it.reset() }
    }

    fun app(): Application = ApplicationProvider.getApplicationContext()

    /** Runs the main looper until [done] holds: HTTP answers come on OkHttp's threads and are posted to it. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    /**
     * Lets [ms] of the main looper's clock pass (timers, delayed posts), in steps after each of which the requests
     * in flight are let answer, as they would while that time passes on a device.
     */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 100L)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            left -= step
            val end = System.currentTimeMillis() + 3_000
            while (inFlight().isNotEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(2)
                ShadowLooper.idleMainLooper()
            }
        }
    }

    /** The calls MyHttpClient has sent whose answers are not handed over yet. */
    private fun inFlight(): MutableSet<*> =
        MyHttpClient::class.java.getDeclaredField("pendingCalls").apply { isAccessible = true }.get(MyHttpClient.getInstance()) as MutableSet<*>

    /** The finished [top] closes and [below], stopped under it, comes back, as on a phone. */
    fun uncover(top: ActivityController<*>, below: ActivityController<*>) {
        top.pause()
        below.restart().resume()
        top.stop().destroy()
    }

    /** Past the first-run agreement, as after GuideActivity. */
    fun notFirstUse() = MyUtils.updateFirstUse(app(), false)

    /** Logs in through the app's own LoginViewModel, which stores member id, token and state. */
    fun signIn(mobile: String = OWNER, password: String = PASSWORD) {
        notFirstUse()
        val model = LoginViewModel()
        var done = false
        model.loginFlag.observeForever { done = true }
        model.login(app(), mobile, MD5.encryptStrByMD5(password), "test-device")
        waitUntil { done }
        check(model.loginFlag.value == true) { "login failed: ${model.errorInfo}" }
    }
}
