package ke.pay;

/**
 * <p>Description: 支付回调接口</p>回调返回支付结果
 */
public interface KECallBack {
    /**
     * 支付完成
     * @param result 返回支付结果
     */
    void done(KEResult result);
}
