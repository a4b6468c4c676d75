/*
 * Drives the charging-card and team-member screens, signed in as the team owner, and checks both
 * what the screens show and, for a card reported lost, what the backend stored. Popups are found
 * as the application's latest PopupWindow, then filled and confirmed through popupClick. Lists are
 * read by laying out the RecyclerView and collecting one text view from each row. Every edit goes
 * to the server, so each step waits on the looper for the list, a toast or the backend's answer to
 * change.
 */
package com.talvolio.ui.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.TestApp
import com.talvolio.ui.drawer.TeamManagerActivity
import ke.core.manager.BaseActivityManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.net.URL

/** Charging cards (list, rename, report lost) and the team's members (list, add, remove). */
@RunWith(RobolectricTestRunner::class)
class CardAndTeamTest {
    private val opened = ArrayList<Activity>()

    @Before
    fun setUp() {
        TestApp.backend()
        TestApp.signIn()
    }

    @After
    fun tearDown() = opened.forEach { BaseActivityManager.getAppManager().finishActivity(it) }

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(TestApp.app(), type)).setup().get().also { opened.add(it) }

    /**
     * 1080 by 2000 is tall enough that every row of these short lists becomes a child.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 2000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun texts(rv: RecyclerView, id: Int) = rows(rv).map { it.findViewById<TextView>(id).text.toString() }

    /**
     * Fails unless the latest popup is showing, then types into its input and presses its confirm
     * button. The team test calls it twice on the same popup, because a refused number leaves the
     * popup open.
     */
    private fun popupClick(input: Int, text: String, button: Int) {
        val popup = shadowOf(TestApp.app()).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<EditText>(input).setText(text)
        popup.contentView.findViewById<View>(button).performClick()
    }

    @Test
    fun cardsListRenameAndReportLost() {
        val account = open(MyAccountActivity::class.java)
        account.findViewById<View>(R.id.my_account_card_ll).performClick()
        val screen = open(MyCardActivity::class.java, shadowOf(account).nextStartedActivity)
        val rv = screen.findViewById<RecyclerView>(R.id.my_card_rv)
        TestApp.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // The two seeded cards, in list order, with their numbers and operators checked in the
        // next lines.
        assertEquals(listOf("我的充电卡", "备用卡"), texts(rv, R.id.item_card_name))
        assertEquals(listOf("KC0000000001", "KC0000000002"), texts(rv, R.id.item_card_num))
        assertEquals(listOf("京电新能源", "城市快充"), texts(rv, R.id.item_card_operator))

        rows(rv)[0].findViewById<View>(R.id.item_card_update).performClick()
        popupClick(R.id.popup_bind_card_et, "通勤卡", R.id.popup_bind_card_comfire_brn)
        // The rename is sent and the list is reloaded, so the first row shows the new name only
        // once the answer arrives.
        TestApp.waitUntil { texts(rv, R.id.item_card_name).firstOrNull() == "通勤卡" }

        rows(rv)[1].findViewById<View>(R.id.item_car_forget).performClick()
        TestApp.waitUntil {
            // Reporting lost is checked against the backend's own card list, polled until card
            // KC0000000002 has cardState 2. Backslashes are removed first so that the escaped
            // quotes in the answer match plainly.
            URL("http://api.example:${Backend.PORT}${Backend.CONTEXT}/memberCard/getCardList.action?memberId=10001").readText().replace("\\", "")
                .contains("\"cardno\":\"KC0000000002\",\"cardName\":\"备用卡\",\"cardState\":2")
        }
        // unchanged name: nothing is sent
        rows(rv)[0].findViewById<View>(R.id.item_card_update).performClick()
        // The input is given the name the card already has, so the screen answers with a toast.
        popupClick(R.id.popup_bind_card_et, "通勤卡", R.id.popup_bind_card_comfire_brn)
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == "您并未修改信息" }
    }

    @Test
    fun teamMembersListRemoveAndAdd() {
        val screen = open(TeamManagerActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.team_manager_rv)
        TestApp.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // The owner's team has one member, MEMBER.
        assertEquals(listOf(TestApp.MEMBER), texts(rv, R.id.item_team_manager_phone_tv))

        rows(rv)[0].findViewById<View>(R.id.item_team_manager_delete_btn).performClick()
        // Deleting the only member leaves the reloaded list empty, and the server's empty answer
        // appears as this toast.
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == "暂无企业成员账号~" }
        // the removed last member's row is gone from the screen
        TestApp.idle(100)
        // idle lets the empty list reach the adapter and be laid out, after which the RecyclerView
        // has no children.
        assertEquals(0, rv.childCount)

        screen.findViewById<View>(R.id.team_manager_add_btn).performClick()
        // 1390013900 has ten digits, so the form refuses it at once with a toast. That is why this
        // toast is checked without waiting.
        popupClick(R.id.popup_add_team_member_et, "1390013900", R.id.popup_add_team_member_comfire_brn)
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        // With a valid number the member is added back, the list reloads, the popup closes and a
        // success toast appears.
        popupClick(R.id.popup_add_team_member_et, TestApp.MEMBER, R.id.popup_add_team_member_comfire_brn)
        TestApp.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        assertEquals(listOf(TestApp.MEMBER), texts(rv, R.id.item_team_manager_phone_tv))
        assertFalse(shadowOf(TestApp.app()).latestPopupWindow.isShowing)
        assertEquals("添加成功~", ShadowToast.getTextOfLatestToast())
    }
}
