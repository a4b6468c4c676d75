/*
 * Shows the signed-in user's avatar, nickname and mobile number, and lets the user change the
 * avatar, open the nickname, mobile and account-cancellation screens, or log out. An avatar change
 * runs through permission checks, a picker popup, the system crop activity and an upload through
 * DrawerViewModel. onActivityResult takes camera or gallery results (8001, 8002) and saves or
 * forwards the image to resizeImage, which starts the crop with 8003; the 8003 result is saved to
 * the Header folder and uploaded. The updateHeadFlag observer set in initView ends the upload.
 * EventBus events of the user-info type rerun initData so the screen picks up edits made on the
 * child screens.
 */
package com.talvolio.ui.drawer

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProviders

import cn.jpush.android.api.JPushInterface

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.talvolio.R
import com.talvolio.entity.MessageEvent
import com.talvolio.photo.PhotoUtils
import com.talvolio.popupwindow.HeadPickerPopupWindow
import com.talvolio.popupwindow.ShowContextPopupWindow
import com.talvolio.simple.UserEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel

import java.io.File

import ke.core.activity.BaseActivity

import kotlinx.android.synthetic.main.activity_user_info.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserInfoActivity : BaseActivity(R.layout.activity_user_info) {

    private lateinit var drawerViewModel: DrawerViewModel
    /**
     * Set only by resizeImage on its manufacturer-specific branch, where the crop writes its
     * output to this file; onActivityResult reads the cropped image back from it for code 8003.
     */
    var uritempFile: Uri? = null

    override fun initConfig() {
        setTitleViewID(R.id.user_info_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        drawerViewModel = ViewModelProviders.of(this).get(DrawerViewModel::class.java)
        // Fires when the upload started in onActivityResult reports back; it toasts errorInfo and
        // hides the loading dialog shown before the upload, whatever the outcome.
        drawerViewModel.updateHeadFlag.observe(this){
            showToast(drawerViewModel.errorInfo)
            LoadingManager.dissmissLoading()
        }

    }

    /**
     * Also called again from onMessageEvent; each run rebinds the title, avatar, nickname and
     * mobile number from current state.
     */
    override fun initData() {
        common_title_tv.text = getString(R.string.user_info_title)
        val requestOptions =
            RequestOptions()
        // The signature keys Glide's lookup on headImageVersion, and with both caches disabled
        // below, the avatar is fetched fresh on every run so a newly uploaded image shows up.
        requestOptions.signature(ObjectKey(MyApp.headImageVersion))

        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE) //不缓存到SD卡
        requestOptions.skipMemoryCache(true) //不缓存到内存
        // With no user entity, only the mobile number is filled in and the avatar and nickname
        // keep their layout defaults.
        if (UserEntity.getmUserEntity() != null) {
            // An empty imageurl means there is no server path to load, so the bundled default
            // header is shown; a failed remote load also falls back to the same default.
            if (UserEntity.getmUserEntity()!!.imageurl.isNotEmpty()) {
                Glide.with(this).load("http://api.example:11023/icpms_appserverV3" + UserEntity.getmUserEntity()!!.imageurl).apply(requestOptions).error(
                    Glide.with(this).load(R.mipmap.default_header)
                ).into(user_info_head_iv)
            } else {

                Glide.with(this).load(R.mipmap.default_header).apply(requestOptions).error(
                    Glide.with(this).load(R.mipmap.default_header)
                ).into(user_info_head_iv)

            }
            user_info_nickname_tv.text = UserEntity.getmUserEntity()!!.nickname
        }
        // The mobile number comes from MyUtils storage rather than UserEntity, so it is shown even
        // when the entity is null.
        user_info_mobile_tv.text = MyUtils.obtainMobile(this@UserInfoActivity)
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        user_info_head_ll.setOnClickListener(this)
        user_info_mobile_ll.setOnClickListener(this)
        user_info_nickname_ll.setOnClickListener(this)
        logout_btn.setOnClickListener(this)
        delete_user_btn.setOnClickListener(this)
        // Registered for the screen's whole life (undone in onDestroy), so the new user info that
        // arrives while the nickname or mobile screen still covers this one is not missed.
        EventBus.getDefault().register(this);
    }

    /**
     * v is force-unwrapped, so this expects to be reached only through the click listeners
     * registered in initListener.
     */
    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.delete_user_btn -> {
                openActivity(CancellationCheckActivity::class.java)
            }
            R.id.logout_btn -> {
                // Logout clears the stored login flag, member id and token, replaces the shared
                // UserEntity with an empty one and closes the screen; push delivery is stopped and
                // the push alias removed afterwards.
                MyUtils.updateLoginState(this@UserInfoActivity, false)
                MyUtils.updateMemberId(this@UserInfoActivity, "")
                MyUtils.updateTokenId(this@UserInfoActivity, "")
                UserEntity.setmUserEntity(UserEntity())
                closeActivity(this@UserInfoActivity)
                JPushInterface.stopPush(MyApp.getmContext())
                JPushInterface.deleteAlias(MyApp.getmContext(), 1)
            }
            R.id.user_info_head_ll -> {
                // Runtime permission checks apply only above API 22; on older versions permissions
                // are granted at install and the picker opens directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The picker appears only when both the camera and storage checks return
                    // false; otherwise the missing permission is handled. getShowPermission stays
                    // false until onRequestPermissionsResult records a request for that key, so
                    // the first attempt shows the explanation popup and later attempts only toast.
                    if (!MyUtils.obtainCameraPermission(this)) {
                        if (!MyUtils.obtainReadAndWritePermission(this)) {
                            val window =
                                HeadPickerPopupWindow(this)
                            window.softInputMode =
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            window.showAtLocation(
                                this@UserInfoActivity.window.decorView,
                                Gravity.BOTTOM, 0, 0
                            )
                        } else if (!MyUtils.getShowPermission(
                                this,
                                "readAndWrite"
                            )
                        ) {
                            showPermissionPopup(
                                "上传头像需要您授权相机、存储权限，以便您拍照、选取图片用于保存头像，请您确认是否进行授权？",
                                103
                            )
                        } else {
                            showToast("您未授予存储权限，无法保存头像图片，若使用请先授权")
                        }
                    } else if (!MyUtils.getShowPermission(this, "camera")) {
                        showPermissionPopup(
                            "上传头像需要您授权相机、存储权限，以便您拍照、选取图片用于保存头像，请您确认是否进行授权？",
                            102
                        )
                    } else {
                        showToast("您未授予相机权限，无法使用相机拍摄图片，若使用请先授权")
                    }
                } else {
                    // 显示系统已经获取了权限
                    val window = HeadPickerPopupWindow(this)
                    window.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    window.showAtLocation(
                        this@UserInfoActivity.window.decorView, Gravity.BOTTOM, 0,
                        0
                    )
                }
            }
            R.id.user_info_mobile_ll -> openActivity(ModifyMobileActivity::class.java)
            R.id.user_info_nickname_ll -> openActivity(ModifyUserInfoActivity::class.java)
            R.id.common_back_rl -> closeActivity(this@UserInfoActivity)
        }

    }

    /**
     * POSTING runs this on the poster's thread, and initData touches views, so events of this type
     * have to be posted from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MessageEvent) {
        // 类型 9000 时重新加载用户信息
        if (event.type == MyUtils.OBS_USERINFO) {
            initData()
        }
    }

    /**
     * Handles the three steps of the avatar flow, told apart by request code; results other than
     * RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 结果码不等于取消时候显示
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 8001 && data != null) {
                // 照相机程序返回的,再次调用图片剪辑程序去修剪图片
                val extras = data.extras
                if (extras != null) {
                    // The "data" extra holds the camera bitmap; it is saved under
                    // Header/headimg.png and the crop is started on that same file through
                    // getImageUri.
                    val photo = extras["data"] as Bitmap
                    if (PhotoUtils.savePic(photo, "headimg.png", "Header/")) {
                        resizeImage(getImageUri())
                    }
                }
            }
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 8002) {
                // A gallery pick goes straight to cropping, using the URI returned in the result.
                resizeImage(data.data)
            } else if (requestCode == 8003) {
                val bitmap: Bitmap?

                if (Build.MANUFACTURER.contains("Xiaomi")) {
                    bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(uritempFile!!))
                } else {
                    val imgBundle = data.extras
                    bitmap = if (imgBundle != null) imgBundle["data"] as Bitmap else null
                }


                // The upload starts only when a bitmap was obtained and saved; a failed save ends
                // the flow silently, with no loading dialog shown.
                var isBmpSuccessful = false
                if (bitmap != null) {
                    isBmpSuccessful =
                        PhotoUtils.savePic(bitmap, "headimg.png", "Header/")
                }
                if (isBmpSuccessful) {
                    // The code takes this path, getSDPath plus TalvoLio/Header/headimg.png, as the
                    // file savePic wrote with "Header/", and uploads it.
                    val file = File(
                        PhotoUtils.getSDPath() + "/TalvoLio/Header/headimg.png"
                    )
                    LoadingManager.showLoading(this@UserInfoActivity, "正在上传请稍后...")
                    drawerViewModel.updateHead(this,file)
                }
            }
        }
    }

    /**
     * 裁剪图片
     */
    private fun resizeImage(uri: Uri?) {
        // Requests a square 1:1 crop scaled to 300 by 300 pixels in JPEG, returned to
        // onActivityResult as code 8003. The grant flags let the crop activity read and write the
        // URI passed in.
        val intent = Intent("com.android.camera.action.CROP")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true") // 开启裁剪
        intent.putExtra("aspectX", 1) // X方向上的比例
        intent.putExtra("aspectY", 1) // Y方向上的比例
        intent.putExtra("outputX", 300) // 裁剪区的宽
        intent.putExtra("outputY", 300) // 裁剪区的高
        if (Build.MANUFACTURER.contains("Xiaomi")) {
            // On this branch the result is written to small.jpg in external storage instead of
            // being returned in the intent, and the URI is kept in the field for onActivityResult.
            uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().path + "/small.jpg")
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile)
        } else {
            intent.putExtra("return-data", true)
        }
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        startActivityForResult(intent, 8003) // 开始裁剪

    }

    /**
     * Builds the URI of the saved camera photo for the crop intent.
     */
    private fun getImageUri(): Uri {
        var imageUri: Uri
        val file = File(PhotoUtils.getSDPath() + "/TalvoLio/Header/headimg.png") //给新照的照片文件命名
        imageUri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            FileProvider.getUriForFile(
                this,
                "com.talvolio.fileprovider", file
            )
        } else {
            Uri.fromFile(File(PhotoUtils.getSDPath() + "/TalvoLio/Header/headimg.png"))
        }
        return imageUri
    }


    /**
     * Code 102 (camera) chains into the storage check and, if needed, a storage request with code
     * 103, so granting both in turn reaches the picker. Each branch first records that the
     * permission was asked, which switches later avatar clicks from the explanation popup to a
     * toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            102 -> {
                MyUtils.setShowPermission(this@UserInfoActivity, "camera", true)
                // Only the first result is checked; for 103 that is WRITE_EXTERNAL_STORAGE, the
                // first entry of the requested array.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!MyUtils.obtainReadAndWritePermission(this@UserInfoActivity)) {
                        val headPickerPopupWindow =
                            HeadPickerPopupWindow(this@UserInfoActivity)
                        headPickerPopupWindow.softInputMode =
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        headPickerPopupWindow.showAtLocation(
                            this@UserInfoActivity.window.decorView,
                            Gravity.BOTTOM, 0, 0
                        )
                    } else if (!MyUtils.getShowPermission(
                            this@UserInfoActivity,
                            "readAndWrite"
                        )
                    ) {
                        // Storage is requested here directly, without going through
                        // showPermissionPopup.
                        requestPermissions(
                            arrayOf(
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE
                            ), 103
                        )
                    } else {
                        showToast("您未授予存储权限，无法保存头像图片，若使用请先授权")
                    }
                } else {
                    showToast("您未开启相机权限，无法使用相机拍摄图片，请去设置中设置再使用")
                }
            }
            103 -> {
                MyUtils.setShowPermission(this@UserInfoActivity, "readAndWrite", true)
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val headPickerPopupWindow =
                        HeadPickerPopupWindow(this@UserInfoActivity)
                    headPickerPopupWindow.softInputMode =
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    headPickerPopupWindow.showAtLocation(
                        this@UserInfoActivity.window.decorView, Gravity.BOTTOM, 0,
                        0
                    )
                } else {
                    showToast("您未授予存储权限，无法保存头像图片，若使用请先授权")
                }
            }
            else -> {
            }
        }
    }

    /**
     * 弹出申请权限弹窗
     *
     * @param content      弹窗展示的内容
     * @param RequestCode  申请权限
     */
    private fun showPermissionPopup(content: String, RequestCode: Int) {
        // Shows an explanatory popup centred on the screen; the system request starts only when it
        // is dismissed with result true, and any other dismissal toasts that the feature is
        // unavailable. Codes other than 102 and 103 request nothing.
        val showContextPopupWindow =
            ShowContextPopupWindow(this@UserInfoActivity, content)
        showContextPopupWindow.setOnDismissListener {
            if (showContextPopupWindow.result) {
                when (RequestCode) {
                    102 -> requestPermissions(
                        arrayOf(android.Manifest.permission.CAMERA),
                        102
                    )
                    103 -> requestPermissions(
                        arrayOf(
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE
                        ), RequestCode
                    )
                    else -> {
                    }
                }
            } else {
                showToast("您未进行授权，暂不能使用此项功能")
            }
        }
        showContextPopupWindow.showAtLocation(
            this@UserInfoActivity.window.decorView,
            Gravity.CENTER, 0, 0
        )
    }

    /**
     * Pairs with the register call in initListener so the bus no longer holds the destroyed
     * activity as a subscriber.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this);
    }
}
