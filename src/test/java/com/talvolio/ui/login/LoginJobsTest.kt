/*
 * Drives the app's sign-in screens end to end under Robolectric against the test Backend. Each
 * test builds real activities, types into their fields and clicks, then follows the intent a
 * screen starts to build the next one. Every screen is built through open, which records its
 * controller so tearDown can destroy them newest first and clear the user singleton, keeping
 * static state out of the next test. follow pops the most recent started intent and checks its
 * target, so calls must come in the order the screens start them. Asynchronous requests are
 * awaited with TestApp.waitUntil on a visible outcome: a finishing screen, an enabled button or a
 * stored SMS code.
 */
package com.talvolio.ui.login

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Process
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import cn.jpush.android.api.JPushInterface
import com.talvolio.R
import com.talvolio.TestApp
import com.talvolio.simple.UserEntity
import com.talvolio.ui.WebViewActivity
import com.talvolio.ui.drawer.SettingsActivity
import com.talvolio.ui.home.MainActivity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend

/** First run, token login at start, log in, register and reset the password with an SMS code. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * Fetched fresh in setUp; read by the tests for the SMS codes it sent and to move its clock.
     */
    private lateinit var backend: Backend
    /**
     * Every controller built by open, in build order, so tearDown can unwind them.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    /**
     * A getter, so each read asks TestApp for the application again rather than caching one at
     * construction.
     */
    private val app get() = TestApp.app()

    @Before
    fun setUp() {
        backend = TestApp.backend()
        // Starts each test with the in-memory user empty, whatever the previous test left behind.
        UserEntity.getInstance().clear()
    }

    @After
    fun tearDown() {
        // EventBus and the activity book are static: close every screen so none leaks into the next test.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Cleared again after the screens are gone, so no destroy callback can leave a user
        // behind.
        UserEntity.getInstance().clear()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist as soon as
     * this returns.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    /** Opens the screen [from] started last, checking it is of [type]. */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so a second call sees the screen
        // started before it, or null.
        val intent = shadowOf(from).nextStartedActivity
        // A null intent makes the class name null and fails here with a clear mismatch rather than
        // a crash in open.
        assertEquals(type.name, intent?.component?.className)
        return open(type, intent)
    }

    /**
     * Unchecked generic lookup: asking for the wrong view type fails only when the result is used.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)
    /**
     * Null when no toast has been shown yet in the test.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Types mobile and password on the login screen, ticks the agreement, logs in and waits for the screen to close. */
    private fun logIn(login: LoginActivity, mobile: String, password: String) {
        login.type(R.id.login_mobile_et, mobile)
        login.type(R.id.login_password_et, password)
        // Ticks the agreement; without it the login button only shows the agreement toast, as
        // loginScreenChecksItsFieldsAndShowsTheServersText checks.
        login.v<View>(R.id.login_yinsi_select_iv).performClick()
        login.v<Button>(R.id.login_login_btn).performClick()
        // The login screen finishes only after the server answers, so this blocks until the
        // request has completed.
        TestApp.waitUntil { login.isFinishing }
    }

    /** StartActivity waits 3 s, then either shows the agreement or logs in and opens the main screen. */
    private fun launch(): StartActivity = open(StartActivity::class.java).also { TestApp.idle(3000) }

    // 1
    @Test
    fun firstLaunchAgreementGuideIntoMain() {
        // Location permissions are granted so nothing but the agreement holds back the location
        // service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Cleared so the later non-null check proves the agreement created the service in this
        // test.
        MyApp.locationService = null
        val start = launch()
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        // nothing is started before the user agrees
        assertEquals("", JPushInterface.getRegistrationID(app))
        assertNull(MyApp.locationService)

        // Agreeing starts push and location, finishes StartActivity and starts the guide, checked
        // in that order below.
        popup.contentView.findViewById<View>(R.id.popup_protocol_agree_tv).performClick()
        assertTrue(JPushInterface.getRegistrationID(app).isNotEmpty())
        assertNotNull(MyApp.locationService)
        assertTrue(start.isFinishing)

        val guide = follow(start, GuideActivity::class.java)
        val pager = guide.v<ViewPager>(R.id.guide_viewpager)
        val dots = guide.v<LinearLayout>(R.id.guide_dot_ll)
        // The selected dot is the disabled one, so this lists the indices of disabled dots among
        // the three; listOf(1) means exactly the second page is marked.
        fun current() = (0 until 3).filter { !dots.getChildAt(it).isEnabled }
        assertEquals(3, pager.adapter!!.count)
        assertEquals(listOf(0), current())
        // Setting currentItem fires the pager's page-change callback the same way a swipe does.
        pager.currentItem = 1                       // a swipe
        assertEquals(listOf(1), current())
        dots.getChildAt(2).performClick()           // a tap on the last dot
        assertEquals(2, pager.currentItem)
        assertEquals(listOf(2), current())

        guide.v<Button>(R.id.guide_start_btn).performClick()
        // Tapping start clears the first-use flag, so the next launch skips the agreement and
        // guide.
        assertFalse(MyUtils.obtainFirstUse(app))
        assertTrue(guide.isFinishing)
        val main = follow(guide, MainActivity::class.java)
        // Finishing the guide opens the main screen without logging in.
        assertFalse(MyUtils.obtainLoginState(main))
    }

    /**
     * The service link opens the web view over the popup; refusing kills the process and leaves
     * the first-use flag and push untouched.
     */
    @Test
    fun agreementLinksKeepThePopupAndRefusingEndsTheApp() {
        val start = launch()
        val popup = shadowOf(app).latestPopupWindow
        popup.contentView.findViewById<View>(R.id.popup_protocol_service_tv).performClick()
        val web = shadowOf(start).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("file:///android_asset/web/protocal.html", web.getStringExtra("Web_Url"))
        assertTrue(popup.isShowing)

        popup.contentView.findViewById<View>(R.id.popup_protocol_disagree_tv).performClick()
        // ShadowProcess records the kill instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertNull(shadowOf(start).nextStartedActivity)
        assertTrue(MyUtils.obtainFirstUse(app))
        assertEquals("", JPushInterface.getRegistrationID(app))
    }

    // 2
    @Test
    fun laterLaunchLogsInByTokenAndABadTokenOpensMainLoggedOut() {
        // Stores a valid session for the owner so the launch has a token to log in with.
        TestApp.signIn()
        // Forcing the flag false makes the later true reading come from the token login done at
        // launch.
        MyUtils.updateLoginState(app, false) // the state is worked out again at each launch
        var start = launch()
        TestApp.waitUntil { MyUtils.obtainLoginState(app) }
        var main = follow(start, MainActivity::class.java)
        // Logged in, the header opens the drawer instead of starting the login screen, so no
        // intent is queued.
        main.v<View>(R.id.main_login_rl).performClick()  // logged in: the drawer, not the login screen
        assertNull(shadowOf(main).nextStartedActivity)
        // Both screens are closed and forgotten before the second launch, so tearDown doesn't
        // destroy them twice.
        controllers.forEach { it.pause().stop().destroy() }
        controllers.clear()

        // A well-formed token the backend doesn't accept; the launch must fall back to a
        // logged-out main screen.
        MyUtils.updateTokenId(app, "0123456789abcdef0123456789abcdef")
        start = launch()
        // Waiting on the finish rather than on the login flag, which stays false in this case.
        TestApp.waitUntil { start.isFinishing }
        assertFalse(MyUtils.obtainLoginState(app))
        main = follow(start, MainActivity::class.java)
        main.v<View>(R.id.main_login_rl).performClick()
        // Logged out, the same header tap starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    // 3
    @Test
    fun logInWithMobileAndPasswordFromMain() {
        // Skips the agreement popup and guide so screens open straight to their content.
        TestApp.notFirstUse()
        val main = open(MainActivity::class.java)
        main.v<View>(R.id.main_login_rl).performClick()
        val login = follow(main, LoginActivity::class.java)
        logIn(login, TestApp.OWNER, TestApp.PASSWORD) // seeded as the app hashes it
        // The login screen reports RESULT_OK to the main screen that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(MyUtils.obtainLoginState(app))
        // The member id is stored locally as soon as login succeeds.
        assertEquals("10001", MyUtils.obtainMemberId(app))
        // the member's profile reaches the main screen's drawer
        TestApp.waitUntil { main.v<TextView>(R.id.main_menu_username).text.toString() == "张三" }
    }

    /**
     * Checks the client-side rules before any request, then a failed login with a wrong password.
     */
    @Test
    fun loginScreenChecksItsFieldsAndShowsTheServersText() {
        TestApp.notFirstUse()
        val login = open(LoginActivity::class.java)
        val button = login.v<Button>(R.id.login_login_btn)
        login.type(R.id.login_mobile_et, TestApp.OWNER)
        assertFalse(button.isEnabled)                // password still empty
        // The editor action on an empty password shows the empty-field toast without sending
        // anything.
        login.v<EditText>(R.id.login_password_et).onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertEquals("用户名或密码不能为空", toast())

        login.type(R.id.login_password_et, "654321")
        assertTrue(button.isEnabled)
        button.performClick()                        // agreement not ticked
        assertEquals("请阅读隐私协议与政策并确认", toast())

        // The text beside the tick box toggles the same agreement as the icon used by logIn.
        login.v<View>(R.id.login_yinsi_select_tv).performClick()
        button.performClick()
        // Disabled while the request runs, which keeps a second tap from sending a duplicate
        // login.
        assertFalse(button.isEnabled)                // while the request runs
        TestApp.waitUntil { button.isEnabled }
        // On failure the server's own message is shown and the screen stays open, logged out.
        assertEquals("手机号或密码错误", toast())
        assertFalse(login.isFinishing)
        assertFalse(MyUtils.obtainLoginState(app))
    }

    // 4
    @Test
    fun registerWithAnSmsCodeThenLogIn() {
        TestApp.notFirstUse()
        val login = open(LoginActivity::class.java)
        login.v<View>(R.id.login_register_tv).performClick()
        val register = follow(login, RegisterActivity::class.java)
        val mobile = "13700137000"
        register.type(R.id.register_phone_input_et, mobile)
        register.v<Button>(R.id.register_message_get_btn).performClick()
        // The code is sent asynchronously, so lastSmsCode is null until the backend has handled
        // the request.
        TestApp.waitUntil { backend.lastSmsCode(mobile) != null }
        register.type(R.id.register_message_input_et, backend.lastSmsCode(mobile))
        register.type(R.id.register_psw_input_et, "abc123")
        register.v<View>(R.id.register_yinsi_select_iv).performClick()
        register.v<Button>(R.id.register_done_btn).performClick()
        // Registration closes the register screen and returns to the login screen still open
        // beneath it.
        TestApp.waitUntil { register.isFinishing }
        assertEquals("注册成功，请登录", toast())

        // The login screen opened first is reused for the new account.
        logIn(login, mobile, "abc123")
        assertTrue(MyUtils.obtainLoginState(app))
    }

    /**
     * Covers the mobile length limit, a taken number, a wrong code and an expired code, in that
     * order.
     */
    @Test
    fun registerScreenAndSmsCodeChecks() {
        TestApp.notFirstUse()
        val register = open(RegisterActivity::class.java)
        val getCode = register.v<Button>(R.id.register_message_get_btn)
        val done = register.v<Button>(R.id.register_done_btn)
        register.type(R.id.register_phone_input_et, "1370013700099")
        // Thirteen digits typed, the field keeps only the first eleven: 1370013700099 becomes
        // 13700137000.
        assertEquals("13700137000", register.v<EditText>(R.id.register_phone_input_et).text.toString()) // at most 11 digits
        register.type(R.id.register_phone_input_et, "1370013")
        getCode.performClick()
        // A seven-digit number is refused locally, before any code is requested.
        assertEquals(app.getString(R.string.input_correct_mobile), toast())

        register.type(R.id.register_phone_input_et, TestApp.OWNER)   // taken: no code is sent
        getCode.performClick()
        // The get-code button turns clickable again once the backend answers, here with a refusal.
        TestApp.waitUntil { getCode.isClickable }
        assertEquals("该手机号已注册，请直接登录", toast())
        // After a refusal the button reads resend, not its countdown.
        assertEquals(app.getString(R.string.resend), getCode.text.toString())

        val mobile = "13700137000"
        register.type(R.id.register_phone_input_et, mobile)
        getCode.performClick()
        TestApp.waitUntil { backend.lastSmsCode(mobile) != null }
        val code = backend.lastSmsCode(mobile)
        register.type(R.id.register_psw_input_et, "abc123")
        // With the code empty the done button stays disabled.
        assertFalse(done.isEnabled)                                   // code still empty
        // Whichever of the two values differs from the real code, so the typed code is always
        // wrong.
        register.type(R.id.register_message_input_et, if (code == "0000") "0001" else "0000")
        done.performClick()
        assertEquals("请阅读用户协议与隐私政策并确认", toast())
        register.v<View>(R.id.register_yinsi_select_tv).performClick()
        done.performClick()
        // Done is re-enabled once the server answers the check.
        TestApp.waitUntil { done.isEnabled }
        assertEquals("验证码错误", toast())

        // 5 × 60,000 + 1 = 300,001 ms, one millisecond past a code's five-minute life.
        backend.advanceClock(5 * 60_000L + 1)                       // codes last 5 minutes
        // The correct code, now expired, is refused with a different message than a wrong one.
        register.type(R.id.register_message_input_et, code)
        done.performClick()
        TestApp.waitUntil { done.isEnabled }
        assertEquals("验证码已过期，请重新获取", toast())
        assertFalse(register.isFinishing)
    }

    // 5
    @Test
    fun resetThePasswordWithAnSmsCodeThenLogInWithTheNewOne() {
        TestApp.notFirstUse()
        val login = open(LoginActivity::class.java)
        // Forgotten-password link on the login screen.
        login.v<View>(R.id.login_forget_password_tv).performClick()
        val reset = follow(login, ResetPswActivity::class.java)
        reset.type(R.id.reset_psw_phone_input_et, TestApp.OWNER)
        reset.v<Button>(R.id.reset_psw_message_get_btn).performClick()
        TestApp.waitUntil { backend.lastSmsCode(TestApp.OWNER) != null }
        reset.type(R.id.reset_psw_message_input_et, backend.lastSmsCode(TestApp.OWNER))
        reset.type(R.id.reset_psw_psw_input_et, "654321")
        reset.v<Button>(R.id.reset_psw_done_btn).performClick()
        // A successful reset closes the reset screen, leaving the login screen on top.
        TestApp.waitUntil { reset.isFinishing }
        assertEquals("修改成功，请重新登录~", toast())

        // The old password is no longer the one logged in with; the new one works.
        logIn(login, TestApp.OWNER, "654321")
        assertTrue(MyUtils.obtainLoginState(app))
    }

    /**
     * Opened from settings, the reset screen fills in the logged-in mobile and locks the field.
     */
    @Test
    fun resetFromSettingsKeepsTheMobileAndLogsOut() {
        TestApp.signIn()
        val settings = open(SettingsActivity::class.java)
        settings.v<View>(R.id.setting_modify_psw_ll).performClick()
        val reset = follow(settings, ResetPswActivity::class.java)
        val phone = reset.v<EditText>(R.id.reset_psw_phone_input_et)
        assertEquals(TestApp.OWNER, phone.text.toString())
        // The mobile can't be edited, so only the signed-in account can be reset from here.
        assertFalse(phone.isEnabled)
        reset.v<Button>(R.id.reset_psw_message_get_btn).performClick()
        TestApp.waitUntil { backend.lastSmsCode(TestApp.OWNER) != null }
        reset.type(R.id.reset_psw_message_input_et, backend.lastSmsCode(TestApp.OWNER))
        reset.type(R.id.reset_psw_psw_input_et, "654321")
        reset.v<Button>(R.id.reset_psw_done_btn).performClick()
        TestApp.waitUntil { reset.isFinishing }
        // After the reset both the reset screen and the settings screen finish.
        assertTrue(settings.isFinishing)
        assertFalse(MyUtils.obtainLoginState(app))
        // Logging out also stops push delivery.
        assertTrue(JPushInterface.isPushStopped(app))
    }
}
