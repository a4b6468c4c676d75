/*
 * Shows the signed-in user's avatar, nickname and mobile number, and lets the user change the
 * avatar, open the mobile or nickname editors, or log out. Changing the avatar is a chain of
 * activity results. Results with code 8001 or 8002 are sent to a square crop started with code
 * 8003, and the cropped bitmap is saved to a fixed file that toUploadFile then sends. A successful
 * upload bumps MyApp.headImageVersion, which initData uses as the Glide signature so the new
 * picture is fetched. The activity listens on EventBus only between onStart and onStop.
 */
package com.talvolio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.MessageEvent
import com.talvolio.photo.PhotoUtils
import com.talvolio.popupwindow.HeadPickerPopupWindow
import com.talvolio.simple.UserEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.roundimage.RoundedImageView

import java.io.File

import ke.core.activity.BaseActivity
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserInfoActivity : BaseActivity(R.layout.activity_user_info, R.id.user_info_title) {

    /**
     * POSTING mode runs this handler on the thread that posted the event, so initData is called
     * directly on that thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MessageEvent) {
        when (event.type) {
            // Event type OBS_USERINFO reloads the shown profile; all other types are ignored.
            MyUtils.OBS_USERINFO -> {
                initData()
            }
            else -> {
            }
        }
    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)

            // 更换头像
            R.id.user_info_head_ll -> {
                // On API 23 and up, all three permissions must already be granted before the
                // picker popup opens. If they are not, they are requested under code 1001, and
                // onRequestPermissionsResult opens the popup.
                if (Build.VERSION.SDK_INT > 22) {
                    if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                            && (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            && (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                        val popupWindow = HeadPickerPopupWindow(this)
                        // Resize mode lets the popup's window resize when the soft keyboard
                        // appears.
                        popupWindow.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        popupWindow.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
                    } else {
                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE), 1001)
                    }
                } else {
                    // Below API 23 the permissions come from the manifest at install time, so the
                    // popup opens without a runtime check.
                    val popupWindow = HeadPickerPopupWindow(this)
                    popupWindow.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    popupWindow.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
                }
            }

            // 手机号
            R.id.user_info_mobile_ll -> {
                openActivity(ModifyMobileActivity::class.java)
            }

            // 昵称
            R.id.user_info_nickname_ll -> {
                val bundle = Bundle()
                // Passes the field name under the "Type" key of the bundle.
                bundle.putString("Type", "nickname")
                openActivity(ModifyUserInfoActivity::class.java, bundle)
            }

            // 退出登录
            R.id.logout_btn -> {
                // Logout clears the stored login flag, member id and token. It then replaces the
                // shared UserEntity with a fresh empty instance rather than null, so the non-null
                // assertion in initData still holds for later reads.
                MyUtils.updateLoginState(this, false)
                MyUtils.updateMemberId(this, "")
                MyUtils.updateTokenId(this, "")
                UserEntity.mUserEntity = UserEntity()
                closeActivity(this)

                // 停止推送
                JPushInterface.stopPush(this.applicationContext)
            }
        }
    }

    override fun initView() {

    }

    override fun initListener() {
        // Every view registered here sends its clicks to widgetClick, which branches on the view
        // id.
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.user_info_head_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.user_info_mobile_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.user_info_nickname_ll).setOnClickListener(this)
        findViewById<Button>(R.id.logout_btn).setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.user_info_title)

        // A signature keyed on headImageVersion, together with no disk or memory cache, forces the
        // avatar to load again from its source. The version changes after each successful upload.
        val options = RequestOptions()
        options.signature(ObjectKey(MyApp.headImageVersion))
        options.diskCacheStrategy(DiskCacheStrategy.NONE)
        options.skipMemoryCache(true)

        // 默认头像
        val userEntity = UserEntity.mUserEntity!!
        // The stored image URL is a relative path appended to a fixed server base. An empty path,
        // or a failed load, shows the default header image.
        if (userEntity.imageurl.isNotEmpty()) {
            Glide.with(this)
                    .load("http://203.0.113.10:11023/icpms_appserverV3" + userEntity.imageurl)
                    .apply(options)
                    .error(Glide.with(this).load(R.mipmap.default_header))
                    .into(findViewById<RoundedImageView>(R.id.user_info_head_iv))
        } else {
            Glide.with(this).load(R.mipmap.default_header)
                    .apply(options)
                    .error(Glide.with(this).load(R.mipmap.default_header))
                    .into(findViewById<RoundedImageView>(R.id.user_info_head_iv))
        }

        // 昵称
        val nicknameTv = findViewById<TextView>(R.id.user_info_nickname_tv)
        nicknameTv.text = userEntity.nickname

        // 手机号
        val mobileTv = findViewById<TextView>(R.id.user_info_mobile_tv)
        // The mobile number comes from MyUtils.obtainMobile, not from userEntity.
        mobileTv.text = MyUtils.obtainMobile(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 8001: the returned bitmap is saved as headimg.png under "Header/". If the save
        // succeeds, imageUri, which points at TalvoLio/Header/headimg.png under
        // PhotoUtils.getSDPath(), is passed to the crop step.
        if (resultCode == Activity.RESULT_OK && requestCode == 8001) {
            val extras = data!!.extras
            val bitmap = extras!!.get("data") as Bitmap
            if (PhotoUtils.savePic(bitmap, "headimg.png", "Header/")) {
                resizeImage(imageUri)
            }
        }

        // Code 8002 crops the URI returned in data. Code 8003 is the crop's own result: its bitmap
        // is saved and then uploaded.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                8002 -> {
                    resizeImage(data.data)
                }
                8003 -> {
                    val extras = data.extras
                    val bitmap = extras!!.get("data") as Bitmap
                    if (PhotoUtils.savePic(bitmap, "headimg.png", "Header/")) {
                        // 上传头像
                        toUploadFile()
                    }
                }
            }
        }
    }

    // 上传头像
    private fun toUploadFile() {
        // Reads the file the cropped bitmap was just saved to. memberId identifies the account in
        // the updateHeadPic request.
        val upload = File("" + PhotoUtils.getSDPath() + "/TalvoLio/Header/headimg.png")

        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(this))
        httpParams.put("headPic", upload)
        // The loading dialog opens in onStart and is dismissed on both the success and failure
        // paths.
        MyHttpUtils.updateHeadPic(this, httpParams, object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@UserInfoActivity, "")
            }

            override fun onSuccess(result: String?) {
                // errorCode 0 means the upload succeeded; any other value shows the server's
                // errorInfo text.
                val httpResponseEntity = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                if (httpResponseEntity.errorCode == 0) {
                    // Incrementing the version changes the Glide signature that initData uses, and
                    // loadUserInfo refreshes the shared profile.
                    MyApp.headImageVersion += 1
                    UserEntity.getInstance().loadUserInfo()
                    showToast("成功上传头像")
                } else {
                    showToast(httpResponseEntity.errorInfo)
                }
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(result: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }

        })
    }

    private fun resizeImage(uri: Uri?) {
        // Requests a 1:1 crop scaled to 300x300. With return-data set, the bitmap comes back in
        // the result extras under "data", which onActivityResult reads for code 8003.
        val intent = Intent("com.android.camera.action.CROP")
        // Lets the crop activity read a content URI granted by FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("outputX", 300) //裁剪后的图片的大小
        intent.putExtra("outputY", 300)
        intent.putExtra("return-data", true)
        startActivityForResult(intent, 8003)
    }

    /**
     * Builds the URI of the saved header file. From API 24 (SDK_INT > 23), file URIs can't be
     * passed to other apps, so a FileProvider content URI is used; below that, a plain file URI.
     */
    private val imageUri: Uri
        private get() {
            val tempFile = File("" + PhotoUtils.getSDPath() + "/TalvoLio/Header/headimg.png")
            val uri: Uri = if (Build.VERSION.SDK_INT > 23) {
                FileProvider.getUriForFile(this, "com.talvolio.fileprovider", tempFile)
            } else {
                Uri.fromFile(File("" + PhotoUtils.getSDPath() + "/TalvoLio/Header/headimg.png"))
            }
            return uri
        }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, which is CAMERA in the order requested under
        // code 1001.
        if (requestCode == 1001) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val popupWindow = HeadPickerPopupWindow(this)
                popupWindow.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
            } else {
                showToast("开启权限失败，无法上传头像")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means events are received only while the
        // activity is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

}
