/*
 * Adjusts Allinpay requests and responses around the generic field mapping. beforeRequest only
 * fills in CURRENCY=HKD when the channel request lacks a currency. afterResponse rewrites the
 * unified response's data object in a fixed order: transactionStatus, transactionType,
 * paymentType, paymentSubType, then channelTransactionInfo. Each step reads values the mapping put
 * in data and falls back to the raw channel response. Both hooks catch any exception, log it and
 * return the object they were given, so a failure midway keeps the steps already applied.
 */
package com.briderel.payment.sdk.pos.middleware;

import com.briderel.payment.sdk.pos.channel.ChannelConstants;
import com.briderel.payment.sdk.pos.config.ChannelConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 通联支付中间件
 * 处理通联支付渠道的特殊需求：
 * 1. 自动设置默认币种 CURRENCY=HKD
 */
public class AllinpayMiddleware implements ChannelMiddleware {
    private static final Logger logger = Logger.getLogger(AllinpayMiddleware.class.getName());
    /**
     * Compared with the config's channel name in isEnabled, so this middleware applies only to
     * configs of this channel.
     */
    private static final String CHANNEL_NAME = ChannelConstants.ALLINPAY;

    /**
     * unifiedApi is compared with these paths by exact equality; a path matching none of them
     * still gets transactionStatus from the response code but keeps its mapped transactionType and
     * paymentType.
     */
    private static final String QUERY_API = "/query/transaction";

    // 成功代码
    private static final String SUCCESS_CODE = "00";

    // TRANS_STATE 值定义
    private static final String TRANSACTION_STATUS_SUCCESS = "00";  // 交易成功
    /**
     * Written for every non-query call whose code is anything but SUCCESS_CODE, including an empty
     * code.
     */
    private static final String TRANSACTION_STATUS_FAIL = "01";     // 交易失败

    // transaction_type 定义
    private static final String TRANSACTION_TYPE_SALE = "01";      // 消费
    private static final String TRANSACTION_TYPE_REVOKE = "02";   // 撤销
    private static final String TRANSACTION_TYPE_REFUND = "08";    // 退款

    // 统一接口类型
    private static final String SALE_API = "/sale";
    private static final String REVOKE_API = "/revoke";
    private static final String REFUND_API = "/refund";

    // paymentType 和 paymentSubType 定义
    private static final String PAYMENT_TYPE_CARD = "01";            // 信用卡
    private static final String PAYMENT_TYPE_QR_B_SCAN_C = "04";    // 二维码B扫C
    private static final String PAYMENT_TYPE_QR_C_SCAN_B = "05";    // 二维码C扫B
    private static final String PAYMENT_TYPE_OCTOPUS = "06";         // OCTOPUS

    /**
     * BUSINESS_ID values recognised on the sale path; each maps to one payment type constant
     * above, and any other value leaves paymentType as mapped.
     */
    private static final String BUSINESS_ID_CARD = "100100001";   // 银行卡
    private static final String BUSINESS_ID_QR_B_SCAN_C = "100300001"; // BBC
    private static final String BUSINESS_ID_QR_C_SCAN_B = "100300002"; // CBC
    private static final String BUSINESS_ID_OCTOPUS = "900200004"; // 八达通

    // TRANS_CHANNEL 值定义
    private static final String TRANS_CHANNEL_OCTOPUS = "OCP";     // 八达通在 TRANS_CHANNEL 中的值

    // 默认币种
    private static final String DEFAULT_CURRENCY = "HKD";
    /**
     * Uppercase key, matching the channel's request field names rather than the unified lowercase
     * names.
     */
    private static final String CHANNEL_CURRENCY_FIELD = "CURRENCY"; // 通联渠道字段名（大写），用于请求参数

    @Override
    public String getChannelName() {
        return CHANNEL_NAME;
    }

    @Override
    public boolean isEnabled(ChannelConfig config) {
        // Case-sensitive match against CHANNEL_NAME.
        return CHANNEL_NAME.equals(config.getChannelName());
    }

    @Override
    public JSONObject beforeRequest(String unifiedApi, JSONObject channelRequestParams,
                                   JSONObject originalRequestParams, ChannelConfig config) {
        // Errors are swallowed so a currency problem does not stop the request; the object
        // returned is the one passed in, modified in place.
        try {
            logger.log(Level.FINE, "Allinpay 中间件：请求前处理，API: " + unifiedApi);

            // 1. 设置默认币种
            setDefaultCurrency(channelRequestParams);

            logger.log(Level.FINE, "Allinpay 中间件：请求前处理完成");
            return channelRequestParams;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Allinpay 中间件：请求前处理异常", e);
            return channelRequestParams;
        }
    }

    @Override
    public JSONObject afterResponse(String unifiedApi, JSONObject unifiedResponse,
                                   JSONObject originalChannelResponse, ChannelConfig config) {
        // The data-rewriting steps run in this order; each reads data and the raw response, and
        // each returns early when data is absent.
        try {
            logger.log(Level.FINE, "Allinpay 中间件：响应后处理，API: " + unifiedApi);

            // 0. 处理 transactionStatus：根据接口类型从 REJCODE（响应代码）设置
            processTransactionStatus(unifiedApi, unifiedResponse, originalChannelResponse);

            // 1. 处理 transactionType：根据接口类型设置
            processTransactionType(unifiedApi, unifiedResponse);

            // 2. 处理 paymentType：根据接口类型判断
            // - 查询/撤销/退款：根据 CARD_ORGN 和 TRANS_CHANNEL 字段
            // - 消费：根据 BUSINESS_ID 字段（100100001=银行卡，100300001=二维码B扫C，100300002=二维码C扫B，900200004=八达通）
            processPaymentType(unifiedApi, unifiedResponse, originalChannelResponse);

            // 3. 处理 paymentSubType：仅当响应有 CARD_ORGN 字段时，覆盖为 01
            processPaymentSubType(unifiedResponse, originalChannelResponse);

            // 4. 处理 channelTransactionInfo：将原始通道响应作为 JSON 字符串放入
            processChannelTransactionInfo(unifiedResponse, originalChannelResponse);

            logger.log(Level.FINE, "Allinpay 中间件：响应后处理完成");
            return unifiedResponse;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Allinpay 中间件：响应后处理异常", e);
            // On error the response is returned with whatever steps had already run.
            return unifiedResponse;
        }
    }

    /**
     * 设置默认币种为 HKD（若 CURRENCY 已有值则不覆盖）
     */
    private void setDefaultCurrency(JSONObject channelRequestParams) {
        // A missing key and an empty string both count as unset, so {"CURRENCY":""} becomes HKD
        // while {"CURRENCY":"USD"} is kept.
        if (channelRequestParams.has(CHANNEL_CURRENCY_FIELD) &&
            !channelRequestParams.optString(CHANNEL_CURRENCY_FIELD, "").isEmpty()) {
            logger.log(Level.FINE, "Allinpay 中间件：币种已设置，跳过默认值 " +
                CHANNEL_CURRENCY_FIELD + "=" + channelRequestParams.optString(CHANNEL_CURRENCY_FIELD));
        } else {
            // The request object is changed in place rather than copied.
            channelRequestParams.put(CHANNEL_CURRENCY_FIELD, DEFAULT_CURRENCY);
            logger.log(Level.FINE, "Allinpay 中间件：设置默认币种 " + CHANNEL_CURRENCY_FIELD + "=" + DEFAULT_CURRENCY);
        }
    }

    /**
     * 处理 transactionStatus：根据接口类型判断
     * - 交易结果查询接口：保持 transactionStatus 为 TRANS_STATE 的值（已在配置中映射）
     * - 其他接口（消费、退款、撤销）：根据 REJCODE 判断
     *   - REJCODE = "00" -> transactionStatus = "00"（成功）
     *   - REJCODE != "00" -> transactionStatus = "01"（失败）
     */
    private void processTransactionStatus(String unifiedApi, JSONObject unifiedResponse,
                                         JSONObject originalChannelResponse) {
        // Each step re-reads data; a response without a data object is left exactly as mapped.
        JSONObject data = unifiedResponse.optJSONObject("data");
        if (data == null) {
            logger.log(Level.FINE, "Allinpay 中间件：响应中没有 data 对象，跳过 transactionStatus 处理");
            return;
        }

        // 如果是查询接口，保持 TRANS_STATE 映射的值
        if (QUERY_API.equals(unifiedApi)) {
            logger.log(Level.FINE, "Allinpay 中间件：查询接口，保持 transactionStatus 为 TRANS_STATE 的值");
            return;
        }

        // 其他接口（消费、退款、撤销）：根据 REJCODE 判断
        // 先尝试从 unifiedResponse 获取 code（可能是从 REJCODE 映射来的），如果没有则从 originalChannelResponse 获取
        String rejcode = unifiedResponse.optString("code", "");
        // A non-empty top-level code always wins: "00" gives success, and any other non-empty code
        // gives failure without REJCODE being read; only an empty code falls back to the raw
        // REJCODE.
        if (rejcode.isEmpty() && originalChannelResponse != null) {
            rejcode = originalChannelResponse.optString("REJCODE", "");
        }
        String transactionStatus;

        // Example: code "" with REJCODE "00" gives "00"; code "" with no REJCODE leaves rejcode
        // empty and gives "01".
        if (SUCCESS_CODE.equals(rejcode)) {
            transactionStatus = TRANSACTION_STATUS_SUCCESS;
            logger.log(Level.FINE, "Allinpay 中间件：REJCODE=" + rejcode + "（成功），设置 transactionStatus=" + transactionStatus);
        } else {
            transactionStatus = TRANSACTION_STATUS_FAIL;
            logger.log(Level.FINE, "Allinpay 中间件：REJCODE=" + rejcode + "（非成功），设置 transactionStatus=" + transactionStatus);
        }

        // Overwrites any status the mapping placed in data.
        data.put("transactionStatus", transactionStatus);
        logger.log(Level.FINE, "Allinpay 中间件：已更新 transactionStatus=" + transactionStatus + "（接口: " + unifiedApi + "）");
    }

    /**
     * 处理 transactionType：消费接口 01，撤销接口 02，退款接口 08，查询接口保持配置映射的值
     */
    private void processTransactionType(String unifiedApi, JSONObject unifiedResponse) {
        JSONObject data = unifiedResponse.optJSONObject("data");
        if (data == null) {
            logger.log(Level.FINE, "Allinpay 中间件：响应中没有 data 对象，跳过 transactionType 处理");
            return;
        }

        // 如果是查询接口，保持配置映射的值
        if (QUERY_API.equals(unifiedApi)) {
            logger.log(Level.FINE, "Allinpay 中间件：查询接口，保持 transactionType 为 TRANS_STATE 的值");
            return;
        }

        // Sale, revoke and refund each get a fixed code that replaces whatever the mapping
        // produced, so a refund call yields "08" whatever the channel reports.
        String transactionType = null;

        // 根据接口确定 transactionType
        if (SALE_API.equals(unifiedApi)) {
            // 消费接口
            transactionType = TRANSACTION_TYPE_SALE;
            logger.log(Level.FINE, "Allinpay 中间件：消费接口，设置 transactionType=" + transactionType);
        } else if (REVOKE_API.equals(unifiedApi)) {
            // 撤销接口
            transactionType = TRANSACTION_TYPE_REVOKE;
            logger.log(Level.FINE, "Allinpay 中间件：撤销接口，设置 transactionType=" + transactionType);
        } else if (REFUND_API.equals(unifiedApi)) {
            // 退款接口
            transactionType = TRANSACTION_TYPE_REFUND;
            logger.log(Level.FINE, "Allinpay 中间件：退款接口，设置 transactionType=" + transactionType);
        } else {
            // 其他接口类型，保持配置映射的值
            logger.log(Level.FINE, "Allinpay 中间件：其他接口（" + unifiedApi + "），保持 transactionType 为配置映射的值");
            return;
        }

        if (transactionType != null) {
            data.put("transactionType", transactionType);
            logger.log(Level.FINE, "Allinpay 中间件：已更新 transactionType=" + transactionType + "（接口: " + unifiedApi + "）");
        }
    }

    /**
     * 处理 paymentType：根据接口类型判断
     * - 查询/撤销/退款：根据 CARD_ORGN 和 TRANS_CHANNEL 字段
     *   - CARD_ORGN 字段有值 -> paymentType: 01（银行卡）
     *   - TRANS_CHANNEL = "OCP" -> paymentType: 06 (OCTOPUS)
     *   - 其他 -> paymentType: 04（二维码B扫C）
     * - 消费：根据 BUSINESS_ID 字段判断
     *   - BUSINESS_ID = "100100001" -> paymentType: 01 (银行卡)
     *   - BUSINESS_ID = "100300001" -> paymentType: 04 (BBC，二维码B扫C)
     *   - BUSINESS_ID = "100300002" -> paymentType: 05 (CBC，二维码C扫B)
     *   - BUSINESS_ID = "900200004" -> paymentType: 06 (OCTOPUS，八达通)
     */
    private void processPaymentType(String unifiedApi, JSONObject unifiedResponse, JSONObject originalChannelResponse) {
        JSONObject data = unifiedResponse.optJSONObject("data");
        if (data == null) {
            logger.log(Level.FINE, "Allinpay 中间件：响应中没有 data 对象，跳过 paymentType 处理");
            return;
        }

        // Unlike status and type, query calls are handled here too, grouped with revoke and refund
        // because all three derive the type from card and channel fields.
        String paymentType = null;

        // 1. 查询/撤销/退款：根据 CARD_ORGN 和 TRANS_CHANNEL 字段判断
        if (QUERY_API.equals(unifiedApi) || REVOKE_API.equals(unifiedApi) || REFUND_API.equals(unifiedApi)) {
            paymentType = determinePaymentTypeForQuery(data, originalChannelResponse);
        }
        // 2. 消费：根据 BUSINESS_ID 字段判断
        else if (SALE_API.equals(unifiedApi)) {
            paymentType = determinePaymentTypeForSale(data, originalChannelResponse);
        }
        // 3. 其他接口类型，保持原值
        else {
            logger.log(Level.FINE, "Allinpay 中间件：其他接口（" + unifiedApi + "），跳过 paymentType 处理");
            return;
        }

        if (paymentType != null) {
            data.put("paymentType", paymentType);
            logger.log(Level.FINE, "Allinpay 中间件：已设置 paymentType=" + paymentType + "（接口: " + unifiedApi + "）");
        } else {
            // Reached only on the sale path with an unrecognised BUSINESS_ID; data then keeps its
            // mapped paymentType.
            logger.log(Level.WARNING, "Allinpay 中间件：无法确定 paymentType（接口: " + unifiedApi + "）");
        }
    }

    /**
     * 查询/撤销/退款接口的 paymentType 判断
     * - CARD_ORGN 字段有值 -> paymentType: 01（银行卡）
     * - TRANS_CHANNEL = "OCP" -> paymentType: 06 (OCTOPUS)
     * - 其他（非OCTOPUS类） -> paymentType: 04（二维码B扫C）
     */
    private String determinePaymentTypeForQuery(JSONObject data, JSONObject originalChannelResponse) {
        // 优先检查 CARD_ORGN 字段
        // 先尝试从 data 对象获取 cardBrand（可能是从 CARD_ORGN 映射来的）
        String cardOrgn = data.optString("cardBrand", "");
        // Card brand wins over channel: a non-empty cardBrand in data, or CARD_ORGN in the raw
        // response when cardBrand is empty, makes the type "01".
        if (cardOrgn.isEmpty() && originalChannelResponse != null) {
            cardOrgn = originalChannelResponse.optString("CARD_ORGN", "");
        }
        // CARD_ORGN 有值即视为银行卡
        if (cardOrgn != null && !cardOrgn.isEmpty()) {
            logger.log(Level.FINE, "Allinpay 中间件：检测到 CARD_ORGN=" + cardOrgn + "，设置 paymentType=" + PAYMENT_TYPE_CARD);
            return PAYMENT_TYPE_CARD;
        }
        // 检查 TRANS_CHANNEL 是否为 OCTOPUS
        // 先尝试从 data.paymentSubType 获取（可能是从 TRANS_CHANNEL 映射来的），如果没有则从 originalChannelResponse 获取
        String transChannel = data.optString("paymentSubType", "");
        // data.paymentSubType is read as the mapped TRANS_CHANNEL; when it is non-empty but not
        // "OCP", the raw TRANS_CHANNEL is not consulted and the result is "04".
        if (transChannel.isEmpty() && originalChannelResponse != null) {
            transChannel = originalChannelResponse.optString("TRANS_CHANNEL", "");
        }
        // Exact, case-sensitive match on "OCP".
        if (TRANS_CHANNEL_OCTOPUS.equals(transChannel)) {
            // OCTOPUS
            logger.log(Level.FINE, "Allinpay 中间件：检测到 TRANS_CHANNEL=" + transChannel + "，设置 paymentType=" + PAYMENT_TYPE_OCTOPUS);
            return PAYMENT_TYPE_OCTOPUS;
        }
        // 其他情况（非 OCTOPUS 类），默认返回二维码B扫C
        logger.log(Level.FINE, "Allinpay 中间件：未检测到 CARD_ORGN，且 TRANS_CHANNEL=" + transChannel + "（非OCP），设置 paymentType=" + PAYMENT_TYPE_QR_B_SCAN_C);
        // Everything else, including an empty or missing TRANS_CHANNEL, is treated as QR B-scan-C.
        return PAYMENT_TYPE_QR_B_SCAN_C;
    }

    /**
     * 处理 paymentSubType：仅当响应有 CARD_ORGN 字段时，覆盖为 01（银行）
     */
    private void processPaymentSubType(JSONObject unifiedResponse, JSONObject originalChannelResponse) {
        JSONObject data = unifiedResponse.optJSONObject("data");
        if (data == null) {
            logger.log(Level.FINE, "Allinpay 中间件：响应中没有 data 对象，跳过 paymentSubType 处理");
            return;
        }

        // 检查是否有 CARD_ORGN 字段，先尝试从 data 对象获取 cardBrand（可能是从 CARD_ORGN 映射来的）
        String cardOrgn = data.optString("cardBrand", "");
        // Uses the same card-brand test as determinePaymentTypeForQuery: on every path a card
        // brand forces paymentSubType to "01", and on query, revoke and refund that brand has
        // already set paymentType to "01"; without a card brand the mapped subtype stays.
        if (cardOrgn.isEmpty() && originalChannelResponse != null) {
            cardOrgn = originalChannelResponse.optString("CARD_ORGN", "");
        }
        if (cardOrgn != null && !cardOrgn.isEmpty()) {
            // 如果有 CARD_ORGN 字段，覆盖 paymentSubType 为 01（不管配置映射的结果）
            data.put("paymentSubType", PAYMENT_TYPE_CARD);
            logger.log(Level.FINE, "Allinpay 中间件：检测到 CARD_ORGN=" + cardOrgn + "，覆盖 paymentSubType=" + PAYMENT_TYPE_CARD);
        } else {
            logger.log(Level.FINE, "Allinpay 中间件：未检测到 CARD_ORGN 字段，保持 paymentSubType 为配置映射的值");
        }
    }

    /**
     * 处理 channelTransactionInfo：将原始通道响应作为 JSON 字符串放入
     * - 原始通道响应为空或转换失败时设置为空字符串
     */
    private void processChannelTransactionInfo(JSONObject unifiedResponse, JSONObject originalChannelResponse) {
        JSONObject data = unifiedResponse.optJSONObject("data");
        if (data == null) {
            logger.log(Level.FINE, "Allinpay 中间件：响应中没有 data 对象，跳过 channelTransactionInfo 处理");
            return;
        }

        // The whole raw response is serialised into data, so consumers can read channel fields the
        // mapping dropped.
        if (originalChannelResponse != null) {
            try {
                // 将原始通道响应转换为 JSON 字符串
                String channelTransactionInfo = originalChannelResponse.toString();
                data.put("channelTransactionInfo", channelTransactionInfo);
                logger.log(Level.FINE, "Allinpay 中间件：已设置 channelTransactionInfo（原始响应 JSON）");
            } catch (Exception e) {
                logger.log(Level.WARNING, "Allinpay 中间件：转换原始响应为 JSON 字符串失败", e);
                // A failed serialisation still leaves the key present, holding an empty string.
                data.put("channelTransactionInfo", "");
            }
        } else {
            logger.log(Level.WARNING, "Allinpay 中间件：原始渠道响应为空，无法设置 channelTransactionInfo");
            // Writing an empty string instead of omitting the key keeps channelTransactionInfo
            // present in every response that has data.
            data.put("channelTransactionInfo", "");
        }
    }

    /**
     * 消费接口的 paymentType 判断
     * - BUSINESS_ID = "100100001" -> paymentType: 01 (银行卡)
     * - BUSINESS_ID = "100300001" -> paymentType: 04 (BBC，二维码B扫C)
     * - BUSINESS_ID = "100300002" -> paymentType: 05 (CBC，二维码C扫B)
     * - BUSINESS_ID = "900200004" -> paymentType: 06 (OCTOPUS，八达通)
     */
    private String determinePaymentTypeForSale(JSONObject data, JSONObject originalChannelResponse) {
        // 先尝试从 data 对象获取 businessId（可能是从 BUSINESS_ID 映射来的），如果没有则从 originalChannelResponse 获取
        String businessId = data.optString("businessId", "");
        // An empty mapped businessId falls back to the raw BUSINESS_ID; a non-empty mapped value
        // is used as is, so it must still hold a raw code such as "100100001" to match.
        if (businessId.isEmpty() && originalChannelResponse != null) {
            businessId = originalChannelResponse.optString("BUSINESS_ID", "");
        }
        // Example: businessId "100300002" gives "05"; "100300003" falls through to null.
        if (BUSINESS_ID_CARD.equals(businessId)) {
            logger.log(Level.FINE, "Allinpay 中间件：消费接口检测到 BUSINESS_ID=" + businessId + "（银行卡），设置 paymentType=" + PAYMENT_TYPE_CARD);
            return PAYMENT_TYPE_CARD;
        } else if (BUSINESS_ID_QR_B_SCAN_C.equals(businessId)) {
            logger.log(Level.FINE, "Allinpay 中间件：消费接口检测到 BUSINESS_ID=" + businessId + "（二维码B扫C），设置 paymentType=" + PAYMENT_TYPE_QR_B_SCAN_C);
            return PAYMENT_TYPE_QR_B_SCAN_C;
        } else if (BUSINESS_ID_QR_C_SCAN_B.equals(businessId)) {
            logger.log(Level.FINE, "Allinpay 中间件：消费接口检测到 BUSINESS_ID=" + businessId + "（二维码C扫B），设置 paymentType=" + PAYMENT_TYPE_QR_C_SCAN_B);
            return PAYMENT_TYPE_QR_C_SCAN_B;
        } else if (BUSINESS_ID_OCTOPUS.equals(businessId)) {
            logger.log(Level.FINE, "Allinpay 中间件：消费接口检测到 BUSINESS_ID=" + businessId + "（八达通），设置 paymentType=" + PAYMENT_TYPE_OCTOPUS);
            return PAYMENT_TYPE_OCTOPUS;
        } else {
            logger.log(Level.WARNING, "Allinpay 中间件：消费接口无法识别的 BUSINESS_ID=" + businessId);
            // A null result makes processPaymentType keep the mapped value and log a warning.
            return null;
        }
    }
}
