/*
 * Holds request-signing settings parsed from a JSON object: the signature field name, the
 * algorithm name, private and public key text, and whether the signature goes in the params or a
 * header. Missing keys fall back to defaults, and a null object gives all defaults. Setters let
 * callers override any value after parsing.
 */
package com.briderel.payment.sdk.pos.config;

import org.json.JSONObject;

/**
 * 签名配置
 */
public class SignConfig {
    private String signLabel;              // 签名标识字段名
    private String signType;               // 签名算法类型
    private String privateKeyContent;      // 私钥内容（直接存储密钥字符串）
    private String publicKeyContent;       // 公钥内容（直接存储密钥字符串）
    private String signatureLocation;      // 签名位置："params" 或 "header"（默认"params"）
    
    public SignConfig(JSONObject signConfigJson) {
        if (signConfigJson == null) {
            // Replacing null with an empty object makes every optString below fall back to its
            // default.
            signConfigJson = new JSONObject();
        }
        this.signLabel = signConfigJson.optString("signLabel", "signature");
        this.signType = signConfigJson.optString("signType", "RSA2");
        // Keys default to "" rather than null, so only the setters can make them null.
        this.privateKeyContent = signConfigJson.optString("privateKeyContent", "");
        this.publicKeyContent = signConfigJson.optString("publicKeyContent", "");
        this.signatureLocation = signConfigJson.optString("signatureLocation", "params");
    }
    
    public String getSignLabel() { return signLabel; }
    public String getSignType() { return signType; }
    
    /**
     * 设置签名标识字段名
     */
    public void setSignLabel(String signLabel) {
        this.signLabel = signLabel;
    }
    
    /**
     * 设置签名算法类型
     */
    public void setSignType(String signType) {
        this.signType = signType;
    }
    
    /**
     * 获取私钥内容（直接返回密钥字符串）
     */
    public String getPrivateKeyContent() {
        return privateKeyContent;
    }
    
    /**
     * 获取公钥内容（直接返回密钥字符串）
     */
    public String getPublicKeyContent() {
        return publicKeyContent;
    }
    
    /**
     * 设置私钥内容
     */
    public void setPrivateKeyContent(String privateKeyContent) {
        this.privateKeyContent = privateKeyContent;
    }
    
    /**
     * 设置公钥内容
     */
    public void setPublicKeyContent(String publicKeyContent) {
        this.publicKeyContent = publicKeyContent;
    }
    
    /**
     * 获取有效的私钥内容
     */
    public String getEffectivePrivateKey() {
        // Guards against a null stored by the setter, returning "" instead.
        return privateKeyContent != null ? privateKeyContent : "";
    }
    
    /**
     * 获取有效的公钥内容
     */
    public String getEffectivePublicKey() {
        return publicKeyContent != null ? publicKeyContent : "";
    }
    
    /**
     * 获取签名位置（"params" 或 "header"）
     * 默认值为 "params"
     */
    public String getSignatureLocation() {
        // The "params" default applies only when a setter stored null; any other string, for
        // example "HEADER", is returned unchanged.
        return signatureLocation != null ? signatureLocation : "params";
    }
    
    /**
     * 设置签名位置
     */
    public void setSignatureLocation(String signatureLocation) {
        this.signatureLocation = signatureLocation;
    }
    
    /**
     * 判断签名是否在请求头中
     */
    public boolean isSignatureInHeader() {
        // The comparison ignores case, so "Header" counts; any other value, including null, means
        // the params.
        return "header".equalsIgnoreCase(signatureLocation);
    }
}
