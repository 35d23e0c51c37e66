/*
 * Tests ChannelConfig.validate, request mapping rules run through UnifySDK.execute with a client
 * that captures parameters, ParameterMapper.mapResponseParams called directly, and saving and
 * reading config files with ConfigFileUtils. The request test reuses one injected MapChannel
 * config across several calls and reads the latest call's parameters from sent[0].
 */
package com.briderel.payment.sdk.pos.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briderel.payment.sdk.TestSupport;
import com.briderel.payment.sdk.pos.UnifySDK;
import com.briderel.payment.sdk.pos.config.ChannelConfig;
import com.briderel.payment.sdk.pos.config.ConfigFileUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 配置校验、请求映射规则、响应映射、本地配置目录
 */
class MappingRulesTest {

    @BeforeEach
    void reset() throws Exception {
        TestSupport.reset();
    }

    @Test
    void validateRefusesConfigWithoutNameOrApis() {
        // A config with no channelName is rejected.
        assertThrows(IllegalArgumentException.class,
            () -> new ChannelConfig(new JSONObject("{\"apis\":{\"/sale\":{}}}")).validate());
        // A config with a name but an empty apis object is also rejected.
        assertThrows(IllegalArgumentException.class,
            () -> new ChannelConfig(new JSONObject("{\"channelName\":\"X\",\"apis\":{}}")).validate());
        // A name plus one api passes; an exception here would fail the test.
        new ChannelConfig(new JSONObject("{\"channelName\":\"X\",\"apis\":{\"/sale\":{}}}")).validate();
    }

    @Test
    void requestMappingRules() throws Exception {
        // amountUnit with autoApply on orderAmount multiplies by 100 and zero pads to 12 digits.
        // The channelType rules are tried against payWay, with default as the fallback. The value
        // on storeId is used when the field is missing, and valueMapping translates BUSINESS_ID
        // after the rename.
        UnifySDK.injectChannelConfig("MapChannel", "{\"channelName\":\"MapChannel\",\"config\":{\"amountUnit\":{\"multiplier\":100,"
            + "\"outputFormat\":{\"type\":\"zeroPadding\",\"length\":12},\"autoApply\":{\"fields\":[\"orderAmount\"]}}},"
            + "\"apis\":{\"/sale\":{\"api\":\"/pay\",\"requestParams\":["
            + "{\"from\":\"payWay.ALI\",\"to\":\"channelType\",\"value\":\"A\"},"
            + "{\"from\":\"payWay.WX|payWay.UP\",\"to\":\"channelType\",\"value\":\"B\"},"
            + "{\"from\":\"default\",\"to\":\"channelType\",\"value\":\"Z\"},"
            + "{\"from\":\"orderAmount\",\"to\":\"order.amount\"},"
            + "{\"from\":\"paymentType\",\"to\":\"BUSINESS_ID\"},"
            + "{\"from\":\"storeId\",\"to\":\"storeId\",\"value\":\"S0\"}],"
            + "\"channelParameterJson\":[{\"from\":\"sub\",\"to\":\"ext.sub\"}]}},"
            + "\"valueMapping\":{\"BUSINESS_ID\":{\"01\":\"CARD\",\"default\":\"OTHER\"}}}");
        JSONObject[] sent = new JSONObject[1];
        // The client only records the parameters; its empty reply means the unified response is
        // not checked here.
        UnifySDK.setCommunicationClient((url, params, config, method) -> {
            sent[0] = params;
            return new JSONObject();
        });

        UnifySDK.execute("{\"api\":\"/sale\",\"payWay\":\"ALI\",\"orderAmount\":\"12.34\",\"paymentType\":\"01\","
            + "\"channelParameterJson\":\"{\\\"sub\\\":\\\"x\\\"}\"}", "MapChannel", "127.0.0.1", "1");
        // payWay ALI matches the first rule, and the later default rule does not overwrite that
        // match.
        assertEquals("A", sent[0].getString("channelType"));
        // 12.34 × 100 = 1234, padded to 000000001234, and the dotted target order.amount creates a
        // nested object.
        assertEquals("000000001234", sent[0].getJSONObject("order").getString("amount"));
        // paymentType 01 is renamed to BUSINESS_ID, and valueMapping then turns 01 into CARD.
        assertEquals("CARD", sent[0].getString("BUSINESS_ID"));
        // The request has no storeId, so the rule's value S0 is used.
        assertEquals("S0", sent[0].getString("storeId"));
        // channelParameterJson arrives as a JSON string; it is parsed, and sub is written to the
        // nested ext.sub.
        assertEquals("x", sent[0].getJSONObject("ext").getString("sub"));

        UnifySDK.execute("{\"api\":\"/sale\",\"payWay\":\"UP\",\"paymentType\":\"09\",\"storeId\":\"S9\"}", "MapChannel", "127.0.0.1", "1");
        // UP matches the second alternative in payWay.WX|payWay.UP.
        assertEquals("B", sent[0].getString("channelType"));
        // 09 has no entry in valueMapping, so the default, OTHER, applies.
        assertEquals("OTHER", sent[0].getString("BUSINESS_ID"));
        // A storeId in the request wins over the rule's value.
        assertEquals("S9", sent[0].getString("storeId"));

        UnifySDK.execute("{\"api\":\"/sale\"}", "MapChannel", "127.0.0.1", "1");
        // With no payWay at all, only the default rule matches.
        assertEquals("Z", sent[0].getString("channelType"));

        // 无法转换的金额不按原值发出
        String badAmount = UnifySDK.execute("{\"api\":\"/sale\",\"orderAmount\":\"1,00\"}", "MapChannel", "127.0.0.1", "1");
        // 1,00 cannot be converted as an amount, so the call returns 97.
        assertEquals("97", new JSONObject(badAmount).getString("code"));
    }

    @Test
    void responseMappingLeavesChannelResponseUnchanged() {
        // INFO is both copied whole and read through the dotted source key INFO.id.
        JSONObject channelResponse = new JSONObject("{\"RC\":\"00\",\"MSG\":\"ok\",\"AMT\":\"1250\",\"ST\":\"S\",\"INFO\":{\"id\":\"n1\"}}");
        JSONObject before = new JSONObject(channelResponse.toString());
        // A string value is a target path only, while an object adds a transform; NONE has no
        // matching source field.
        JSONObject mapping = new JSONObject("{\"RC\":\"code\",\"MSG\":\"msg\",\"ST\":\"data.status\",\"INFO\":\"data.info\","
            + "\"INFO.id\":\"data.ref\",\"AMT\":{\"to\":\"data.amount\",\"transform\":{\"type\":\"centsToAmount\"}},\"NONE\":\"data.none\"}");
        // valueMapping is keyed by status, the last part of the target data.status, and turns S
        // into 00.
        ChannelConfig config = new ChannelConfig(new JSONObject("{\"valueMapping\":{\"status\":{\"S\":\"00\"}}}"));

        JSONObject unified = ParameterMapper.mapResponseParams(channelResponse, mapping, config);

        assertEquals("00", unified.getString("code"));
        assertEquals("ok", unified.getString("msg"));
        JSONObject data = unified.getJSONObject("data");
        // centsToAmount turns 1250 cents into 12.50.
        assertEquals("12.50", data.getString("amount"));
        assertEquals("00", data.getString("status"));
        assertEquals("n1", data.getString("ref"));
        // A missing source field produces no key rather than a null value.
        assertTrue(!data.has("none"));
        data.getJSONObject("info").put("changed", true);
        // Changing the mapped info object must not reach the channel response, so mapping copies
        // nested objects.
        assertTrue(channelResponse.similar(before));
        // centsToAmount rejects 12.50, which is not a whole number of cents.
        assertThrows(IllegalArgumentException.class,
            () -> ParameterMapper.mapResponseParams(new JSONObject("{\"AMT\":\"12.50\"}"), mapping, config));
    }

    @Test
    void localConfigFilesSaveListLoad() throws Exception {
        // The nested directory does not exist yet, so saving must create it.
        Path dir = Files.createTempDirectory("files").resolve("nested");
        ConfigFileUtils.setConfigDir(dir.toString());
        assertTrue(ConfigFileUtils.saveConfigToFile("Local", "{\"a\":1}"));
        assertTrue(ConfigFileUtils.configFileExists("Local"));
        // The listing gives bare channel names.
        assertEquals("[Local]", ConfigFileUtils.listLocalConfigs().toString());
        assertEquals("{\"a\":1}", ConfigFileUtils.loadConfigFromFile("Local"));
        // Loading a missing config gives null, not an exception.
        assertNull(ConfigFileUtils.loadConfigFromFile("Absent"));
    }
}
