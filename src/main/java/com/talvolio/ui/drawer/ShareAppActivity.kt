/*
 * Screen that shares one fixed invitation text through several channels, with widgetClick sending
 * each click to a ShareUtils helper. shareText is built once in initView from two string resources
 * and a link, and every share action reads it. The image-sharing path first runs a storage
 * permission check. That check either shares at once, shows a toast, or opens a confirmation
 * popup; accepting the popup requests permissions under code 103, and onRequestPermissionsResult
 * finishes the share when the first permission is granted.
 */
package com.talvolio.ui.drawer

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.talvolio.R
import com.talvolio.photo.PhotoUtils
import com.talvolio.popupwindow.ShowContextPopupWindow
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import ke.core.activity.BaseActivity
import ke.core.share.ShareUtils
import java.io.File

/**
 * @Role: 分享应用
 **/
class ShareAppActivity: BaseActivity(R.layout.activity_share_app){

    /**
     * Starts empty and is only filled in initView; each branch of widgetClick except back and the
     * empty one passes it on.
     */
    private var shareText: String = ""

    override fun initConfig() {
        setTitleViewID(R.id.share_app_title)
    }

    override fun initView() {
        // Renders the whole window through a hardware layer, using the paint returned by
        // MyUtils.getMatrix for MyApp.bgBlack.
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        // The title, then a newline, then the content text, with the link appended straight after
        // the content and no separator.
        shareText = getString(R.string.share_app_title) + "\n" + getString(R.string.share_app_content) + "http://a.app.qq.com/o/simple.jsp?pkgname=com.talvolio"
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.invite_friends)
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.activity_share_wechat_share).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.activity_share_wechatmoments_share).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.activity_share_qq_share).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.activity_share_shortmessage).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.activity_share_qzone).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.activity_share_email).setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        // v is force-unwrapped, so a null view throws; ids not listed here are ignored.
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)

            R.id.activity_share_wechat_share -> ShareUtils.shareTextByWeiXin(this, shareText)

            R.id.activity_share_wechatmoments_share -> {   // 分享图片至朋友圈
                // On API 23 and above the permission checks run; below that the share proceeds
                // directly.
                if (Build.VERSION.SDK_INT > 22) {
                    if (MyUtils.obtainReadAndWritePermission(this)) {
                        // The readAndWrite flag is set to true in onRequestPermissionsResult after
                        // any request, so once it is set, later attempts only show a toast and do
                        // not show the popup again.
                        if (MyUtils.getShowPermission(this, "readAndWrite")) {
                            showToast("您未授予存储权限，无法将读取分享内容并保存，若使用请先授权")
                        } else {
                            val content = "分享图片至朋友圈需要您授权存储权限，以便读取保存分享的图片用于发送至朋友圈，请您确认是否需要授权？"
                            // 103 is the request code matched again in showPermissionPopup and
                            // onRequestPermissionsResult.
                            showPermissionPopup(content, 103)
                        }
                    } else {
                        shareWechatMoments()
                    }
                } else {
                    shareWechatMoments()
                }
            }

            R.id.activity_share_qq_share -> ShareUtils.shareTextByQQ(this, shareText)

            R.id.activity_share_shortmessage -> ShareUtils.shareTextByMsg(this, shareText)

            R.id.activity_share_qzone -> {

            }

            R.id.activity_share_email -> ShareUtils.shareTextByMail(this, shareText, getString(R.string.app_name))
        }
    }

    // 分享图片至朋友圈
    private fun shareWechatMoments() {
        // Runs first on every share attempt, before the image file below is resolved.
        MyApp.initShareQr()

        val file = File(PhotoUtils.getSDPath() + "/TalvoLio/Image/share_qr.png")
        // Above API 23 a content Uri is built through FileProvider; the authority string must
        // match a provider declared for the app, or getUriForFile throws. Otherwise a plain file
        // Uri is used.
        val fileUri = if (Build.VERSION.SDK_INT > 23) {
            FileProvider.getUriForFile(
                this,
                "com.talvolio.fileprovider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
        ShareUtils.shareTextAndImgByWM(this, shareText, fileUri)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            103 -> {
                // Set whether or not the permission was granted, which switches later clicks to
                // the toast-only branch.
                MyUtils.setShowPermission(this, "readAndWrite", true)
                // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE here; an empty
                // array, as on a cancelled request, counts as denied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareWechatMoments()
                } else {
                    showToast("您未授予存储权限，无法将读取分享内容并保存，若使用请先授权")
                }
            }
        }
    }

    /**
     * The choice is read from popup.result only when the popup is dismissed, so any permission
     * request starts after the popup closes.
     */
    private fun showPermissionPopup(content: String, requestCode: Int) {
        val popup = ShowContextPopupWindow(this, content)
        popup.setOnDismissListener {
            if (popup.result) {
                when (requestCode) {
                    // Both storage permissions are asked for together; the outcome returns through
                    // onRequestPermissionsResult with the same code.
                    103 -> requestPermissions(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ), requestCode
                    )
                }
            } else {
                showToast("您未进行授权，暂不能使用此项功能")
            }
        }

        popup.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }
}
