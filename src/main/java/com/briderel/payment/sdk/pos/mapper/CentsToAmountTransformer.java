package com.briderel.payment.sdk.pos.mapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 分转金额转换器
 * <p>
 * 将分（或其他最小单位）转换为元
 * 支持可配置的除数和小数位数
 * </p>
 * 
 * <p><b>设计要点：</b></p>
 * <ul>
 *   <li>支持可配置的除数（默认100，分转元）</li>
 *   <li>使用BigDecimal精确计算，避免浮点数精度问题</li>
 *   <li>支持设置小数位数（默认2位），按HALF_UP舍入</li>
 *   <li>支持带前导零的分值字符串</li>
 * </ul>
 * 
 * <p><b>配置项：</b></p>
 * <pre>
 * transform:
 *   type: "centsToAmount"
 *   divisor: 100          # 除数（100表示分转元）
 *   decimalPlaces: 2      # 小数位数
 * </pre>
 * 
 * @see com.briderel.payment.sdk.pos.mapper.AmountToCentsTransformer 金额转分转换器
 */
public class CentsToAmountTransformer implements Transformer {
    
    /**
     * 日志记录器
     * <p>
     * 使用标准Java日志，包括：
     * <ul>
     *   <li>转换失败：SEVERE级别，记录原始值和配置信息</li>
     * </ul>
     * </p>
     */
    private static final Logger logger = Logger.getLogger(CentsToAmountTransformer.class.getName());
    
    @Override
    public Object transform(Object value, JSONObject config) {
        if (value == null) {
            return null;
        }
        
        try {
            // 1. 解析分值（支持String和Number，兼容纯数字格式）
            long cents = parseCents(value);
            
            // 获取除数（默认100，分转元）
            int divisor = config.optInt("divisor", 100);
            
            // 获取小数位数（默认2位）
            int decimalPlaces = config.optInt("decimalPlaces", 2);
            
            // 2. 转换为元（BigDecimal精确计算）
            // 公式：分 / 除数 = 元
            // 例如：1234分 / 100 = 12.34元
            // 例如：1234分 / 1 = 1234元
            BigDecimal amount = BigDecimal.valueOf(cents)
                    .divide(BigDecimal.valueOf(divisor), decimalPlaces, RoundingMode.HALF_UP);
            
            // 3. 输出金额字符串（元为单位，根据配置设置小数位数）
            return amount.toString();
            
        } catch (Exception e) {
            // 4. 记录异常并抛出，不把分值当作金额返回
            logger.log(Level.SEVERE, "分转金额失败: " + value + ", 配置: " + config, e);
            throw new IllegalArgumentException("分转金额失败: " + value, e);
        }
    }
    
    /**
     * 解析分值（支持String和Number）
     * <p>
     * 支持带前导零的字符串（如"000000001234"），会自动去除前导零
     * </p>
     * 
     * @param value 原始分值
     * @return long分值
     * @throws IllegalArgumentException 无法解析时抛出
     */
    private long parseCents(Object value) {
        if (value instanceof String) {
            String cents = (String) value;
            // 去除前导零后解析（如"000001234"）
            cents = cents.replaceFirst("^0+", "");
            // 如果去除后为空字符串，说明原值全是0
            if (cents.isEmpty()) {
                cents = "0";
            }
            return Long.parseLong(cents);
        } else if (value instanceof Number) {
            // A fractional Number is truncated: 12.9 becomes 12.
            return ((Number) value).longValue();
        } else {
            throw new IllegalArgumentException(
                "无法转换分值类型: " + value.getClass().getName());
        }
    }
}
