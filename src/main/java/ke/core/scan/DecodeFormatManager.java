/*
 * Turns a scan request, given as an Intent's extras or a URI's query, into the set of barcode
 * formats to look for. Both entry points reduce their input to a list of format names plus a mode
 * name. They share parse, where explicit names take precedence over the mode.
 */
package ke.core.scan;

import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 由扫码请求（Intent 附加项或 URL 参数 SCAN_FORMATS、SCAN_MODE）得出要识别的码制
 */
public final class DecodeFormatManager {

    private static final String SCAN_FORMATS = "SCAN_FORMATS";
    private static final String SCAN_MODE = "SCAN_MODE";

    /**
     * 商品条码
     */
    public static final Set<BarcodeFormat> PRODUCT_FORMATS = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));

    /**
     * Maps each mode name to its fixed format set. Every set stored here is unmodifiable, so a
     * caller must copy a returned set before changing it.
     */
    private static final Map<String, Set<BarcodeFormat>> MODES = new HashMap<>();

    static {
        // ONE_D_MODE is the product formats plus five further one-dimensional codes.
        Set<BarcodeFormat> oneD = EnumSet.copyOf(PRODUCT_FORMATS);
        oneD.addAll(EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                BarcodeFormat.ITF, BarcodeFormat.CODABAR));
        MODES.put("PRODUCT_MODE", PRODUCT_FORMATS);
        MODES.put("ONE_D_MODE", Collections.unmodifiableSet(oneD));
        MODES.put("QR_CODE_MODE", Collections.unmodifiableSet(EnumSet.of(BarcodeFormat.QR_CODE)));
        MODES.put("DATA_MATRIX_MODE", Collections.unmodifiableSet(EnumSet.of(BarcodeFormat.DATA_MATRIX)));
    }

    private DecodeFormatManager() {
    }

    public static Set<BarcodeFormat> parseDecodeFormats(Intent intent) {
        String formats = intent.getStringExtra(SCAN_FORMATS);
        // A comma-separated list such as "QR_CODE, EAN_13" becomes two names, which parse trims.
        List<String> names = formats == null ? null : Arrays.asList(formats.split(","));
        return parse(names, intent.getStringExtra(SCAN_MODE));
    }

    public static Set<BarcodeFormat> parseDecodeFormats(Uri inputUri) {
        List<String> names = inputUri.getQueryParameters(SCAN_FORMATS);
        // A single query value may carry a comma list, while repeated parameters already arrive as
        // separate entries.
        if (names != null && names.size() == 1 && names.get(0) != null) {
            names = Arrays.asList(names.get(0).split(","));
        }
        return parse(names, inputUri.getQueryParameter(SCAN_MODE));
    }

    /**
     * 列出的码制优先，其次是模式；都没有时返回 null，表示不限码制
     */
    private static Set<BarcodeFormat> parse(List<String> names, String mode) {
        if (names != null && !names.isEmpty()) {
            Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
            for (String name : names) {
                try {
                    // valueOf needs the exact enum constant name, so "qr_code" is dropped while
                    // "QR_CODE" is accepted.
                    formats.add(BarcodeFormat.valueOf(name.trim()));
                } catch (IllegalArgumentException e) {
                    // 忽略不认识的码制名
                }
            }
            // If every name was unknown, this falls through to the mode instead of returning an
            // empty set.
            if (!formats.isEmpty()) {
                return formats;
            }
        }
        // An unknown mode name also yields null from the map, meaning no format restriction.
        return mode == null ? null : MODES.get(mode);
    }
}
