/*
 * Sends a form POST and returns the response body as a JSONObject, signing the request and
 * checking the response signature along the way. When signLabel is set, SignUtil signs params and
 * the signature is stored back into params before the request goes out. The body is then parsed
 * and checked with the public key when one is given. Signing and checking failures are rethrown as
 * CustomException carrying the cause.
 */
package com.briderel.payment.sdk.utils;

import com.briderel.payment.sdk.common.CustomException;

import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class HttpMsgSender {

    public static final String CHARSET = "utf-8";
    private static final Logger log = Logger.getLogger(HttpMsgSender.class.getName());

    /**
     * http post请求
     *
     * @param url
     * @param params
     * @return
     */
    public static JSONObject post(String url, Map<String, Object> params, Map<String, String> headers,
                                  String signLabel, Integer connectTimeout, Integer socketTimeout,
                                  String signPrivateKeyContent, String checkPublicKeyContent, String signType) throws Exception {
        log.info("Http post请求，url：" + url);
        // The signature is written into the caller's own map, so params must be mutable and will
        // still hold the signature field after the call.
        if (StringUtils.isNotEmpty(signLabel)) {
            String preSign;
            try {
                preSign = SignUtil.sign(params, CHARSET, signLabel, signPrivateKeyContent, signType);
            } catch (Exception e) {
                throw new CustomException("签名失败: " + e.getMessage(), e);
            }
            params.put(signLabel, preSign);
        }
        log.info("Http post请求，请求参数:" + new JSONObject(params).toString());
        Pair<Integer, String> statusAndBody = HttpUtils.postForm(false, url, params, headers, connectTimeout, socketTimeout);
        //整个返回输出
        log.info("Http post请求，响应参数:" + statusAndBody);
        String rsp = statusAndBody.getRight();
        // Only the body is used; the HTTP status appears only in the log line. A body that is not
        // a JSON object makes the JSONObject constructor throw.
        JSONObject rspParams = new JSONObject(rsp);
        // 校验签名
        if (checkPublicKeyContent != null && !checkPublicKeyContent.isEmpty()
                && signLabel != null && !signLabel.isEmpty()
                && rspParams.has(signLabel) && rspParams.opt(signLabel) != null && !String.valueOf(rspParams.opt(signLabel)).trim().isEmpty()) {
            // Reached only when a public key, a label and a non-blank response signature are all
            // present. With no public key the response is returned without any check, and with a
            // key but no signature the branch below rejects it.
            try {
                Map<String, Object> verifyMap = JsonUtil.toMap(rspParams);
                String verifyType = signType;
                // With no explicit signType, the request's own "signType" parameter picks the
                // check algorithm; if that is also absent, verify falls back to its default.
                if (verifyType == null && params.get("signType") != null) {
                    verifyType = String.valueOf(params.get("signType"));
                }
                SignUtil.verify(verifyMap, CHARSET, signLabel, checkPublicKeyContent, verifyType);
            } catch (Exception e) {
                throw new CustomException("验签失败: " + e.getMessage(), e);
            }
        } else if (checkPublicKeyContent != null && !checkPublicKeyContent.isEmpty() && StringUtils.isNotEmpty(signLabel) && (!rspParams.has(signLabel) || rspParams.opt(signLabel) == null || String.valueOf(rspParams.opt(signLabel)).trim().isEmpty())) {
            // 配置了验签公钥而响应不含签名，无法确认响应来源，按验签失败处理
            throw new CustomException("验签失败: 响应中无签名字段 " + signLabel);
        }
        return rspParams;
    }


}
