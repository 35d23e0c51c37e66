/*
 * Collects the names under autoApply.fields into a set and answers whether a given field mapping
 * should use the global yuan-to-cents conversion.
 */
package com.briderel.payment.sdk.pos.config;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全局金额转换的自动应用范围（amountUnit.autoApply）：fields 中列出的字段名，
 * 作为普通字段映射的源字段或目标字段时，自动应用元转分。
 */
public class AutoApplyConfig {

    private final Set<String> fields = new HashSet<>();

    public AutoApplyConfig(JSONObject autoApplyJson) {
        JSONArray fieldsJson = autoApplyJson.optJSONArray("fields");
        if (fieldsJson != null) {
            for (int i = 0; i < fieldsJson.length(); i++) {
                // optString turns a JSON null element into an empty string and other non-string
                // values into their string form.
                fields.add(fieldsJson.optString(i));
            }
        }
    }

    /**
     * 判断某个字段映射是否应用全局金额转换
     */
    public boolean shouldApply(String sourceField, String targetField) {
        // A match on either side is enough. For example, mapping orderAmount to AMT applies the
        // conversion when either name is listed.
        return fields.contains(sourceField) || fields.contains(targetField);
    }
}
