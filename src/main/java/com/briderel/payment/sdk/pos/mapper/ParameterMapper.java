/*
 * Turns a channel response into the unified shape, with data always present and top-level fields
 * wherever the mapping points. The mapping runs from channel field paths to unified paths. For
 * each rule it reads the value with PathResolver, copies nested objects and arrays, and applies
 * the optional transform through TransformRegistry. It then applies the channel's value mapping,
 * keyed by the last segment of the target path, and writes the result with PathResolver.setValue.
 */
package com.briderel.payment.sdk.pos.mapper;

import com.briderel.payment.sdk.pos.config.ChannelConfig;
import com.briderel.payment.sdk.pos.config.TransformConfig;
import com.briderel.payment.sdk.pos.util.PathResolver;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 响应参数映射器
 * 负责将渠道响应参数映射为统一响应格式 {code, msg, data:{...}}
 *
 * 映射配置格式（渠道字段路径 -> 统一字段路径）：
 * <pre>
 * "REJCODE": "code",
 * "AMOUNT": {"to": "data.orderAmount", "transform": {"type": "centsToAmount"}}
 * </pre>
 */
public class ParameterMapper {

    private static final Logger logger = Logger.getLogger(ParameterMapper.class.getName());

    /**
     * 映射响应参数（不修改渠道响应对象）
     *
     * @param channelResponse 渠道原始响应
     * @param responseMapping 响应映射配置
     * @param channelConfig 渠道配置（用于值映射，可为null）
     * @return 统一格式响应
     */
    public static JSONObject mapResponseParams(JSONObject channelResponse, JSONObject responseMapping, ChannelConfig channelConfig) {
        JSONObject result = new JSONObject();
        // data exists even when the inputs are null or no rule produces a value.
        result.put("data", new JSONObject());
        if (channelResponse == null || responseMapping == null) {
            return result;
        }
        JSONObject valueMapping = channelConfig != null ? channelConfig.getValueMapping() : null;

        for (String channelField : responseMapping.keySet()) {
            // A rule is either a target path string or an object holding to and an optional
            // transform. Any other type is used through its String.valueOf form.
            Object rule = responseMapping.opt(channelField);
            String targetField;
            TransformConfig transform = null;
            if (rule instanceof JSONObject) {
                targetField = ((JSONObject) rule).optString("to", "");
                JSONObject transformJson = ((JSONObject) rule).optJSONObject("transform");
                if (transformJson != null) {
                    transform = new TransformConfig(transformJson);
                }
            } else {
                targetField = String.valueOf(rule);
            }
            // Rules whose to is empty or missing are skipped.
            if (targetField.isEmpty()) {
                continue;
            }

            Object value = PathResolver.getValue(channelResponse, channelField);
            // Absent and JSON-null channel values produce no target field at all, rather than a
            // null entry.
            if (value == null || JSONObject.NULL.equals(value)) {
                continue;
            }
            // 复制嵌套对象，避免后续写入改动渠道原始响应
            if (value instanceof JSONObject) {
                value = new JSONObject(value.toString());
            } else if (value instanceof JSONArray) {
                value = new JSONArray(value.toString());
            }

            value = TransformRegistry.transform(value, transform);
            // 值映射按统一字段名（路径最后一段）查找
            String fieldName = targetField.substring(targetField.lastIndexOf('.') + 1);
            value = ValueMapper.mapValue(fieldName, value, valueMapping);

            PathResolver.setValue(result, targetField, value);
            logger.log(Level.FINE, "响应字段映射: " + channelField + " -> " + targetField + " = " + value);
        }
        return result;
    }
}
