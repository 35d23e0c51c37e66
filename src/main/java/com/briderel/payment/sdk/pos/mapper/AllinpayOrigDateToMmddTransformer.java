/*
 * Shortens a date value to its last four characters once its trimmed text reaches a length
 * threshold; otherwise the trimmed text is returned, or the original value when it is blank.
 */
package com.briderel.payment.sdk.pos.mapper;

import org.json.JSONObject;

public class AllinpayOrigDateToMmddTransformer implements Transformer {

    private static final int DEFAULT_MIN_LEN = 8;

    @Override
    public Object transform(Object value, JSONObject config) {
        if (value == null) return null;

        String s = String.valueOf(value).trim();
        if (s.isEmpty()) return value;

        int minLen = DEFAULT_MIN_LEN;
        if (config != null) {
            // 可选：通过配置调整触发阈值
            minLen = config.optInt("minLengthForTail", DEFAULT_MIN_LEN);
        }

        // 长度达到阈值时只取最后4位(MMDD)
        if (s.length() >= minLen) {
            // With the default threshold of 8, "12345678" gives "5678", while "1234567" stays
            // whole.
            return s.substring(s.length() - 4);
        }

        // 其他：保持原样
        return s;
    }
}
