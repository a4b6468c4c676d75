/*
 * Stand-in for Alipay's PayTask (not the SDK): a billing service that answers unpaid.
 * payV2 checks the signed order string (app_id, biz_content with out_trade_no and total_amount,
 * sign); an incomplete order gets resultStatus "4000", a complete one testResultStatus, which is
 * "6001" (the user cancelled) unless a test sets it. Only a "9000" answer carries a result
 * describing the paid trade, built from the order.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PayTask {

    /**
     * FOR TESTS ONLY - no app code sets it. The resultStatus a complete order is answered with;
     * the default "6001" means the user cancelled, so nothing is paid. "9000" is paid.
     */
    public static volatile String testResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> order = parse(orderInfo);
        JSONObject biz = null;
        try {
            if (order.get("biz_content") != null) {
                biz = new JSONObject(order.get("biz_content"));
            }
        } catch (JSONException e) {
            biz = null;
        }
        boolean complete = !TextUtils.isEmpty(order.get("app_id")) && !TextUtils.isEmpty(order.get("sign"))
                && biz != null && !TextUtils.isEmpty(biz.optString("out_trade_no"))
                && !TextUtils.isEmpty(biz.optString("total_amount"));
        String status = complete ? testResultStatus : "4000";
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", status);
        answer.put("memo", memo(status));
        answer.put("result", "9000".equals(status) ? paidResult(order, biz) : "");
        return answer;
    }

    private static String memo(String status) {
        switch (status) {
            case "9000":
                return "";
            case "8000":
                return "正在处理中";
            case "6001":
                return "用户中途取消";
            case "6002":
                return "网络连接出错";
            case "4000":
                return "订单支付失败";
            default:
                return "";
        }
    }

    private static String paidResult(Map<String, String> order, JSONObject biz) {
        try {
            JSONObject response = new JSONObject();
            response.put("code", "10000");
            response.put("msg", "Success");
            response.put("app_id", order.get("app_id"));
            response.put("out_trade_no", biz.optString("out_trade_no"));
            response.put("total_amount", biz.optString("total_amount"));
            response.put("trade_no", System.currentTimeMillis() + String.format("%06d", new Random().nextInt(1000000)));
            JSONObject result = new JSONObject();
            result.put("alipay_trade_app_pay_response", response);
            result.put("sign_type", order.get("sign_type") == null ? "RSA2" : order.get("sign_type"));
            return result.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /** key=value pairs joined by '&', values URL-encoded. */
    private static Map<String, String> parse(String orderInfo) {
        Map<String, String> order = new HashMap<>();
        if (orderInfo == null) {
            return order;
        }
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                order.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                order.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return order;
    }
}
