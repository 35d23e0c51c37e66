package com.briderel.payment.sdk.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * JSONObject 转为可修改的 Map（只转第一层，JSON null 转为 null，嵌套对象保持原样）
     *
     * @param json JSON对象
     * @return Map
     */
    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (String key : json.keySet()) {
            Object value = json.opt(key);
            map.put(key, JSONObject.NULL.equals(value) ? null : value);
        }
        return map;
    }
}
