package com.briderel.payment.sdk.pos.mapper;

import org.json.JSONObject;

/**
 * 值转换器接口
 *
 */
public interface Transformer {
    /**
     * 执行转换
     * @param value 原始值
     * @param config 转换配置
     * @return 转换后的值
     */
    Object transform(Object value, JSONObject config);
}
