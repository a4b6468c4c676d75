/*
 * Holds helpers and constants shared across the app: request codes, gun state and pay type codes,
 * date and decimal formatters, unit and coordinate conversions, permission checks and
 * preference-backed flags. Each preference helper pairs an update method, which writes a key
 * through PreferencesManager, with an obtain method that reads it back with a fixed default, so a
 * key never written reads as that default. The obtain...Permission checks return true when a
 * permission is missing, not when it is held. getLocalVersionName and updatePushState use
 * MyApp.getmContext(), so they depend on MyApp.onCreate having run.
 */
package com.talvolio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ke.core.manager.PreferencesManager;
import ke.core.utils.BaseUtils;

public class MyUtils extends BaseUtils {

    // 数据库名称
    public static final String KEY_DATABASENAME = "myDataBase.db3";
    // 数据库版本
    public static final int KEY_DATABASEVERSION = 1;
    // sql语句的路径
    public static final String KEY_SQLPATH = "sql/talvolio.sql";
    // 应用升级
    public static final int UPDATE_APP = 1003;
    // App当前定位
    public static final int APP_LOCATION = 1000;
    // 扫码登录的获取设备号权限
    public static final int LOGIN_DEVICE_ID = 102;
    // 扫码并付款获取扫码权限和设备号的权限
    public static final int SCAN_CODE_PERMISSION = 103;
    // 城市的跳转
    public static final int CURRENT_CITY = 1001;
    // 申请百度定位的权限的请求码
    public static final int BAIDU_PERMISSION = 101;
    // 申请账号信息
    public static final int OBS_USERINFO = 9000;
    // 百度定位中断
    public static final double BAIDU_LOCATION_ERROR = Double.MIN_VALUE;
    // 当前定位-纬度
    public static final String KEY_CURRENTLANTITUDE = "Lantitude";
    // 当前定位-经度
    public static final String KEY_CURRENTLONTITUDE = "Lontitude";
    // 当前定位-半径
    public static final String KEY_CURRENTRADIUS = "Radius";
    // 默认的一个字段
    public static final String NULL = "null";
    // 支付方式
    public static final byte PAY_TYPE_REMAIN = 1;
    public static final byte PAY_TYPE_ALIPAY = 2;
    public static final byte PAY_TYPE_WXPAY = 3;
    /**
     * 充电枪枪口状态: 0：未知， 1: 空闲，2：充电连接，3：充电中 4：告警, 51: 故障, 52：维护, 53:离线, 55:预约中, 60：已预约
     */
    public static final byte GUN_STATE_INIT = 0;
    public static final byte GUN_STATE_IDLE = 1;
    public static final byte GUN_STATE_CONNECTED = 2;
    public static final byte GUN_STATE_CHARGING = 3;
    public static final byte GUN_STATE_ALARM = 4;
    public static final byte GUN_STATE_BROKEN = 51; // 51: 故障
    public static final byte GUN_STATE_MAINTENANCE = 52; // 52：维护
    public static final byte GUN_STATE_OFFLINE = 53; // 53:离线
    public static final byte GUN_STATE_TRANSITION = 55; // 55:预约中状态
    public static final byte GUN_STATE_ORDERED = 60; // 60：已预约

    public static final byte LOGIN_SUCCESS = 0; // 登录成功
    public static final byte LOGIN_FAILED = 1; // 登录失败
    /**
     * 充电枪类型：机动车:1; 非机动车:2
     */
    public static final byte GUN_TYPE_CAR = 1;
    public static final byte GUN_TYPE_BIKE = 2;
    // PI * 3000 / 180
    public static double x_pi = 52.35987755982988;
    /**
     * 软件下载地址
     */
    public static final String APPDOWNLOADURL = "http://a.app.qq.com/o/simple.jsp?pkgname=com.talvolio";
    /**
     * 时间格式化
     */
    public static final SimpleDateFormat ymdHmsFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * ymdHmFormatter drops the seconds of ymdHmsFormatter, and ymdFormatter keeps only the date
     * part.
     */
    public static final SimpleDateFormat ymdHmFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat ymdFormatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * 格式化小数点后数据
     */
    public static DecimalFormat df0 = new DecimalFormat("#0");
    /**
     * DecimalFormat rounds half-even by default, so df1 formats 0.25 as 0.2 and df2 formats 0.125
     * as 0.12; the leading #0 keeps one integer digit, so 0.5 prints as 0.5 rather than .5.
     */
    public static DecimalFormat df1 = new DecimalFormat("#0.0");
    public static DecimalFormat df2 = new DecimalFormat("#0.00");
    public static DecimalFormat df3 = new DecimalFormat("#0.000");

    /**
     * 获取系统状态栏高度
     *
     * @param activity
     * @return
     */
    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0; // 状态栏高度
        // The status bar height resource id is read by reflection from the platform's internal
        // dimension class and then converted to pixels for this activity.
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = (Integer) field.get(obj);
            statusBarHeight = activity.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
            // If any reflective step throws, the top of the decor view's visible frame is used
            // instead, so the result then depends on the window's current layout.
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
        }
        return statusBarHeight;
    }

    /**
     * 判断某个App是否安装
     *
     * @param context     上下文
     * @param packageName 需要判断App的全名
     * @return
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package; that is caught
            // and logged, which leaves packageInfo null and the result false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 百度坐标系 (BD-09) 与 火星坐标系 (GCJ-02)的转换
     * 即 百 度 转 谷 歌、高 德
     *
     * @param bd_lat
     * @param bd_lon
     * @returns {*[]}
     */
    public static double[] baiduToGcj02(double bd_lat, double bd_lon) {
        // The 0.0065 and 0.006 offsets are removed first, then radius and angle are corrected by
        // small sine and cosine terms of x_pi before converting back;
        // MapInstallUtils.baiduMapToTen runs the same steps, and the result is latitude first.
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        double gg_lng = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new double[]{gg_lat, gg_lng};
    }


    /**
     * dip转换成px
     *
     * @param dip     dip大小
     * @param context 上下文
     * @return
     */
    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10.2 dip at
        // density 3.0 is 30.6 + 0.5 = 31.1, giving 31.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * sp转换成px
     *
     * @param sp      sp大小
     * @param context 上下文
     * @return
     */
    public static int sp2px(Context context, float sp) {
        // Same formula and scale factor as dip2px, so 14 at density 2.0 gives 28.5, truncated to
        // 28.
        return (int) (sp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * px转化成dip
     *
     * @param px      px大小
     * @param context 上下文
     * @return
     */
    public static int px2dip(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // 45 px at density 2.0 gives 22.5 + 0.5 = 23.0, so 23.
        int dip = (int) (px / scale + 0.5f);//四舍五入
        return dip;
    }

    /**
     * 获取手机的唯一标识IMEI, 需要申请权限
     * {@code Manifest.permission.READ_PHONE_STATE}
     *
     * @param activity
     * @return
     */
    public static String getIMEI(Activity activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A null device id gives an empty string rather than null.
        if (tm.getDeviceId() != null) {
            return tm.getDeviceId();
        }
        return "";
    }

    /**
     * 需要申请以下权限
     *
     * @param activity
     * @param requestCode
     * @param isAharfRequest
     * @return
     */
    public static boolean bdPermission(Activity activity, int requestCode, boolean isAharfRequest) {
        // The && chain stops at the first getPermission that returns false, so later permissions
        // in the list are not reached in that call; each gets the same requestCode and
        // isAharfRequest.
        return getPermission(activity, Manifest.permission.READ_PHONE_STATE, requestCode, isAharfRequest) &&
                getPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, requestCode, isAharfRequest) &&
                getPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode, isAharfRequest) &&
                getPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, requestCode, isAharfRequest) &&
                getPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, requestCode, isAharfRequest);
    }

    /**
     * 验证电话号码
     *
     * @param inputStr
     * @return
     */
    public static boolean telphoneCheck(String inputStr) {
        // matches() must cover the whole input. It accepts 11-digit mobile numbers with one of the
        // listed prefixes, such as 13812345678, and landlines with a hyphen: 0, then 1 or 2 and
        // one digit, then 8 digits, as in 010-12345678; or 0 and three digits, then 7 or 8 digits,
        // as in 0571-1234567.
        Pattern compile = Pattern.compile("((^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[^9,\\D])|(14[4-9])|(19[1,8-9])|(166)|(167))\\d{8}$)|(^0[1,2]\\d{1}-\\d{8}$)|(^0[3-9]\\d{2}-\\d{7,8}$))");
        Matcher matcher = compile.matcher(inputStr);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * List转LinkedList
     *
     * @param list
     * @return
     */
    public static LinkedList<?> transListToLinkedList(List<?> list) {
        // Always returns a new list holding the same element references in the same order; an
        // empty input gives an empty list, and a null input throws NullPointerException at size().
        LinkedList<Object> linkedList = new LinkedList();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                linkedList.add(list.get(i));
            }
            return linkedList;
        } else {
            return linkedList;
        }
    }

    /**
     * 获得本地版本名
     * 示例： 1.0.1
     *
     * @return
     */
    public static String getLocalVersionName() {
        // Stays 0 when the lookup throws, which includes a null context before MyApp.onCreate has
        // run, since the catch takes any Exception.
        String versionName = "0";
        try {
            PackageInfo packageInfo = MyApp.getmContext().getPackageManager().getPackageInfo(MyApp.getmContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static double getDF0Dot(double number) {
        // The getDF*Dot methods round through text, parsed back with the same locale's format.
        return parseFormatted(df0, number);
    }

    /**
     * Each getDF*Dot uses the df field with the same digit count, so changing a pattern changes
     * both the double and the String helpers.
     */
    public static double getDF1Dot(double number) {
        return parseFormatted(df1, number);
    }

    public static double getDF2Dot(double number) {
        return parseFormatted(df2, number);
    }

    public static double getDF3Dot(double number) {
        return parseFormatted(df3, number);
    }

    /**
     * With df1, 2 prints as 2.0 and 2.25 as 2.2 under half-even rounding.
     */
    public static String getDF1DotString(double number) {
        return df1.format(number);
    }

    public static String getDF2DotString(double number) {
        return df2.format(number);
    }

    public static String getDF3DotString(double number) {
        return df3.format(number);
    }


    /**
     * 记录第一次使用
     *
     * @param context
     * @param isFirst
     */
    public static void updateFirstUse(Context context, Boolean isFirst) {
        PreferencesManager.putBoolean(context, "firstUse", isFirst);
    }

    /**
     * 获得第一次使用
     *
     * @param context
     * @return
     */
    public static boolean obtainFirstUse(Context context) {
        // Defaults to true, so MyApp.onCreate skips map and push setup until updateFirstUse stores
        // false.
        return PreferencesManager.getBoolean(context, "firstUse", true);
    }

    /**
     * 记录登录状态
     *
     * @param context
     * @param isLogin
     */
    public static void updateLoginState(Context context, Boolean isLogin) {
        PreferencesManager.putBoolean(context, "loginState", isLogin);
    }

    /**
     * 获得登录状态
     *
     * @param context
     * @return
     */
    public static boolean obtainLoginState(Context context) {
        // Defaults to false, so nobody counts as logged in until updateLoginState stores true.
        return PreferencesManager.getBoolean(context, "loginState", false);
    }

    /**
     * 记录注册手机号
     *
     * @param context
     * @param mobile
     */
    public static void updateMobile(Context context, String mobile) {
        PreferencesManager.putString(context, "mobileNumber", mobile);
    }

    /**
     * 获得注册手机号
     *
     * @param context
     * @return
     */
    public static String obtainMobile(Context context) {
        return PreferencesManager.getString(context, "mobileNumber", "");
    }

    /**
     * 记录memberId
     *
     * @param context
     * @param memberId
     */
    public static void updateMemberId(Context context, String memberId) {
        PreferencesManager.putString(context, "memberId", memberId);
    }

    /**
     * 获得memberId
     *
     * @param context
     * @return
     */
    public static String obtainMemberId(Context context) {
        // Empty when no member has been stored; MyApp.setAlias returns early in that case.
        return PreferencesManager.getString(context, "memberId", "");
    }

    /**
     * 记录tokenId
     *
     * @param context
     * @param tokenId
     */
    public static void updateTokenId(Context context, String tokenId) {
        PreferencesManager.putString(context, "tokenId", tokenId);
    }

    /**
     * 获得tokenId
     *
     * @param context
     * @return
     */
    public static String obtainTokenId(Context context) {
        return PreferencesManager.getString(context, "tokenId", "");
    }

    /**
     * 记录Team信息
     *
     * @param context
     * @param hasTeam
     */
    public static void updateTeamState(Context context, Boolean hasTeam) {
        PreferencesManager.putBoolean(context, "teamState", hasTeam);
    }

    /**
     * 获得Team信息
     *
     * @param context
     * @return
     */
    public static boolean obtainTeamState(Context context) {
        return PreferencesManager.getBoolean(context, "teamState", false);
    }

    /**
     * 记录Team经理信息
     *
     * @param context
     * @param hasTeamManager
     */
    public static void updateTeamManagerState(Context context, Boolean hasTeamManager) {
        PreferencesManager.putBoolean(context, "teamManagerState", hasTeamManager);
    }

    /**
     * 获得Team经理信息
     *
     * @param context
     * @return
     */
    public static boolean obtainTeamManagerState(Context context) {
        return PreferencesManager.getBoolean(context, "teamManagerState", false);
    }

    /**
     * 记录Team信息 是否拥有
     *
     * @param context
     * @param hasTeam
     */
    public static void updateHasTeamState(Context context, Boolean hasTeam, String key) {
        // The caller chooses the preference key, and reads through obtainHasTeamState default to
        // false.
        PreferencesManager.putBoolean(context, key, hasTeam);
    }

    /**
     * 获得Team信息 是否拥有
     *
     * @param context
     * @return
     */
    public static boolean obtainHasTeamState(Context context, String key) {
        return PreferencesManager.getBoolean(context, key, false);
    }

    /**
     * 记录是否自动登陆
     *
     * @param context
     * @param autoLogin
     */
    public static void updateAutoLogin(Context context, Boolean autoLogin) {
        PreferencesManager.putBoolean(context, "autoLogin", autoLogin);
    }

    /**
     * 获得是否自动登陆
     *
     * @param context
     * @return
     */
    public static boolean obtainAutoLogin(Context context) {
        // Defaults to true, unlike the login state, which defaults to false.
        return PreferencesManager.getBoolean(context, "autoLogin", true);
    }

    /**
     * 记录是否自动更新
     *
     * @param context
     * @param autoUpdate
     */
    public static void updateAutoUpdateState(Context context, Boolean autoUpdate, String key) {
        PreferencesManager.putBoolean(context, key, autoUpdate);
    }

    /**
     * 获得是否自动更新
     *
     * @param context
     * @return
     */
    public static boolean obtainAutoUpdateState(Context context, String key) {
        // Keyed by the caller and true by default, so an unwritten key means updates are on.
        return PreferencesManager.getBoolean(context, key, true);
    }


    /**
     * 记录是否推送
     *
     * @param context
     * @param push
     */
    public static void updatePushState(Context context, Boolean push, String key) {
        // The flag is stored first, then the push service is switched through the application
        // context rather than the passed one. When true, it is resumed only if currently stopped;
        // when false, it is stopped every time.
        PreferencesManager.putBoolean(context, key, push);
        if (push) {
            // 极光推送开启
            if (JPushInterface.isPushStopped(MyApp.getmContext())) {
                JPushInterface.resumePush(MyApp.getmContext());
            }
        } else {
            // 极光推送停止
            JPushInterface.stopPush(MyApp.getmContext());
        }
    }

    /**
     * 获得是否推送
     *
     * @param context
     * @return
     */
    public static boolean obtainPushState(Context context, String key) {
        // Reads only the stored flag, true by default, not JPush's own stopped state.
        return PreferencesManager.getBoolean(context, key, true);
    }

    /**
     * 记录是否显示充电主页爱心弹窗
     *
     * @param context
     * @param autoShowPopup
     */

    public static void updateShowPopup(Context context, Boolean autoShowPopup) {
        PreferencesManager.putBoolean(context, "showPopupState", autoShowPopup);
    }

    /**
     * 获得是否显示充电主页爱心弹窗
     *
     * @param context
     * @return
     */
    public static boolean obtainShowPopup(Context context) {
        return PreferencesManager.getBoolean(context, "showPopupState", true);
    }

    /**
     * 记录版本号
     *
     * @param context
     * @param versionNum
     */

    public static void updateVersionNum(Context context, int versionNum) {
        PreferencesManager.putInt(context, "versionNum", versionNum);
    }

    /**
     * 获得版本号
     *
     * @param context
     * @return
     */
    public static int obtainVersionNum(Context context) {
        // Zero when no version number has been stored.
        return PreferencesManager.getInt(context, "versionNum", 0);
    }

    /**
     * 记录扫码下发的桩编号
     *
     * @param context
     * @param pileCode
     */
    public static void updatePileCode(Context context, String pileCode) {
        PreferencesManager.putString(context, "pileCode", pileCode);
    }

    /**
     * 获得扫码下发的桩编号
     *
     * @param context
     * @return
     */
    public static String obtainPileCode(Context context) {
        return PreferencesManager.getString(context, "pileCode", "");
    }

    /**
     * 数字转A到Z
     *
     * @param num
     * @return
     */
    public static String numToAZ(int num) {
        // 1 to 26 map to A to Z by offset from 'A': 3 gives C and 26 gives Z, while 0, negatives
        // and 27 or more give an empty string.
        if (num > 0 && num < 27) {
            return (char) ((num - 1) + 'A') + "";
        } else {
            return "";
        }
    }

    /**
     * 获得获取系统字体缩放比例
     */
    public static float getFontSize() {
        Configuration config = new Configuration();
        try {
            // The configuration is fetched by reflection from the system activity manager; if any
            // step throws, the fontScale of the freshly built Configuration is returned instead.
            Class clazz = Class.forName("android.app.ActivityManagerNative");
            Object objIActMag;
            Method mthGetDefault = clazz.getMethod("getDefault");
            objIActMag = mthGetDefault.invoke(clazz);
            Method mthUpdateConfiguration = objIActMag.getClass()
                    .getMethod("getConfiguration");
            config = (Configuration) mthUpdateConfiguration.invoke(objIActMag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config.fontScale;
    }

    /**
     * 获得定位权限
     *
     * @param mContext
     * @return
     */
    public static boolean obtainMapPermission(Context mContext) {
        // True when either location permission is not granted, so callers negate it to mean both
        // are held, as MyApp.initMapSdk does.
        return ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获得获取设备信息权限
     *
     * @param mContext
     * @return
     */
    public static boolean obtainPhonePermission(Context mContext) {
        // True when READ_PHONE_STATE is not granted.
        return ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获得访问相机权限
     *
     * @param mContext
     * @return 是  否
     */
    public static boolean obtainCameraPermission(Context mContext) {
        return ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获得访问SD卡的读写权限
     *
     * @param mContext
     * @return 是  否
     */
    public static boolean obtainReadAndWritePermission(Context mContext) {
        // True when either storage permission is missing.
        return (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * 获的  保存了权限再次请求状态
     *
     * @param mContext
     * @param permission
     */
    public static boolean getShowPermission(Context mContext, String permission) {
        // The permission name itself is the preference key, and it reads false until
        // setShowPermission writes it.
        return PreferencesManager.getBoolean(mContext, permission, false);
    }

    /**
     * 记录  保存了权限再次请求状态
     *
     * @param mContext
     * @param permission
     */
    public static void setShowPermission(Context mContext, String permission, boolean isShow) {
        PreferencesManager.putBoolean(mContext, permission, isShow);
    }

    /**
     * 灰度效果：0 恢复正常颜色，1 变灰
     *
     * @return
     */
    public static Paint getMatrix(int type) {
        Paint mPaint = new Paint();
        ColorMatrix saturation = new ColorMatrix();// 创建普通矩阵 颜色
        // Any type other than 0 or 1 leaves the new matrix as identity, so it draws like type 0 at
        // full saturation.
        switch (type) {
            case 0:
                saturation.setSaturation(1);// 恢复颜色 1 正常
                break;
            case 1:
                saturation.setSaturation(0);// 灰色 变灰 0 变灰
                break;
            default:
                break;
        }
        // 颜色过滤矩阵
        mPaint.setColorFilter(new ColorMatrixColorFilter(saturation));// 饱和度
        return mPaint;
    }

    public static void startBtnEnabled(View btnView) {
        // The view is disabled at once and enabled again only from onFinish of the countdown
        // started with 2000; onTick does nothing, and taps in between reach a disabled view.
        btnView.setEnabled(false);
        countDown(2000, new CountDownInterface() {
            @Override
            public void onTick(int second) {
            }

            @Override
            public void onFinish() {
                btnView.setEnabled(true);
            }
        });
    }
}
