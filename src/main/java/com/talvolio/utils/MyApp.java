/*
 * Sets up process-wide state when the application starts and keeps it in static fields read
 * through static getters: the context, the database client, the selected city, the latest Baidu
 * location and the location service. onCreate stores the context first because every static helper
 * here reads it, from the SDK initialisers to setAlias and the notification styles. Map and push
 * setup runs in onCreate only once the first-use flag has been cleared. On the very first launch
 * that flag reads as its default true, so both are skipped. These public static initialisers can
 * also be called directly once the context is set.
 */
package com.talvolio.utils;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.talvolio.R;
import com.talvolio.database.DataBaseClient;
import com.talvolio.entity.CityEntity;
import com.talvolio.map.LocationService;
import com.talvolio.photo.PhotoUtils;
import com.talvolio.push.TagAliasBean;
import com.talvolio.push.TagAliasOperatorHelper;

import java.io.File;

import ke.core.manager.PreferencesManager;
import ke.core.utils.BaseUtils;

public class MyApp extends Application {
    /**
     * onCreate builds this client and then calls its onCreate explicitly with a readable database,
     * as the table-creation step.
     */
    public static DataBaseClient mDataBaseClient;
    private static Context mContext;
    private static CityEntity mCityEntity;
    /**
     * Stays null until setmBDLocation stores a location result.
     */
    private static BDLocation mBDLocation;
    /**
     * 定位服务
     */
    public static LocationService locationService;
    /**
     * true表示界面处于后台状态
     */
    public static boolean mIsBackground;
    /**
     * 背景色
     */
    public static int bgBlack;
    public static int headImageVersion;

    public static CityEntity getmCityEntity() {
        return mCityEntity;
    }

    public static void setmCityEntity(CityEntity mCityEntity) {
        MyApp.mCityEntity = mCityEntity;
    }

    public static Context getmContext() {
        return mContext;
    }

    /**
     * 获取定位
     *
     * @return
     */
    public static BDLocation getmBDLocation() {
        return mBDLocation;
    }

    /**
     * 定位结果回调，赋值
     *
     * @param mBDLocation
     */
    public static void setmBDLocation(BDLocation mBDLocation) {
        MyApp.mBDLocation = mBDLocation;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        // 初始化
        BaseUtils.init(this);
        //数据库
        mDataBaseClient = DataBaseClient.getInstance(mContext, MyUtils.KEY_DATABASENAME, null, MyUtils.KEY_DATABASEVERSION);
        //创建表
        mDataBaseClient.onCreate(mDataBaseClient.getReadableDatabase());
        // 初始化极光推送 ,地图
        if (!MyUtils.obtainFirstUse(this)) {//1、是否第一次使用
            //地图定位实例化
            initMapSdk();
            //极光推送初始化
            initPushSdk();
            getBgBlackType();
        }
        //默认城市：北京
        mCityEntity = new CityEntity();
        // The default city, id 1 Beijing with letter B, is rebuilt on every process start and
        // stays until setmCityEntity replaces it.
        mCityEntity.setCity_id(1);
        mCityEntity.setName("北京");
        mCityEntity.setLetter("B");
        //监听界面状态
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }

    public static void initPushSdk() {
        //隐私授权
        JCollectionAuth.setAuth(mContext, true);
        // 极光推送debug模式
        JPushInterface.setDebugMode(true);
        //极光推送的初始化
        JPushInterface.init(mContext);
        // The registration ID is read right after init and only logged.
        Log.i("PushID", JPushInterface.getRegistrationID(mContext));
    }

    public static void initMapSdk() {
        //隐私授权
        SDKInitializer.setAgreePrivacy(mContext, true);
        // Privacy consent is set before initialize; a failure from initialize is printed, and
        // setup goes on to the permission check.
        try {
            //初始化百度地图SDK
            SDKInitializer.initialize(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // obtainMapPermission is true when either location permission is missing, so the service
        // is created only when both are granted; otherwise locationService keeps its previous
        // value, null if never set.
        if (!MyUtils.obtainMapPermission(mContext)) {//已获得定位权限
            locationService = new LocationService(mContext, 300);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so MultiDex is installed before any class from a
        // secondary dex is loaded.
        MultiDex.install(this);
    }

    /**
     * 设置极光推送的别名
     */
    public static void setAlias() {
        String memberId = MyUtils.obtainMemberId(mContext);
        // obtainMemberId returns an empty string when none is stored, so no alias request is made
        // before a member id exists.
        if (memberId == null || TextUtils.isEmpty(memberId)) {
            return;
        }
        TagAliasBean tagAliasBean = new TagAliasBean();
        tagAliasBean.isAliasAction = true;
        // ACTION_SET is used here and ACTION_GET in getAlias. Both are passed to
        // TagAliasOperatorHelper with sequence 1.
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET;
        // For member id 42 the alias is jpush_42, and the same string is then saved under the
        // TalvoLio_PushAlias preference key.
        tagAliasBean.alias = "jpush_" + memberId;
        TagAliasOperatorHelper.getInstance().handleAction(mContext, 1, tagAliasBean);
        PreferencesManager.putString(mContext, "TalvoLio_PushAlias", "jpush_" + memberId);
    }

    /**
     * 极光获得别名
     */
    public static void getAlias() {
        // Unlike setAlias, no member id is checked before querying.
        TagAliasBean tagAliasBean = new TagAliasBean();
        tagAliasBean.isAliasAction = true;
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_GET;
        TagAliasOperatorHelper.getInstance().handleAction(mContext, 1, tagAliasBean);
    }

    /**
     * 分享二维码图标初始化时重置
     */
    public static void initShareQr() {
        String filePath = PhotoUtils.getSDPath() + "/TalvoLio/Image/share_qr.png";
        File file = new File(filePath);
        // The old file is removed first, so the copy saved below always comes from the bundled
        // share_qr image.
        if (file.exists()) {
            file.delete();
        }
        Bitmap qrBitmap = BitmapFactory.decodeResource(MyApp.getmContext().getResources(), R.mipmap.share_qr);
        PhotoUtils.savePic(qrBitmap, "share_qr.png", "Image/");
    }

    // 极光推送基础通知样式
    public static void setStyleBasic() {
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(mContext);
        builder.statusBarDrawable = R.mipmap.ic_launcher;
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为点击后自动消失
        builder.notificationDefaults = Notification.DEFAULT_SOUND;  //设置为铃声
        // This style is registered under builder id 1; setStyleCustom uses id 2, so the two styles
        // coexist.
        JPushInterface.setPushNotificationBuilder(1, builder);
        //设置最大通知数量
        JPushInterface.setLatestNotificationNumber(mContext, 5);
    }

    //自定义的通知样式，提供的layout中要有对应的 ID
    public static void setStyleCustom() {
        CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(
                mContext,
                R.layout.customer_notitfication_layout,
                R.id.icon,
                R.id.title,
                R.id.text);
        builder.layoutIconDrawable = R.mipmap.ic_launcher;
        builder.developerArg0 = "developerArg2";
        JPushInterface.setPushNotificationBuilder(2, builder);
    }

    public static void getBgBlackType() {
    }
}
