/*
 * Receives the intent WeChat sends back after a payment and turns it into a KEResult for
 * KEPay.keCallBack. onCreate and onNewIntent pass the intent to an API object built from the app
 * id KEPay cached in KECache, and that object then calls onResp. A missing app id or a setup
 * exception reports FAIL through the callback and closes the activity, and every response also
 * closes it.
 */
package ke.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * <p>Description: 微信支付返回活动</p>
 */
public class KEWXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "KEWXPayEntryActivity";

	private IWXAPI wxAPI;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(KEPayUtil.WXPAY_LOG, "into weixin return activity");

		try {
			String strWeixinPayAppId = KECache.getInstance().wxAppId;
			if (strWeixinPayAppId != null && strWeixinPayAppId.length() > 0) {
				wxAPI = WXAPIFactory.createWXAPI(this, KECache.getInstance().wxAppId);
				// handleIntent dispatches the intent to onReq or onResp on this activity.
				wxAPI.handleIntent(getIntent(), this);
			} else {
				Log.i(KEPayUtil.WXPAY_LOG, "Entry 初始化 Error: " + strWeixinPayAppId + " 不合法");
				if (KEPay.keCallBack != null) {
					KEResult keResult = new KEResult();
					keResult.setResult("FAIL");
					keResult.setResultDetail("wxAppId 不合法");
					keResult.setErrorDetail("wxAppId 不合法");
					KEPay.keCallBack.done(keResult);
				}
				finish();
			}
		} catch (Exception e) {
			Log.i(KEPayUtil.WXPAY_LOG, "Entry 初始化 Error：" + (e.getMessage() == null ? "未知错误，初始化回调入口失败" : e.getMessage()));
			if (KEPay.keCallBack != null) {
				KEResult keResult = new KEResult();
				keResult.setResult("FAIL");
				keResult.setResultDetail("微信回调入口初始化失败");
				keResult.setErrorDetail("微信回调入口初始化失败");
				KEPay.keCallBack.done(keResult);
			}
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try{
			// setIntent keeps getIntent in step with the newest intent when an existing instance
			// is reused; if onCreate never built wxAPI, the new intent is ignored.
			setIntent(intent);
			if (wxAPI != null) {
				wxAPI.handleIntent(intent, this);
			}
		}catch (Exception e) {
			if (KEPay.keCallBack != null) {
				KEResult keResult = new KEResult();
				keResult.setResult("FAIL");
				keResult.setErrorDetail("微信回调入口初始化失败");
				keResult.setErrorDetail("微信回调入口初始化失败");
				KEPay.keCallBack.done(keResult);
			}
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i(KEPayUtil.WXPAY_LOG, "step 3：接收微信回调；onPayFinish, errCode = " + resp.errCode);
		// 5 为微信支付回调类型
		if (resp.getType() == 5) {
			KEResult keResult = new KEResult();
			// errCode 0 maps to SUCCESS and user cancel to CANCEL; the other named codes map to
			// FAIL with a matching message.
			switch (resp.errCode){
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					keResult.setResult("FAIL");
					keResult.setResultDetail("发送被拒绝：" + resp.errStr);
					keResult.setErrorDetail("发送被拒绝：" + resp.errStr);
					break;

				case BaseResp.ErrCode.ERR_SENT_FAILED:
					keResult.setResult("FAIL");
					keResult.setResultDetail("发送失败：" + resp.errStr);
					keResult.setErrorDetail("发送失败：" + resp.errStr);
					break;

				case BaseResp.ErrCode.ERR_UNSUPPORT:
					keResult.setResult("FAIL");
					keResult.setResultDetail("不支持错误：" + resp.errStr);
					keResult.setErrorDetail("不支持错误：" + resp.errStr);
					break;

				case BaseResp.ErrCode.ERR_USER_CANCEL:
					keResult.setResult("CANCEL");
					keResult.setResultDetail("用户取消支付");
					keResult.setErrorDetail("用户取消支付");
					break;

				case 0:
					keResult.setResult("SUCCESS");
					keResult.setResultDetail("支付成功");
					keResult.setErrorDetail("支付成功");
					break;

				case BaseResp.ErrCode.ERR_COMM:
					keResult.setResult("FAIL");
					keResult.setResultDetail("错误，可能原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。");
					keResult.setErrorDetail("错误，可能原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。");
					break;
				default:
					// Unlisted codes set only the two detail texts and leave the result status
					// unset.
					keResult.setResultDetail("支付失败：" + resp.errStr);
					keResult.setErrorDetail("支付失败：" + resp.errStr);
					break;
			}

			if (KEPay.keCallBack != null){
				KEPay.keCallBack.done(keResult);
			}
		}

		// Called for every response type, so the activity closes as soon as WeChat's response has
		// been handled.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// wxAPI stays null when no app id was cached, so there is nothing to detach in that case.
		if (wxAPI != null){
			wxAPI.detach();
		}
	}
}
