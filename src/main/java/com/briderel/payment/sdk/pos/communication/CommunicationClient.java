package com.briderel.payment.sdk.pos.communication;

import com.briderel.payment.sdk.pos.config.ChannelConfig;

import org.json.JSONObject;

/**
 * 通信客户端接口
 * 用于向POS设备发送请求
 */
public interface CommunicationClient {
    
    /**
     * 发送请求到POS设备
     * 
     * @param url 请求地址
     * @param requestParams 请求参数（JSON对象）
     * @param channelConfig 渠道配置
     * @param httpMethod HTTP方法（为空时使用POST）
     * @return 响应数据（JSON对象）
     * @throws Exception 如果请求失败
     */
    JSONObject sendRequest(String url, 
                          JSONObject requestParams, 
                          ChannelConfig channelConfig,
                          String httpMethod) throws Exception;
}
