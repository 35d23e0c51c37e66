package com.briderel.payment.sdk.pos.mapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 金额转分转换器
 * <p>
 * 将元转换为分（或其他最小单位）
 * 支持可配置的乘数、舍入模式和输出格式
 * </p>
 * 
 * <p><b>设计要点：</b></p>
 * <ul>
 *   <li>支持可配置的乘数（multiplier，默认100）</li>
 *   <li>使用BigDecimal精确计算，避免浮点数精度问题</li>
 *   <li>支持多种舍入模式：HALF_UP（四舍五入，默认）、HALF_DOWN、UP、DOWN、CEILING、FLOOR</li>
 *   <li>支持补零输出格式（zeroPadding，默认12位）</li>
 *   <li>支持plain和custom格式输出</li>
 * </ul>
 * 
 * <p><b>输出格式类型（outputFormat.type）：</b></p>
 * <ul>
 *   <li>plain：纯数字，无格式（默认）</li>
 *   <li>zeroPadding：补零格式（length指定位数，可选pattern）</li>
 *   <li>custom：自定义格式（通过pattern配置）</li>
 * </ul>
 * 
 * <p><b>配置项：</b></p>
 * <pre>
 * transform:
 *   type: "amountToCents"
 *   multiplier: 100          # 乘数（100表示元转分）
 *   roundingMode: "HALF_UP"  # 舍入模式（可选，默认HALF_UP）
 *   outputFormat:
 *     type: "zeroPadding"    # 输出格式（plain/zeroPadding/custom）
 *     length: 12             # 补零位数
 *     pattern: "%012d"       # 格式化模式（可选）
 * </pre>
 * 
 * @see com.briderel.payment.sdk.pos.mapper.CentsToAmountTransformer 分转元转换器
 */
public class AmountToCentsTransformer implements Transformer {
    
    /**
     * 日志记录器
     * <p>
     * 使用标准Java日志，包括：
     * <ul>
     *   <li>转换失败：SEVERE级别，记录原始值和配置信息</li>
     *   <li>金额超出范围：SEVERE级别，记录原始值和最大支持</li>
     *   <li>负数金额：WARNING级别，记录原始值</li>
     *   <li>未知舍入模式：WARNING级别，使用默认值HALF_UP</li>
     * </ul>
     * </p>
     */
    private static final Logger logger = Logger.getLogger(AmountToCentsTransformer.class.getName());
    
    @Override
    public Object transform(Object value, JSONObject config) {
        if (value == null) {
            return null;
        }
        
        try {
            // 1. 解析金额（支持String和Number）
            BigDecimal amount = parseAmount(value);
            
            // 获取乘数（默认100，元转分）
            int multiplier = config.optInt("multiplier", 100);
            
            // 2. 检查金额范围（防止后续转换为long时溢出）
            // 最大支持金额 = Long.MAX_VALUE / multiplier
            BigDecimal maxAmount = new BigDecimal(Long.MAX_VALUE)
                    .divide(BigDecimal.valueOf(multiplier), 2, RoundingMode.DOWN);
            // Only the upper bound is checked; negative amounts pass on with a warning.
            if (amount.compareTo(maxAmount) > 0) {
                logger.log(Level.SEVERE, "金额超出范围: " + amount + "，最大支持: " + maxAmount);
                throw new IllegalArgumentException(
                    "金额超出范围，最大支持: " + maxAmount);
            }
            // 负数金额只记录警告，不抛异常
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                logger.log(Level.WARNING, "金额为负数: " + amount);
            }
            
            // 3. 获取舍入模式（默认HALF_UP，四舍五入）
            RoundingMode roundingMode = getRoundingMode(config);
            
            // 4. 转换为分（乘以乘数，使用BigDecimal精确计算）
            // 注意：先乘法后舍入，确保精度，避免先舍入再乘法导致的精度损失
            // 使用setScale(0)转换为整数，然后转换为long
            // 此时amount已通过范围检查，转换为long不会溢出
            long cents = amount.multiply(BigDecimal.valueOf(multiplier))
                               .setScale(0, roundingMode)
                               .longValue();
            
            // 5. 格式化输出
            JSONObject outputFormat = config.optJSONObject("outputFormat");
            if (outputFormat != null) {
                String formatType = outputFormat.optString("type", "plain");
                
                if ("zeroPadding".equals(formatType)) {
                    int length = outputFormat.optInt("length", 12);
                    // 检查转换后的金额是否超过指定位数限制
                    long maxValue = (long)Math.pow(10, length) - 1;
                    if (cents > maxValue) {
                        logger.log(Level.SEVERE, "转换后的金额超过" + length + "位: " + cents);
                        throw new IllegalArgumentException("转换后的金额超过" + length + "位限制");
                    }
                    String pattern = outputFormat.optString("pattern", null);
                    if (pattern != null) {
                        // 使用自定义格式
                        return String.format(pattern, cents);
                    } else {
                        // 默认补零格式（length位）
                        return String.format("%0" + length + "d", cents);
                    }
                } else if ("custom".equals(formatType)) {
                    String pattern = outputFormat.optString("pattern", "%d");
                    return String.format(pattern, cents);
                } else {
                    // 纯数字格式
                    return String.valueOf(cents);
                }
            }
            
            // 默认纯数字格式
            return String.valueOf(cents);
            
        } catch (IllegalArgumentException e) {
            // NumberFormatException from an unparseable string and IllegalFormatException from a
            // bad pattern are both IllegalArgumentExceptions, so they are rethrown here too. Other
            // failures, such as a null config or a zero multiplier, are rethrown below as
            // IllegalArgumentException, so the raw value never goes out as cents.
            throw e;
        } catch (Exception e) {
            // 记录异常并抛出，不把原始金额当作分值返回
            logger.log(Level.SEVERE, "金额转换失败: " + value + ", 配置: " + config, e);
            throw new IllegalArgumentException("金额转换失败: " + value, e);
        }
    }
    
    /**
     * 解析金额值（支持String和Number）
     * 
     * @param value 原始金额值
     * @return BigDecimal金额
     * @throws IllegalArgumentException 无法解析时抛出
     */
    private BigDecimal parseAmount(Object value) {
        if (value instanceof String) {
            // The string is not trimmed, so " 12.34" fails to parse.
            return new BigDecimal((String) value);
        } else if (value instanceof Number) {
            // 使用toString避免double精度问题
            return new BigDecimal(value.toString());
        } else {
            logger.log(Level.WARNING, "无法转换金额类型: " + value.getClass().getName());
            throw new IllegalArgumentException(
                "无法转换金额类型: " + value.getClass().getName());
        }
    }
    
    /**
     * 获取舍入模式
     * 
     * @param config 配置对象
     * @return 舍入模式
     */
    private RoundingMode getRoundingMode(JSONObject config) {
        // Names match case-sensitively; "half_up" falls to the default branch.
        String modeStr = config.optString("roundingMode", "HALF_UP");
        
        switch (modeStr) {
            case "HALF_UP":
                return RoundingMode.HALF_UP;  // 四舍五入（默认）
            case "HALF_DOWN":
                return RoundingMode.HALF_DOWN;  // 五舍六入
            case "UP":
                return RoundingMode.UP;  // 远离零方向舍入
            case "DOWN":
                return RoundingMode.DOWN;  // 向零方向舍入
            case "CEILING":
                return RoundingMode.CEILING;  // 向正无穷方向舍入
            case "FLOOR":
                return RoundingMode.FLOOR;  // 向负无穷方向舍入
            default:
                // 未知舍入模式：记录警告日志，使用默认HALF_UP
                logger.log(Level.WARNING, "未知的舍入模式: " + modeStr + "，使用默认HALF_UP");
                return RoundingMode.HALF_UP;
        }
    }
}
