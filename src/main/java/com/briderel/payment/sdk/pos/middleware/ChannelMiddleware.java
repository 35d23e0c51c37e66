package com.briderel.payment.sdk.pos.middleware;

import com.briderel.payment.sdk.pos.config.ChannelConfig;

import org.json.JSONObject;

/**
 * 渠道中间件接口
 * 用于处理不同渠道的特殊需求，在请求前和响应后进行额外处理
 *
 */
public interface ChannelMiddleware {

    /**
     * 获取中间件对应的渠道名称
     * @return 渠道名称，如 "Allinpay"
     */
    String getChannelName();

    /**
     * 请求前处理
     * 在构建渠道请求参数后，发送请求之前调用
     *
     * @param unifiedApi 统一 API 端点
     * @param channelRequestParams 渠道请求参数（已构建，可直接修改）
     * @param originalRequestParams 原始统一入参
     * @param config 渠道配置
     * @return 修改后的渠道请求参数（可以是原对象或新对象）
     */
    JSONObject beforeRequest(String unifiedApi, JSONObject channelRequestParams,
                            JSONObject originalRequestParams, ChannelConfig config);

    /**
     * 响应后处理
     *
     * @param unifiedApi 统一 API 端点
     * @param unifiedResponse 统一响应（已转换，此阶段可直接修改）
     * @param originalChannelResponse 原始渠道响应（未修改）
     * @param config 渠道配置
     * @return 修改后的统一响应（可以是原对象或新对象）
     */
    JSONObject afterResponse(String unifiedApi, JSONObject unifiedResponse,
                            JSONObject originalChannelResponse, ChannelConfig config);

    /**
     * 判断是否启用此中间件
     * @param config 渠道配置
     * @return true 表示启用，false 表示禁用
     */
    default boolean isEnabled(ChannelConfig config) {
        // By default a middleware reports itself enabled for every channel config. An
        // implementation tied to one channel, as AllinpayMiddleware is, must override this to
        // check the config.
        return true;
    }
}
