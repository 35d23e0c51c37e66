package com.briderel.payment.sdk.pos.exception;

import org.json.JSONObject;

/**
 * SDK错误码类
 * <p>
 * 用于返回详细的错误信息给客户，包括网络连接问题等
 * </p>
 */
public class SDKError {
    
    /**
     * 连接超时错误码
     * <p>
     * 当无法连接到POS设备时返回，告知客户网络连接超时
     * </p>
     */
    public static final String CODE_NETWORK_TIMEOUT = "99";
    
    /**
     * 连接被拒绝错误码
     * <p>
     * 当POS设备拒绝连接时返回，告知客户POS设备服务未启动
     * </p>
     */
    public static final String CODE_NETWORK_ERROR = "98";
    
    /**
     * 请求参数错误码
     */
    public static final String CODE_INVALID_REQUEST = "97";
    
    /**
     * SDK执行错误码
     */
    public static final String CODE_SDK_ERROR = "96";
    
    /**
     * 配置错误码
     */
    public static final String CODE_CONFIG_ERROR = "95";
    
    /**
     * 创建错误响应JSON
     * 
     * @param code 错误码
     * @param msg 错误消息
     * @return 错误响应JSON字符串
     */
    public static String createErrorResponse(String code, String msg) {
        // Every error response carries the same three keys, with "data" always an empty object
        // instead of being left out, so callers can read data without a null check. A null code or
        // msg drops that key, since org.json's put removes a key whose value is null.
        JSONObject response = new JSONObject();
        response.put("code", code);
        response.put("msg", msg);
        response.put("data", new JSONObject());
        return response.toString();
    }
    
    /**
     * 创建连接超时错误响应
     * 
     * @param deviceIp POS设备IP
     * @return 错误响应JSON字符串
     */
    public static String createNetworkTimeoutError(String deviceIp) {
        // A null deviceIp appears in the message as the text "null".
        return createErrorResponse(CODE_NETWORK_TIMEOUT, 
            "连接超时：无法连接到POS设备 " + deviceIp + "，请检查网络连接和POS设备状态");
    }
    
    /**
     * 创建连接被拒绝错误响应
     * 
     * @param deviceIp POS设备IP
     * @return 错误响应JSON字符串
     */
    public static String createNetworkError(String deviceIp) {
        return createErrorResponse(CODE_NETWORK_ERROR,
            "连接被拒绝：无法连接到POS设备 " + deviceIp + "，请确认POS设备服务已启动");
    }
    
    /**
     * 创建请求参数错误响应
     * 
     * @param detail 错误详情
     * @return 错误响应JSON字符串
     */
    public static String createInvalidRequestError(String detail) {
        // The code stays "97" whatever detail says; detail is appended unchanged.
        return createErrorResponse(CODE_INVALID_REQUEST,
            "请求参数错误: " + detail);
    }
    
    /**
     * 创建SDK执行错误响应
     * 
     * @param detail 错误详情
     * @return 错误响应JSON字符串
     */
    public static String createSDKError(String detail) {
        return createErrorResponse(CODE_SDK_ERROR,
            "SDK执行失败: " + detail);
    }
    
    /**
     * 创建配置错误响应
     * 
     * @param detail 错误详情
     * @return 错误响应JSON字符串
     */
    public static String createConfigError(String detail) {
        return createErrorResponse(CODE_CONFIG_ERROR,
            "配置错误: " + detail);
    }
}
