package com.briderel.payment.sdk.common;

/**
 * 自定义异常类
 * 
 */
public class CustomException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    private Integer code;  // 业务错误码（可选，用于区分不同类型的错误）
    private String message;
    
    /**
     * 构造函数
     * 
     * @param message 错误消息
     * @deprecated 请使用带errorCode的构造函数，避免错误码为null
     */
    @Deprecated
    public CustomException(String message) {
        super();
        this.message = message;
    }
    
    /**
     * 构造函数
     * 
     * @param message 错误消息
     * @param cause 原始异常
     */
    public CustomException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
    }
    
    /**
     * 构造函数
     * 
     * @param message 错误消息
     * @param code 业务错误码（用于区分不同类型的错误）
     */
    public CustomException(String message, Integer code) {
        super();
        this.message = message;
        this.code = code;
    }
    
    /**
     * 构造函数（带错误码和原始异常）
     * 
     * @param message 错误消息
     * @param code 业务错误码
     * @param cause 原始异常
     */
    public CustomException(String message, Integer code, Throwable cause) {
        super(message, cause);
        this.message = message;
        this.code = code;
    }
    
    /**
     * Returns the stored field rather than Throwable's own message, because the constructors that
     * call super() pass no message upward.
     */
    @Override
    public String getMessage() {
        return message;
    }
    
    /**
     * Null for the constructors that take no code, so callers must null-check before unboxing.
     */
    public Integer getCode() {
        return code;
    }
}
