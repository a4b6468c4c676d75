package ke.pay;

/**
 * <p>Description: 统一支付工具帮助</p>
 */
public class KEPayUtil {
    /**
     * 微信支付验证日志标识
     */
    public static final String WXPAY_LOG = "WXPAY";

}
