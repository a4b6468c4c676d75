/*
 * Starts a WeChat or Alipay payment and returns the outcome through one callback held in the
 * static keCallBack. For WeChat, reqWXPay saves the app id in KECache, checks the client, then
 * registers and sends the request; the result later arrives in KEWXPayEntryActivity, which reads
 * keCallBack. For Alipay, reqAliPay runs payTask on a background thread, which maps the returned
 * status to a KEResult and calls keCallBack there. getInstance must first be called with an
 * Activity, because every request and toast uses the stored mContext.
 */
package ke.pay;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * <p>Description: 统一支付工具</p>
 */
public class KEPay {
    private static IWXAPI wxAPI;    //微信接口
    /**
     * Shared with KEWXPayEntryActivity; each new request overwrites it, so only the latest
     * request's callback receives a result.
     */
    public static KECallBack keCallBack;    //接收回调接口
    private static KEPay mInstance;
    /**
     * Replaced by each non-null Activity passed to getInstance; a null argument keeps the previous
     * one.
     */
    private static Activity mContext;
    private static Toast mToast;

    private KEPay() {}
    public synchronized static KEPay getInstance(Activity context) {
        if (null == mInstance) {
            mInstance = new KEPay();
            // The callback is cleared only when the singleton is first created, not on later
            // getInstance calls.
            keCallBack = null;
        }
        if (context != null) {
            mContext = context;
        }
        return mInstance;
    }

    /**
     * 请求微信支付
     * @param req 请求支付参数
     * @param callBack 支付结果回调，不能为空
     */
    public void reqWXPay(PayReq req, KECallBack callBack){
        // Validation failures only show a toast and return, and the callback is not called for
        // them.
        if (req == null || TextUtils.isEmpty(req.appId)){
            showToast(mContext, "请求参数和微信id不能为空哦！");
            return;
        }

        if (callBack == null){
            showToast(mContext, "回调不能为空哦！");
            return;
        }else {
            keCallBack = callBack;
        }

        // The app id is cached before the request is sent, because the result activity rebuilds
        // its API object from this value.
        KECache.getInstance().wxAppId = req.appId;
        // Created without an app id; the id is registered below, once the client check passes.
        wxAPI = WXAPIFactory.createWXAPI(mContext, null);

        if (isWXAppInstalledAndSupported()) {
            try {
                // 将该appId注册到微信
                wxAPI.registerApp(req.appId);
                wxAPI.sendReq(req);
                Log.i(KEPayUtil.WXPAY_LOG, "step 2：调起微信支付");
            } catch (Exception e) {
                Log.i(KEPayUtil.WXPAY_LOG, "step 2 Error: " + "无法注册微信 " + req.appId + ". Exception: " + e.getMessage());
                Toast.makeText(mContext,"Error: " + "无法注册微信 " + req.appId + ". Exception: " + e.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.i(KEPayUtil.WXPAY_LOG, "step 2 Error :" + "您尚未安装微信或者安装的微信版本不支持！");
            Toast.makeText(mContext, "您尚未安装微信或者安装的微信版本不支持！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 支付宝支付
     * @param orderInfo 订单信息
     * @param rsa2 是否RSA2
     * @param callBack 支付结果回调，不能为空
     */
    public void reqAliPay(String orderInfo, Boolean rsa2, KECallBack callBack){
        if (TextUtils.isEmpty(orderInfo) || rsa2 == null){
            showToast(mContext, "订单信息和是否RSA2不能为空！");
            return;
        }

        if (callBack == null){
            showToast(mContext, "回调不能为空哦！");
            return;
        }else {
            keCallBack = callBack;
        }

        payTask alipay = new payTask();
        alipay.doTask(orderInfo, rsa2);
    }

    /**
     *
     * <p>Description: 支付任务线程</p>
     */
    private class payTask extends AsyncTask<Object, Void, String> {
        /**
         * Below API level 11 plain execute is used; from 11 on, the task goes explicitly onto the
         * shared thread pool so it runs in parallel rather than in the serial default queue.
         */
        public void doTask(String orderInfo, Boolean rsa2) {
            if (GetAndroidSDKVersion() < 11)
                this.execute(orderInfo, rsa2);
            else
                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, orderInfo, rsa2);
        }

        @Override
        protected String doInBackground(Object... params) {
            // Parameters arrive in the order doTask passed them: the order string, then the RSA2
            // flag.
            String orderInfo = params[0].toString();
            Boolean rsa2 = (Boolean) params [1];

            // 构造PayTask 对象
            PayTask alipay = new PayTask(mContext);
            // 调用支付接口，获取支付结果
            Map<String, String> result = alipay.payV2(orderInfo, rsa2);
            KEAliPayResult aliPayResult = new KEAliPayResult(result);
            String resultStatus = aliPayResult.getResultStatus();
            String resultInfo = aliPayResult.getResult();
            String memo = aliPayResult.getMemo();
            KEResult keResult = new KEResult();
            Log.d("KEPay", "resultStatus:" + resultStatus + ",resultInfo:" + resultInfo + ",memo:" + memo);

            // Memo and result text are copied first, and the branches below replace them with
            // default messages only when Alipay left them empty.
            keResult.setErrorDetail(memo);
            keResult.setResultDetail(resultInfo);

            // "9000" maps to SUCCESS, "8000" to UNKNOWN and "6001" to CANCEL; anything else is
            // FAIL, with "4000" getting an order-failed default and every other code a
            // network-error default.
            if (TextUtils.equals(resultStatus, "9000")) {
                keResult.setResult("SUCCESS");

            } else {
                // 判断resultStatus 为非“9000”则代表可能支付失败
                // “8000”代表支付结果还在等待确认
                if (TextUtils.equals(resultStatus, "8000")) {
                    keResult.setResult("UNKNOWN");
                    if (TextUtils.isEmpty(memo)) {
                        keResult.setErrorDetail("订单正在处理中，无法获取成功确认信息");
                    }
                    if (TextUtils.isEmpty(resultInfo)) {
                        keResult.setResultDetail("订单正在处理中，无法获取成功确认信息");
                    }
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    keResult.setResult("CANCEL");
                } else {
                    keResult.setResult("FAIL");
                    if (TextUtils.equals(resultStatus, "4000")) {
                        if (TextUtils.isEmpty(memo)) {
                            keResult.setErrorDetail("订单支付失败");
                        }
                        if (TextUtils.isEmpty(resultInfo)) {
                            keResult.setResultDetail("订单支付失败");
                        }
                    } else {
                        if (TextUtils.isEmpty(memo)) {
                            keResult.setErrorDetail("网络连接出错");
                        }
                        if (TextUtils.isEmpty(resultInfo)) {
                            keResult.setResultDetail("网络连接出错");
                        }
                    }
                }
            }
            // The callback runs on this background thread, not the UI thread, so callers that
            // touch views must switch threads themselves.
            if (keCallBack != null){
                keCallBack.done(keResult);
            }else {
                showToast(mContext, "回调不能为空哦！");
            }
            return null;
        }
    }

    /**
     * 检测是否已安装微信，且是否支持微信支付服务
     * @return
     */
    public static boolean isWXAppInstalledAndSupported() {

        // Returns false until reqWXPay has created wxAPI. The last check compares the client's
        // reported API level with a fixed minimum.
        return wxAPI != null
                && wxAPI.isWXAppInstalled()
                && wxAPI.isWXAppSupportAPI()
                && wxAPI.getWXAppSupportAPI() >= 0x22000001;
    }

    /**
     * 显示信息
     *
     * @param context
     * @param content
     * @param time
     */
    public static void showToast(Context context, String content, int time) {
        // One reused toast: time only applies when it is first made, and later calls change just
        // the text.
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
        showToast(context, content, Toast.LENGTH_SHORT);
    }

    /**
     * 获取Android SDK版本
     *
     * @return
     */
    public static int GetAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
