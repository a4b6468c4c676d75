package ke.pay;

import java.util.Map;

/**
 * <p>Description: 支付宝支付结果</p>
 * Reads the map PayTask.payV2 returns: the keys resultStatus, result and memo. A missing key, or
 * a null map, leaves that value null.
 */
public class KEAliPayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public KEAliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
