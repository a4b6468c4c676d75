/*
 * Static helpers shared across the app. init stores a context and loads the chart color tables
 * from resources. The other methods cover delayed and countdown callbacks on the calling thread's
 * Looper, one reused toast, permission checks, phone-number matching, status bar height, decimal
 * rounding and list copying. The color arrays stay empty and getContext returns null until init
 * runs, so init must come before any code reads them. The countdown is built on the delay helper,
 * and each tick schedules the next one.
 */
package ke.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ke.core.R;

public class BaseUtils {
    /**
     * Context saved by init and returned by getContext; init also resolves every color from it.
     */
    private static Context mContext;
    private static int vCornerColor = -1;
    private static int vFrameColor = -1;
    private static int vLaserColor = -1;

    public static final int LINE_COLOR_COUNT = 18;

    /**
     * Filled by init with one color per system color resource, in resource order; it is an empty
     * array before init, so indexing it earlier throws.
     */
    public static int[] lineColors = new int[0];

    public static int[] peakValleyColors = new int[0];
    /**
     * Four labels read by index alongside peakValleyColors, which init fills with four colors in
     * the same order.
     */
    public static String[] peakValleyName = {"尖", "峰", "平", "谷"};

    public static Context getContext() {
        return mContext;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public static void init(Context context) {
        mContext = context;
        // Colors are resolved once here, so later resource or theme changes are not seen until
        // init runs again.
        lineColors = new int[]{ContextCompat.getColor(context, R.color.system1),
                ContextCompat.getColor(mContext, R.color.system2),
                ContextCompat.getColor(mContext, R.color.system3),
                ContextCompat.getColor(mContext, R.color.system4),
                ContextCompat.getColor(mContext, R.color.system5),
                ContextCompat.getColor(mContext, R.color.system6),
                ContextCompat.getColor(mContext, R.color.system7),
                ContextCompat.getColor(mContext, R.color.system8),
                ContextCompat.getColor(mContext, R.color.system9),
                ContextCompat.getColor(mContext, R.color.system10),
                ContextCompat.getColor(mContext, R.color.system11),
                ContextCompat.getColor(mContext, R.color.system12),
                ContextCompat.getColor(mContext, R.color.system13),
                ContextCompat.getColor(mContext, R.color.system14),
                ContextCompat.getColor(mContext, R.color.system15),
                ContextCompat.getColor(mContext, R.color.system16),
                ContextCompat.getColor(mContext, R.color.system17),
                ContextCompat.getColor(mContext, R.color.system18),
                ContextCompat.getColor(mContext, R.color.system19),
                ContextCompat.getColor(mContext, R.color.system20),
                ContextCompat.getColor(mContext, R.color.system21),
                ContextCompat.getColor(mContext, R.color.system22),
                ContextCompat.getColor(mContext, R.color.system23),
                ContextCompat.getColor(mContext, R.color.system24),
                ContextCompat.getColor(mContext, R.color.system25),
                ContextCompat.getColor(mContext, R.color.system26),
                ContextCompat.getColor(mContext, R.color.system27),
                ContextCompat.getColor(mContext, R.color.system28),
                ContextCompat.getColor(mContext, R.color.system29),
                ContextCompat.getColor(mContext, R.color.system30),
        };

        peakValleyColors = new int[]{ContextCompat.getColor(mContext, R.color.peak_valley_j),
                ContextCompat.getColor(mContext, R.color.peak_valley_f),
                ContextCompat.getColor(mContext, R.color.peak_valley_p),
                ContextCompat.getColor(mContext, R.color.peak_valley_g)
        };
    }

    /**
     * 延时回调
     *
     * @param delayTime
     * @param delayInterface
     */
    public static void delayCallBack(int delayTime, final DelayInterface delayInterface) {
        // A Handler built with no argument binds to the calling thread's Looper, so the callback
        // runs on that same thread and the call needs a thread that has a Looper, such as the main
        // thread.
        Handler handler = new Handler();
        // The delay is given in whole seconds and turned into milliseconds, so a delayTime of 2
        // posts the callback 2000 ms later.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        delayInterface.delayCallBack();
                    }
                },
                delayTime * 1000);
    }

    /**
     * Fractional-second variant: 1.5 becomes (int)(1500.0) = 1500 ms, and the cast truncates, so
     * 0.0004 seconds becomes 0 ms.
     */
    public static void delayCallBack(float delayTime, final DelayInterface delayInterface) {
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        delayInterface.delayCallBack();
                    }
                },
                (int) (delayTime * 1000));
    }

    /**
     * 倒计时
     *
     * @param initSecond
     * @param countDownInterface
     */
    public static void countDown(int initSecond, final CountDownInterface countDownInterface) {
        countDownFun(initSecond, countDownInterface);
    }

    /**
     * Each call waits one second and then either reports the next remaining count or finishes.
     * countDown(3) gives onTick(2) after 1 s, onTick(1) after 2 s and onFinish after 3 s, while a
     * start of 1 goes straight to onFinish after 1 s.
     */
    private static void countDownFun(final int initSecond, final CountDownInterface countDownInterface) {
        delayCallBack(1, new DelayInterface() {
            @Override
            public void delayCallBack() {
                int nextSecond = initSecond - 1;
                if (nextSecond == 0) {
                    countDownInterface.onFinish();
                } else {
                    countDownInterface.onTick(nextSecond);
                    // The recursive call happens inside the posted callback rather than on the
                    // current stack, so a long countdown does not deepen the call stack.
                    countDownFun(nextSecond, countDownInterface);
                }
            }
        });
    }

    /**
     * null，""，"null"的判空方法
     *
     * @param content
     * @return
     */
    public static boolean isEmpty(String content) {
        // Returns true for null, for the empty string and for the literal text "null", so a value
        // produced by string conversion of a null reference also counts as empty.
        return content == null || "".equals(content) || TextUtils.isEmpty(content) || content.equals("null");
    }

    public interface DelayInterface {
        public void delayCallBack();
    }

    public interface CountDownInterface {
        /**
         * Receives the remaining whole seconds from countDownFun, whatever the parameter name
         * suggests.
         */
        public void onTick(int millisUntilFinished);

        public void onFinish();
    }

    /**
     * One toast shared by both showToast overloads: once created, it keeps the context and
     * duration of the first call, and later calls only change its text.
     */
    private static Toast mToast = null;

    /**
     * 获取app版本号
     *
     * @param context
     * @return
     */
    public static int getAppVersionCode(Context context) {
        // Stays 0 when the package lookup fails, so callers get 0 rather than an exception.
        int currentVersionCode = 0;
        try {
            currentVersionCode = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersionCode;
    }

    /**
     * 显示信息
     *
     * @param context
     * @param content
     * @param time
     */
    public static void showToast(Context context, String content, int time) {
        // Later calls update the text of the same toast instead of creating another, and the time
        // argument only takes effect on the call that creates it.
        if (mToast == null) {
            mToast = Toast.makeText(context, content, time);
        } else {
            mToast.setText(content);
        }
        mToast.show();
    }

    /**
     * 显示信息
     *
     * @param context
     * @param content
     */
    public static void showToast(Context context, String content) {
        if (mToast == null) {
            mToast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(content);
        }
        mToast.show();
    }

    /**
     * 判断当前权限
     *
     * @param act
     * @param permission
     * @param requestCode 请求码
     * @param isApply     是否申请权限
     * @return true表示有权限，false表示无权限
     */
    public static boolean getPermission(Activity act, String permission, int requestCode, boolean isApply) {
        // Runtime permissions exist from Android M onward, so older versions return true without
        // any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {   //判断当前安卓版本
            if (ContextCompat.checkSelfPermission(act, permission)   //检查是否已有权限
                    != PackageManager.PERMISSION_GRANTED) {  //未获得权限
                // With isApply set, the request is sent but the method still returns false at
                // once; the user's answer arrives later in the activity's
                // onRequestPermissionsResult with this requestCode.
                if (isApply)
                    ActivityCompat.requestPermissions(act, new String[]{permission}, requestCode);//参数：1，当前activity，2，权限类型，3申请权限的标记
                return false;
            }
        }
        return true;
    }

    /**
     * 电话号码验证
     *
     * @param str
     * @return 验证通过返回true
     */
    public static boolean telephoneCheck(String str) {
        Pattern p1 = null;
        Matcher m = null;
        boolean b = false;

        // Three alternatives are accepted. The first is an 11-digit mobile number starting with
        // one of the listed prefixes, such as 13812345678. The second is a three-character area
        // code starting 01 or 02 followed by an 8-digit number, such as 010-12345678. The third is
        // a four-character area code starting 03 to 09 with 7 or 8 digits, such as 0571-1234567.
        // matches() requires the whole string to fit one of them.
        String tele_regex = "((^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0,6-8])|(14[5,7])|(19[8-9])|(166))\\d{8}$)" +
                "|(^0[1,2]\\d{1}-\\d{8}$)|(^0[3-9]\\d{2}-\\d{7,8}$))";   //验证手机号，区号等
        p1 = Pattern.compile(tele_regex);

        m = p1.matcher(str);
        b = m.matches();
        if (b == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取手机状态栏高度
     *
     * @param activity
     * @return
     */
    public static int getStatusBarHeight(Activity activity) {
        int height = 0;

        try {
            // Reads the platform's internal status-bar dimension id through reflection and
            // converts it to pixels with this activity's resources.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object obj = clazz.newInstance();
            Field field = clazz.getField("status_bar_height");
            int statusBarHeight = (Integer) field.get(obj);
            height = activity.getResources().getDimensionPixelSize(statusBarHeight);
        } catch (Exception e) {
            e.printStackTrace();
            // When any step of the reflection fails, the top edge of the window's visible display
            // frame is used instead.
            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            height = rect.top;
        }

        return height;
    }

    /**
     * 推荐保留小数点
     */
    public static DecimalFormat df0 = new DecimalFormat("#0");
    /**
     * The "#0" part keeps at least one integer digit, so df1 prints 0.5 as "0.5" and not ".5". The
     * zeros after the point fix the number of decimals, padding as needed, so df2 prints 2 as
     * "2.00".
     */
    public static DecimalFormat df1 = new DecimalFormat("#0.0");
    public static DecimalFormat df2 = new DecimalFormat("#0.00");
    public static DecimalFormat df3 = new DecimalFormat("#0.000");

    public static double getDF0Dot(double i) {
        return parseFormatted(df0, i);
    }

    public static double getDF1Dot(double i) {
        return parseFormatted(df1, i);
    }

    public static double getDF2Dot(double i) {
        return parseFormatted(df2, i);
    }

    public static double getDF3Dot(double i) {
        return parseFormatted(df3, i);
    }

    /**
     * Formats and then parses the text back, so getDF2Dot(3.14159) gives 3.14 and getDF1Dot(0.25)
     * gives 0.2, since DecimalFormat rounds half-even by default. A ParseException is rethrown as
     * an unchecked NumberFormatException carrying its message.
     */
    protected static double parseFormatted(DecimalFormat df, double i) {
        try {
            return df.parse(df.format(i)).doubleValue();
        } catch (ParseException e) {
            throw new NumberFormatException(e.getMessage());
        }
    }

    /**
     * String variants return the formatted text and keep trailing zeros that the double versions
     * drop: getDF2DotString(1.5) is "1.50", while getDF2Dot(1.5) is 1.5.
     */
    public static String getDF0DotString(double i) {
        return df0.format(i);
    }

    public static String getDF1DotString(double i) {
        return df1.format(i);
    }

    public static String getDF2DotString(double i) {
        return df2.format(i);
    }

    public static String getDF3DotString(double i) {
        return df3.format(i);
    }

    /**
     * 将列表转换成双向列表
     *
     * @return
     */
    public static LinkedList<?> transListToLinkedList(List<?> tmpList) {
        // Copies the elements into a new list in index order; an empty input gives an empty list,
        // and a null input fails on the size call.
        LinkedList<Object> tmpLinkedList = new LinkedList<>();

        if (tmpList.size() > 0) {
            for (int i = 0; i < tmpList.size(); i++) {
                tmpLinkedList.add(tmpList.get(i));
            }
        }

        return tmpLinkedList;
    }
}
