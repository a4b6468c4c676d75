/*
 * Shows the ways to share an invitation text: through a messaging app named by package, SMS or
 * email, plus a stored QR image sent to a messaging app's timeline screen. initListener sends
 * clicks from the back row and the share rows to widgetClick, and widgetClick builds one intent
 * for each row. Shares to a named app first check with isInstallApp that the package is installed,
 * and show a toast if it is not. The timeline share may first need a storage permission round
 * trip: widgetClick requests the permission, and onRequestPermissionsResult calls
 * shareWechatMoments once it is granted.
 */
package com.talvolio

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.talvolio.photo.PhotoUtils

import java.io.File
import java.util.Locale

import ke.core.activity.BaseActivity

class ShareAppActivity : BaseActivity(R.layout.activity_share_app, R.id.share_app_title) {
    /**
     * Invitation text used by every text share (package targets, SMS, email); it stays empty until
     * initView fills it.
     */
    private var shareText: String = ""
    private val VERSION_CODE_FOR_WEI_XIN_VER7 = 1380
    /**
     * Package name of the latest share target; each targeted branch sets it just before the
     * install check reads it.
     */
    var name = ""
    // 返回键

    override fun onBackPressed() {
        // Both the back key and the title bar's back row leave through closeActivity instead of
        // the default back handling.
        closeActivity(this)
    }

    override fun widgetClick(v: View?) {
        // v is asserted non-null, so a null view throws here; each case matches an id registered
        // in initListener.
        when (v!!.id) {
            R.id.common_back_rl -> {
                closeActivity(this)
            }
            R.id.activity_share_wechat_share -> {
                // 微信分享
                name = "com.tencent.mm"
                // setPackage binds the intent to one app, so startActivity would throw
                // ActivityNotFoundException if that app were missing; the install check shows a
                // toast instead.
                if (isInstallApp(this, name)) {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.setPackage("com.tencent.mm")
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                    startActivity(shareIntent)
                } else {
                    showToast("您的手机不存在此应用，请先进行下载安装")
                }
            }
            R.id.activity_share_wechatmoments_share -> {
                // 微信朋友圈
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (ContextCompat.checkSelfPermission(this@ShareAppActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this@ShareAppActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Both permissions are requested under code 1001, which
                        // onRequestPermissionsResult matches; sharing then continues from that
                        // callback, not here.
                        ActivityCompat.requestPermissions(this@ShareAppActivity, arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE), 1001)
                    } else {
                        shareWechatMoments()
                    }
                } else {
                    shareWechatMoments()
                }
            }
            R.id.activity_share_qq_share -> {
                // QQ分享
                name = "com.tencent.mobileqq"
                if (isInstallApp(this, name)) {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.setPackage("com.tencent.mobileqq")
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, shareText)
                    startActivity(intent)
                } else {
                    showToast("您的手机不存在此应用，请先进行下载安装")
                }
            }
            R.id.activity_share_shortmessage -> {
                // 发短信
                val uri: Uri = Uri.parse("smsto:")
                // The smsto: scheme with the sms_body extra passes the text to whichever app
                // handles SMS; no install check is made on this path.
                val smsToIntent = Intent(Intent.ACTION_VIEW, uri)
                smsToIntent.putExtra("sms_body", shareText)
                smsToIntent.type = "vnd.android-dir/mms-sms"
                startActivity(smsToIntent)
            }
            R.id.activity_share_email -> {
                // 发邮件
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "plain/text"
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                intent.putExtra(Intent.EXTRA_TEXT, shareText)
                // createChooser lets the user pick the mail app; the app name goes in as the
                // subject.
                startActivity(Intent.createChooser(intent, "请选择邮件发送软件"))
            }
        }
    }

    override fun initView() {
        // Joins the title, a newline, the content string and a fixed download link, with the link
        // following the content directly with no space.
        shareText = getString(R.string.share_app_title) + "\n" + getString(R.string.share_app_content) + "http://a.app.qq.com/o/simple.jsp?pkgname=com.talvolio"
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

    override fun initData() {
        // Sets the shared title bar text to the invite-friends string.
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.invite_friends)

    }

    /**
     * Goes through the installed package list in order and returns true at the first name that
     * equals appName after lowercasing; appName itself is not lowercased, so only a lowercase
     * appName can match.
     */
    private fun isInstallApp(context: Context, appName: String): Boolean {
        var flag = false
        val pManager: PackageManager = context.packageManager
        val paiFlags = pManager.getInstalledPackages(0)
        paiFlags?.let {
            for (i in 0 until paiFlags.size) {
                val pn = paiFlags[i].packageName
                // Locale.ENGLISH keeps the lowercasing independent of the device locale, for
                // example avoiding the dotless i under a Turkish locale.
                if (pn.toLowerCase(Locale.ENGLISH) == appName) {
                    flag = true
                    break
                }
            }
        }
        return flag
    }

    private fun getVersionCode(context: Context, packageName: String): Int {
        var packageCode = 0
        try {
            val mPackageManager: PackageManager = context.packageManager
            val mPackageInfo: PackageInfo = mPackageManager.getPackageInfo(packageName, 0)
            packageCode = mPackageInfo.versionCode
        } catch (e: Exception) {
            e.printStackTrace();
        }
        return packageCode
    }

    /**
     * Sends the stored QR image straight to the timeline share screen by explicit component, after
     * the same install check as the text shares; it is called either from widgetClick or from the
     * permission callback.
     */
    private fun shareWechatMoments() {
        name = "com.tencent.mm"
        if (isInstallApp(this@ShareAppActivity, name)) {
            val intent = Intent()
            val comp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
            intent.component = comp
            intent.action = "android.intent.action.SEND"
            intent.type = "image/*"
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The image path is the storage root from PhotoUtils.getSDPath() plus a fixed relative
            // path; the file is not checked for existence before sharing.
            val file: File = File(PhotoUtils.getSDPath() + "/TalvoLio/Image/share_qr.png")
            var uri: Uri = Uri.fromFile(file)
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                uri = FileProvider.getUriForFile(this@ShareAppActivity, "com.talvolio.fileprovider", file)
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(intent)
        } else {
            showToast("您的手机不存在此应用，请先进行下载安装")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1001 -> {
                // Only the first result decides, which is WRITE_EXTERNAL_STORAGE in the requested
                // order; an empty array, which the platform delivers when the request is
                // interrupted, counts as denied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareWechatMoments()
                } else {
                    showToast("开启权限失败，无法分享至朋友圈")
                }
            }
        }
    }
}
