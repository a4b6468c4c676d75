package ke.core.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * 分享工具：通过微信、QQ、短信、邮件和微信朋友圈分享
 * The WeChat and QQ shares first check that the app is installed, since starting an intent bound
 * to a missing package throws; a missing app only shows a toast.
 */
public class ShareUtils {

    private static final String WEIXIN_PACKAGE = "com.tencent.mm";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String APP_MISSING = "您的手机不存在此应用，请先进行下载安装";

    /**
     * 微信分享文字
     */
    public static void shareTextByWeiXin(Activity activity, String text) {
        shareTextToPackage(activity, WEIXIN_PACKAGE, text);
    }

    /**
     * QQ分享文字
     */
    public static void shareTextByQQ(Activity activity, String text) {
        shareTextToPackage(activity, QQ_PACKAGE, text);
    }

    /**
     * 短信分享文字
     */
    public static void shareTextByMsg(Activity activity, String text) {
        Uri uri = Uri.parse("smsto:");
        Intent smsToIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsToIntent.putExtra("sms_body", text);
        activity.startActivity(smsToIntent);
    }

    /**
     * 邮件分享文字
     * @param subject 邮件主题
     */
    public static void shareTextByMail(Activity activity, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick a mail app instead of one being started directly.
        activity.startActivity(Intent.createChooser(intent, "请选择邮件发送软件"));
    }

    /**
     * 分享文字和图片至微信朋友圈
     * @param imageUri 图片的Uri；the image must already exist there
     */
    public static void shareTextAndImgByWM(Activity activity, String text, Uri imageUri) {
        if (isInstallApp(activity, WEIXIN_PACKAGE)) {
            Intent intent = new Intent();
            // Names one activity in WeChat explicitly, so no package filter or resolution step is
            // needed.
            ComponentName comp = new ComponentName(WEIXIN_PACKAGE, "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, APP_MISSING, Toast.LENGTH_LONG).show();
        }
    }

    private static void shareTextToPackage(Activity activity, String packageName, String text) {
        if (isInstallApp(activity, packageName)) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage(packageName);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(shareIntent);
        } else {
            Toast.makeText(activity, APP_MISSING, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares each installed package name, lower-cased, with appName, which must be lower case.
     */
    private static boolean isInstallApp(Context context, String appName) {
        PackageManager pManager = context.getPackageManager();
        List<PackageInfo> packages = pManager.getInstalledPackages(0);
        if (packages != null) {
            for (PackageInfo info : packages) {
                if (info.packageName.toLowerCase(Locale.ENGLISH).equals(appName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
