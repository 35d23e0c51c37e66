/*
 * Builds the global settings from a JSON object and treats a null object as empty. Timeouts are
 * always created, while amountUnit and signConfig stay null unless their keys hold objects, so
 * callers of those getters must handle null.
 */
package com.briderel.payment.sdk.pos.config;

import org.json.JSONObject;

/**
 * 全局配置对象。
 */
public class GlobalConfig {

    /**
     * 超时配置
     */
    private TimeoutConfig timeouts;

    /**
     * 金额单位配置
     */
    private AmountUnitConfig amountUnit;

    /**
     * 签名配置
     */
    private SignConfig signConfig;

    /**
     * 构造函数
     *
     * @param configJson 全局配置 JSON
     */
    public GlobalConfig(JSONObject configJson) {
        if (configJson == null) {
            configJson = new JSONObject();
        }

        // 超时配置（未配置时使用 TimeoutConfig 的默认值）
        JSONObject timeoutsJson = configJson.optJSONObject("timeouts");
        if (timeoutsJson != null) {
            this.timeouts = new TimeoutConfig(timeoutsJson);
        } else {
            this.timeouts = new TimeoutConfig(null);
        }

        // 金额单位配置（可选）
        JSONObject amountUnitJson = configJson.optJSONObject("amountUnit");
        if (amountUnitJson != null) {
            this.amountUnit = new AmountUnitConfig(amountUnitJson);
        }

        // 签名配置（可选）
        JSONObject signConfigJson = configJson.optJSONObject("signConfig");
        if (signConfigJson != null) {
            this.signConfig = new SignConfig(signConfigJson);
        }
    }

    // ========== Getter 方法 ==========

    public TimeoutConfig getTimeouts() {
        return timeouts;
    }

    public AmountUnitConfig getAmountUnit() {
        return amountUnit;
    }

    public SignConfig getSignConfig() {
        return signConfig;
    }
}
