/*
 * Rewrites field values using a JSON config whose keys are field names and whose values are
 * per-field tables from raw value to mapped value. mapResponseValues walks the top-level keys of a
 * response, skips code and msg, and passes each non-null value to mapValue. mapValue looks the
 * value up by its trimmed string form, falls back to the table's default entry, and otherwise
 * returns the value unchanged.
 */
package com.briderel.payment.sdk.pos.mapper;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 值映射器 - 根据配置的映射表转换字段值
 *
 */
public class ValueMapper {
    private static final Logger logger = Logger.getLogger(ValueMapper.class.getName());

    /**
     * 根据映射表转换字段值
     * @param fieldName 字段名（如 "NOTIFY_STATE", "SETTLE_STATE"）
     * @param originalValue 原始值
     * @param valueMapping 值映射配置对象（包含所有字段的映射）
     * @return 映射后的值，如果找不到映射则返回原值
     */
    public static Object mapValue(String fieldName, Object originalValue, JSONObject valueMapping) {
        // A null value or null config returns the input unchanged, with no logging.
        if (originalValue == null || valueMapping == null) {
            return originalValue;
        }

        Object fieldMappingObj = valueMapping.opt(fieldName);
        if (fieldMappingObj == null || !(fieldMappingObj instanceof JSONObject)) {
            logger.log(Level.INFO, "值映射配置不存在: fieldName=" + fieldName +
                ", valueMapping keys=" + (valueMapping != null ? valueMapping.keySet().toString() : "null"));
            return originalValue;
        }

        JSONObject fieldMapping = (JSONObject) fieldMappingObj;
        // Lookup keys are strings, so both an Integer 1 and the string " 1 " match the table entry
        // "1".
        String originalValueStr = originalValue.toString().trim();

        // 查找映射
        if (fieldMapping.has(originalValueStr)) {
            Object mappedValue = fieldMapping.opt(originalValueStr);
            logger.log(Level.INFO, "值映射: " + fieldName + "[" + originalValueStr + "] =》 " + mappedValue);
            return mappedValue;
        }

        // 查找默认值
        if (fieldMapping.has("default")) {
            // A default entry catches every value missing from the table; a table without one
            // leaves unknown values as they were.
            Object defaultValue = fieldMapping.opt("default");
            logger.log(Level.FINE, "值映射使用默认值: " + fieldName + "[" + originalValueStr + "] =》 " + defaultValue + " (default)");
            return defaultValue;
        }

        // 找不到映射和默认值，保持原值
        logger.log(Level.FINE, "值映射未找到: " + fieldName + "[" + originalValueStr + "] 保持原值");
        return originalValue;
    }

    /**
     * 映射响应对象中的所有字段值
     * @param response 响应对象
     * @param valueMapping 值映射配置对象
     */
    public static void mapResponseValues(JSONObject response, JSONObject valueMapping) {
        if (response == null || valueMapping == null) {
            return;
        }

        // 遍历响应对象的所有字段
        for (String fieldName : response.keySet()) {
            // 跳过 code 和 msg
            if ("code".equals(fieldName) || "msg".equals(fieldName)) {
                continue;
            }

            Object originalValue = response.opt(fieldName);
            if (originalValue == null) {
                continue;
            }

            Object mappedValue = mapValue(fieldName, originalValue, valueMapping);
            // Writes back only when the result differs, and only to keys already present, so the
            // response gains no new keys.
            if (!originalValue.equals(mappedValue)) {
                response.put(fieldName, mappedValue);
            }
        }
    }
}
