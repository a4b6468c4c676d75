package ke.pay;

/**
 * <p>Description: 支付结果</p>
 * result is one of "SUCCESS", "FAIL", "CANCEL" or "UNKNOWN"; the two details carry the payment
 * channel's texts.
 */
public class KEResult {
    /**
     * 支付结果：SUCCESS，FAIL，CANCEL，UNKNOWN
     */
    private String result;
    /**
     * 错误详情
     */
    private String errorDetail;
    /**
     * 结果详情
     */
    private String resultDetail;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public String getResultDetail() {
        return resultDetail;
    }

    public void setResultDetail(String resultDetail) {
        this.resultDetail = resultDetail;
    }
}
