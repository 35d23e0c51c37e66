/*
 * Tests RSA2 request signing with the signature in the body or in a header, and form-encoded
 * requests whose answers are verified. It also tests static, global and per-API request headers,
 * and verification of signed notifications mapped into unified fields. Requests carry the shared
 * key pair in _privateKey and _publicKey, and the terminal or the assertions check signatures
 * against the matching key from TestSupport. SALE and NOTIFY are config fragments appended to each
 * channel's JSON.
 */
package com.briderel.payment.sdk.pos;

import static com.briderel.payment.sdk.TestSupport.PRIVATE_KEY;
import static com.briderel.payment.sdk.TestSupport.PUBLIC_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briderel.payment.sdk.TestSupport;
import com.briderel.payment.sdk.TestSupport.Terminal;
import com.briderel.payment.sdk.utils.RSA2Util;
import com.briderel.payment.sdk.utils.SignUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 请求签名、表单模式、请求头映射、回调验签
 */
class SignHeaderNotifyTest {

    /**
     * /sale posts to /pay and sends only orderNo. code and msg are copied one to one into the
     * unified response.
     */
    private static final String SALE = "\"apis\":{\"/sale\":{\"api\":\"/pay\",\"requestParams\":[{\"from\":\"orderNo\",\"to\":\"orderNo\"}]}},"
        + "\"responseMapping\":{\"code\":\"code\",\"msg\":\"msg\"}";

    private static String request(String extra) {
        // extra is placed inside the object after the key fields, so a non-empty value must begin
        // with a comma.
        return "{\"api\":\"/sale\",\"orderNo\":\"N1\",\"_privateKey\":\"" + PRIVATE_KEY + "\",\"_publicKey\":\"" + PUBLIC_KEY + "\"" + extra + "}";
    }

    private static boolean rsaValid(String content, String sign) throws Exception {
        // Checks a signature over the UTF-8 bytes of content against the shared public key.
        return RSA2Util.verify256(content.getBytes(StandardCharsets.UTF_8), sign, PUBLIC_KEY);
    }

    @BeforeEach
    void reset() throws Exception {
        TestSupport.reset();
    }

    @Test
    void rsa2SignatureInParamsOrHeader() throws Exception {
        // SignParams puts the signature in the body field sign, while SignHeader sets
        // signatureLocation to header.
        UnifySDK.injectChannelConfig("SignParams", "{\"channelName\":\"SignParams\",\"config\":{\"signConfig\":"
            + "{\"signLabel\":\"sign\",\"signType\":\"RSA2\"}}," + SALE + "}");
        UnifySDK.injectChannelConfig("SignHeader", "{\"channelName\":\"SignHeader\",\"config\":{\"signConfig\":"
            + "{\"signLabel\":\"sign\",\"signType\":\"RSA2\",\"signatureLocation\":\"header\"}}," + SALE + "}");
        try (Terminal terminal = new Terminal(t -> "{\"code\":\"00\"}")) {
            assertEquals("00", UnifySDKExecuteTest.code(UnifySDK.execute(request(""), "SignParams", "127.0.0.1", terminal.port())));
            JSONObject body = new JSONObject(terminal.body);
            // The test expects the signature to cover the body as serialized without its sign
            // field.
            String sign = (String) body.remove("sign");
            assertTrue(rsaValid(body.toString(), sign));
            // The key parameters are consumed by the SDK and never sent to the terminal.
            assertFalse(body.has("_privateKey") || body.has("_publicKey"));

            UnifySDK.execute(request(""), "SignHeader", "127.0.0.1", terminal.port());
            body = new JSONObject(terminal.body);
            assertEquals("N1", body.getString("orderNo"));
            // In header mode the body carries neither the sign field nor the internal
            // _header_signature_sign entry, and the signature arrives in the sign header instead.
            assertFalse(body.has("sign") || body.has("_header_signature_sign"));
            assertTrue(rsaValid(body.toString(), terminal.headers.getFirst("sign")));

            String noKey = UnifySDK.execute("{\"api\":\"/sale\"}", "SignParams", "127.0.0.1", terminal.port());
            // With no private key, signing fails with code 96 and the message names _privateKey.
            assertEquals("96", UnifySDKExecuteTest.code(noKey));
            assertTrue(noKey.contains("_privateKey"));
        }
    }

    @Test
    void formModeSignsRequestAndChecksAnswer() throws Exception {
        UnifySDK.injectChannelConfig("FormChannel", "{\"channelName\":\"FormChannel\",\"paramType\":\"form\",\"config\":"
            + "{\"signConfig\":{\"signLabel\":\"sign\",\"signType\":\"RSA2\"}}," + SALE + "}");
        // Single-element arrays let the test change these flags between calls while the lambda
        // captures them.
        boolean[] tamper = {false};
        boolean[] unsigned = {false};
        try (Terminal terminal = new Terminal(t -> {
            try {
                Map<String, Object> form = new HashMap<>();
                // The terminal decodes the form body, splitting each pair on its first = only.
                for (String pair : t.body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
                // Any exception while parsing, verifying or signing makes the lambda return null,
                // so the terminal answers 500.
                SignUtil.verify(form, "UTF-8", "sign", PUBLIC_KEY, "RSA2");
                Map<String, Object> reply = new HashMap<>();
                reply.put("code", "00");
                reply.put("msg", "ok " + form.get("orderNo"));
                reply.put("sign", SignUtil.sign(reply, "UTF-8", "sign", PRIVATE_KEY, "RSA2"));
                // msg is changed after signing, so the signature no longer matches the answer.
                if (tamper[0]) {
                    reply.put("msg", "changed");
                }
                if (unsigned[0]) {
                    // Removing sign sends the answer unsigned.
                    reply.remove("sign");
                }
                return new JSONObject(reply).toString();
            } catch (Exception e) {
                return null;
            }
        })) {
            JSONObject response = new JSONObject(UnifySDK.execute(request(""), "FormChannel", "127.0.0.1", terminal.port()));
            assertEquals("00", response.getString("code"));
            assertEquals("ok N1", response.getString("msg"));
            // startsWith allows a charset suffix after the form media type.
            assertTrue(terminal.headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));

            tamper[0] = true;
            String tampered = UnifySDK.execute(request(""), "FormChannel", "127.0.0.1", terminal.port());
            // A tampered answer yields code 96 with the verification-failure message.
            assertEquals("96", UnifySDKExecuteTest.code(tampered));
            assertTrue(tampered.contains("验签失败"));

            // 配置了验签公钥时，不带签名的应答同样不被接受
            tamper[0] = false;
            unsigned[0] = true;
            String noSign = UnifySDK.execute(request(""), "FormChannel", "127.0.0.1", terminal.port());
            assertEquals("96", UnifySDKExecuteTest.code(noSign));
            assertTrue(noSign.contains("验签失败"));
        }
    }

    @Test
    void staticGlobalApiHeadersAndInterfaceName() throws Exception {
        // headers supplies fixed values. globalHeaders copies the request's merchantId into
        // X-Merchant. The per-API entry with from default sends its value v1 as X-Api.
        UnifySDK.injectChannelConfig("HeaderChannel", "{\"channelName\":\"HeaderChannel\","
            + "\"headers\":{\"Content-Type\":\"application/json\",\"X-Static\":\"s1\",\"comment\":\"不发送\"},"
            + "\"globalHeaders\":[{\"from\":\"merchantId\",\"to\":\"X-Merchant\"}],"
            + "\"apis\":{\"/sale\":{\"api\":\"/pay\",\"interfaceName\":\"pay.sale\","
            + "\"requestHeaders\":[{\"from\":\"default\",\"to\":\"X-Api\",\"value\":\"v1\"}]}}}");
        try (Terminal terminal = new Terminal(t -> "{}")) {
            UnifySDK.execute("{\"api\":\"/sale\",\"merchantId\":\"m1\"}", "HeaderChannel", "127.0.0.1", terminal.port());
            assertEquals("s1", terminal.headers.getFirst("X-Static"));
            assertEquals("m1", terminal.headers.getFirst("X-Merchant"));
            assertEquals("v1", terminal.headers.getFirst("X-Api"));
            // The API's interfaceName arrives as an interfacename header. Header lookup in the
            // test server ignores case.
            assertEquals("pay.sale", terminal.headers.getFirst("interfacename"));
            // The comment key inside headers is not sent.
            assertNull(terminal.headers.getFirst("comment"));
        }
    }

    /**
     * /notify maps TRADE_NO to tradeNo and AMT to orderAmount through centsToAmount. valueMapping
     * turns RESULT SUCCESS into code 00.
     */
    private static final String NOTIFY = "\"apis\":{\"/notify\":{\"requestParams\":[{\"from\":\"TRADE_NO\",\"to\":\"tradeNo\"},"
        + "{\"from\":\"AMT\",\"to\":\"orderAmount\",\"transform\":{\"type\":\"centsToAmount\"}}]}},"
        + "\"responseMapping\":{\"RESULT\":\"code\",\"MESSAGE\":\"msg\"},\"valueMapping\":{\"code\":{\"SUCCESS\":\"00\"}}}";

    /**
     * Builds a notice whose sign covers its four fields, signed with the given private key. The
     * signature is computed before sign is added.
     */
    private static Map<String, Object> notice(String privateKey) throws Exception {
        Map<String, Object> notice = new HashMap<>();
        notice.put("TRADE_NO", "T1");
        notice.put("AMT", "1250");
        notice.put("RESULT", "SUCCESS");
        notice.put("MESSAGE", "ok");
        notice.put("sign", SignUtil.sign(notice, "UTF-8", "sign", privateKey, "RSA2"));
        return notice;
    }

    @Test
    void verifyNotifyWithConfigKeyOrPublicKeyParam() throws Exception {
        UnifySDK.injectChannelConfig("NotifyKey", "{\"channelName\":\"NotifyKey\",\"config\":{\"signConfig\":{\"signLabel\":\"sign\","
            + "\"signType\":\"RSA2\",\"publicKeyContent\":\"" + PUBLIC_KEY + "\"}}," + NOTIFY);
        UnifySDK.injectChannelConfig("NotifyParam", "{\"channelName\":\"NotifyParam\",\"config\":{\"signConfig\":{\"signLabel\":\"sign\"}}," + NOTIFY);
        UnifySDK.injectChannelConfig("NotifyPlain", "{\"channelName\":\"NotifyPlain\"," + NOTIFY);

        Map<String, Object> notice = notice(PRIVATE_KEY);
        // NotifyKey verifies with the publicKeyContent from its own config.
        JSONObject result = new JSONObject(UnifySDK.verifyNotify(notice, "NotifyKey"));
        assertEquals("00", result.getString("code"));
        assertEquals("ok", result.getString("msg"));
        // The original code and message are kept beside the mapped ones, and originalData equals
        // the whole notice, including sign.
        assertEquals("SUCCESS", result.getString("originalCode"));
        assertEquals("ok", result.getString("originalMsg"));
        assertEquals("T1", result.getString("tradeNo"));
        // AMT 1250 cents becomes 12.50 through centsToAmount.
        assertEquals("12.50", result.getString("orderAmount"));
        assertTrue(result.getJSONObject("originalData").similar(new JSONObject(notice)));

        Map<String, Object> withKey = notice(PRIVATE_KEY);
        withKey.put("_publicKey", PUBLIC_KEY);
        // NotifyParam has no configured key, so the notice's _publicKey is used, and it is left
        // out of originalData.
        result = new JSONObject(UnifySDK.verifyNotify(withKey, "NotifyParam"));
        assertEquals("00", result.getString("code"));
        assertFalse(result.getJSONObject("originalData").has("_publicKey"));

        withKey.put("AMT", "9999");
        // Changing AMT after signing makes verification fail with code 01. A notice given as a
        // JSON string is checked the same way.
        assertEquals("01", new JSONObject(UnifySDK.verifyNotify(withKey, "NotifyParam")).getString("code"));
        assertEquals("01", new JSONObject(UnifySDK.verifyNotify(new JSONObject(notice).put("AMT", "1").toString(), "NotifyKey")).getString("code"));

        // 通知自带的 _publicKey 不替代渠道配置的公钥
        KeyPair other = TestSupport.newKeys();
        // The forged notice is signed by a different key pair and carries that pair's public key,
        // which NotifyKey must ignore.
        Map<String, Object> forged = notice(Base64.getEncoder().encodeToString(other.getPrivate().getEncoded()));
        forged.put("_publicKey", Base64.getEncoder().encodeToString(other.getPublic().getEncoded()));
        assertEquals("01", new JSONObject(UnifySDK.verifyNotify(forged, "NotifyKey")).getString("code"));
        notice.put("AMT", "1");
        // NotifyPlain has no signConfig, so even a notice with an altered AMT is accepted with
        // code 00.
        assertEquals("00", new JSONObject(UnifySDK.verifyNotify(notice, "NotifyPlain")).getString("code"));
    }
}
