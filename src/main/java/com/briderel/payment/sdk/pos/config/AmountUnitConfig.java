/*
 * Holds the amountUnit section of a channel's global config: the multiplier that turns yuan into
 * cents, plus optional output-format and auto-apply sub-configs. Each sub-config is built only
 * when its JSON object is present.
 */
package com.briderel.payment.sdk.pos.config;

import org.json.JSONObject;

/**
 * 金额单位配置（全局配置中的 amountUnit）：元转分的乘数、输出格式和自动应用范围。
 */
public class AmountUnitConfig {

    private final int multiplier;
    private final OutputFormatConfig outputFormat;
    private final AutoApplyConfig autoApply;

    public AmountUnitConfig(JSONObject amountUnitJson) {
        // The multiplier defaults to 100 when absent, so an amount of 12.50 corresponds to 1250.
        this.multiplier = amountUnitJson.optInt("multiplier", 100);
        JSONObject outputFormatJson = amountUnitJson.optJSONObject("outputFormat");
        // Stays null when outputFormat is absent, and autoApply below behaves the same way, so
        // callers must check both for null.
        this.outputFormat = outputFormatJson != null ? new OutputFormatConfig(outputFormatJson) : null;
        JSONObject autoApplyJson = amountUnitJson.optJSONObject("autoApply");
        this.autoApply = autoApplyJson != null ? new AutoApplyConfig(autoApplyJson) : null;
    }

    public int getMultiplier() { return multiplier; }
    public OutputFormatConfig getOutputFormat() { return outputFormat; }
    public AutoApplyConfig getAutoApply() { return autoApply; }
}
