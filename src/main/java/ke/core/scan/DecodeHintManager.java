/*
 * Builds a ZXing hint map from a scan request, using each DecodeHintType name as an extras key or
 * query parameter name. The Intent path accepts typed extras as well as text, while the URI path
 * only sees text. Both paths send text through convert, and both return null instead of an empty
 * map.
 */
package ke.core.scan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.Map;

/**
 * 由扫码请求得出解码提示：附加项或 URL 参数名即 DecodeHintType 的名字（如 TRY_HARDER）
 */
public final class DecodeHintManager {

    private DecodeHintManager() {
    }

    public static Map<DecodeHintType, Object> parseDecodeHints(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        for (DecodeHintType type : DecodeHintType.values()) {
            // Keys must match the enum name exactly, for example "TRY_HARDER".
            if (!extras.containsKey(type.name())) {
                continue;
            }
            Object value = extras.get(type.name());
            if (value instanceof String) {
                value = convert(type, (String) value);
            } else if (type.getValueType() == Void.class) {
                value = Boolean.TRUE.equals(value) ? Boolean.TRUE : null;
            } else if (value != null && !type.getValueType().isInstance(value)) {
                value = null;
            }
            if (value != null) {
                hints.put(type, value);
            }
        }
        return hints.isEmpty() ? null : hints;
    }

    public static Map<DecodeHintType, Object> parseDecodeHints(Uri inputUri) {
        if (inputUri.getQuery() == null) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        for (DecodeHintType type : DecodeHintType.values()) {
            String text = inputUri.getQueryParameter(type.name());
            Object value = text == null ? null : convert(type, text);
            if (value != null) {
                hints.put(type, value);
            }
        }
        return hints.isEmpty() ? null : hints;
    }

    /**
     * 文本转成该提示要的类型；开关类提示以出现为开、"false" 为关；转不了的返回 null
     */
    private static Object convert(DecodeHintType type, String text) {
        Class<?> valueType = type.getValueType();
        if (valueType == Void.class || valueType == Boolean.class) {
            // Any text other than "false", in any letter case, turns the switch on. For example,
            // "true" or "1" enables it, while "FALSE" leaves the hint out.
            return "false".equalsIgnoreCase(text.trim()) ? null : Boolean.TRUE;
        }
        if (valueType == String.class) {
            return text;
        }
        if (valueType == int[].class) {
            // "1, 2,3" parses to {1, 2, 3}. Any part that is not a number rejects the whole hint.
            String[] parts = text.split(",");
            int[] numbers = new int[parts.length];
            try {
                for (int i = 0; i < parts.length; i++) {
                    numbers[i] = Integer.parseInt(parts[i].trim());
                }
            } catch (NumberFormatException e) {
                return null;
            }
            return numbers;
        }
        // Other value types are not converted, so hints of those types are skipped.
        return null;
    }
}
