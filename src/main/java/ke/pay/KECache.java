/*
 * Singleton holding the WeChat app id that KEPay stores and the WeChat result activity reads.
 */
package ke.pay;

public class KECache {
    private static KECache instance = null;

    public static synchronized KECache getInstance() {
        if (null == instance) {
            instance = new KECache();
            instance.wxAppId = null;
        }

        return instance;
    }

    public String wxAppId;
}
