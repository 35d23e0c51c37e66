package com.briderel.payment.sdk.pos.mapper;

import com.briderel.payment.sdk.pos.config.TransformConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 转换器注册表，管理所有的转换器
 *
 */
public class TransformRegistry {
    /**
     * The map is shared by every caller. Registering a type that already exists replaces its
     * transformer.
     */
    private static final Logger logger = Logger.getLogger(TransformRegistry.class.getName());
    private static final Map<String, Transformer> transformers = new HashMap<>();

    // 注册内置转换器
    static {
        register("amountToCents", new AmountToCentsTransformer());
        register("centsToAmount", new CentsToAmountTransformer());
        register("allinpayOrigDateToMmdd", new AllinpayOrigDateToMmddTransformer());
    }

    /**
     * 注册转换器
     */
    public static void register(String type, Transformer transformer) {
        transformers.put(type, transformer);
    }

    /**
     * 执行转换
     * @param value 要转换的值
     * @param config 转换配置
     * @return 转换后的值
     */
    public static Object transform(Object value, TransformConfig config) {
        // A null value, a missing config or an unknown type passes through unchanged. A failing
        // transformer's exception is logged and rethrown, so a value that could not be converted
        // is never passed on as if it were converted.
        if (config == null || value == null) {
            return value;
        }

        String type = config.getType();
        if (type == null || type.isEmpty()) {
            logger.log(Level.WARNING, "转换类型为空，返回原值");
            return value;
        }

        Transformer transformer = transformers.get(type);
        if (transformer == null) {
            logger.log(Level.WARNING, "未知的转换类型: " + type + "，返回原值");
            return value;
        }

        try {
            return transformer.transform(value, config.getConfig());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "转换失败: " + type + ", 值: " + value, e);
            throw e; // 转换失败时抛出，不返回原值
        }
    }
}
