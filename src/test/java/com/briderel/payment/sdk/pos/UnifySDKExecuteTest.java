/*
 * Runs UnifySDK.execute end to end against a local Terminal, which records the last request path
 * and body and answers through a handler. The tests check how unified JSON requests become channel
 * requests and how channel replies come back as code, msg and data. Some tests call init first,
 * which sets static state that isInitialized and the one-argument execute read; others pass
 * channel, IP and port on each call. Other tests swap in a communication client, middleware, a
 * transformer or an injected config in place of the preset Allinpay one. TestSupport.reset runs
 * before each test because init, injected configs and clients all live in static UnifySDK state.
 */
package com.briderel.payment.sdk.pos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briderel.payment.sdk.TestSupport;
import com.briderel.payment.sdk.TestSupport.Terminal;
import com.briderel.payment.sdk.pos.config.ChannelConfig;
import com.briderel.payment.sdk.pos.mapper.TransformRegistry;
import com.briderel.payment.sdk.pos.middleware.ChannelMiddleware;
import com.briderel.payment.sdk.pos.middleware.MiddlewareRegistry;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 预置 Allinpay 配置与 execute 的各项工作：对本机测试终端发送
 */
class UnifySDKExecuteTest {

    /** 测试终端应答：成功并回显金额和业务类型，银行卡带 CARD_ORGN */
    private static String echo(Terminal t) {
        JSONObject req = new JSONObject(t.body);
        JSONObject reply = new JSONObject().put("REJCODE", "00").put("REJMSG", "成功")
            .put("AMOUNT", req.optString("AMOUNT")).put("BUSINESS_ID", req.optString("BUSINESS_ID", null));
        if ("100100001".equals(req.optString("BUSINESS_ID"))) {
            reply.put("CARD_ORGN", "VISA");
        }
        return reply.toString();
    }

    @BeforeEach
    void reset() throws Exception {
        TestSupport.reset();
    }

    @Test
    void saleWithTipOnInitialisedChannel() throws Exception {
        // The handler is a method reference, so each request gets an echo reply built from its own
        // body.
        try (Terminal terminal = new Terminal(UnifySDKExecuteTest::echo)) {
            // init stores the channel, host and port globally, and the one-argument execute below
            // relies on them.
            UnifySDK.init("Allinpay", "127.0.0.1", terminal.port());
            assertTrue(UnifySDK.isInitialized());
            assertTrue(UnifySDK.getSupportedChannels().contains("Allinpay"));
            assertTrue(UnifySDK.isChannelSupported("Allinpay") && UnifySDK.hasChannelConfig("Allinpay"));
            assertFalse(UnifySDK.isChannelSupported("NoSuchChannel"));

            // The amounts are yuan strings and the request names no channel, so the initialised
            // Allinpay settings pick the terminal.
            JSONObject response = new JSONObject(UnifySDK.execute(
                "{\"api\":\"/sale\",\"orderAmount\":\"10.00\",\"tipAmount\":\"1.50\",\"paymentType\":\"01\",\"orderNo\":\"O1\"}"));

            // The preset config maps the unified api /sale to the channel path /trans/sale.
            assertEquals("/trans/sale", terminal.path);
            JSONObject sent = new JSONObject(terminal.body);
            // Order amount and tip are added, then sent in cents: 10.00 + 1.50 = 11.50, and 11.50
            // × 100 = 1150.
            assertEquals("1150", sent.getString("AMOUNT"));
            // The request gives no currency, so HKD comes from the config; the refund test shows
            // that a currency in the request is passed through instead.
            assertEquals("HKD", sent.getString("CURRENCY"));
            // paymentType 01 is expected to become BUSINESS_ID 100100001, and that value is also
            // what makes echo add CARD_ORGN.
            assertEquals("100100001", sent.getString("BUSINESS_ID"));
            assertEquals("O1", sent.getString("ORDER_NO"));
            // REJCODE and REJMSG from the reply come back as the top-level code and msg.
            assertEquals("00", response.getString("code"));
            assertEquals("成功", response.getString("msg"));
            JSONObject data = response.getJSONObject("data");
            // data.orderAmount is the total including the tip, back in yuan with two decimals.
            assertEquals("11.50", data.getString("orderAmount"));
            assertEquals("01", data.getString("transactionType"));
            assertEquals("00", data.getString("transactionStatus"));
            assertEquals("01", data.getString("paymentType"));
            assertEquals("01", data.getString("paymentSubType"));
            assertEquals("VISA", data.getString("cardBrand"));
            // channelTransactionInfo holds the raw channel reply as a JSON string. echo(terminal)
            // rebuilds that reply from the recorded body, and similar compares content, not key
            // order.
            assertTrue(new JSONObject(data.getString("channelTransactionInfo")).similar(new JSONObject(echo(terminal))));

            // 以元发送金额的通联配置：订单金额与小费精确相加
            UnifySDK.injectChannelConfig("Allinpay", "{\"channelName\":\"Allinpay\",\"apis\":{\"/sale\":{\"api\":\"/trans/sale\","
                + "\"requestParams\":[{\"from\":\"orderAmount\",\"to\":\"AMOUNT\"}]}}}");
            // The injected config maps orderAmount straight to AMOUNT with no cents conversion,
            // and IP and port are passed on the call. get(...).toString() accepts either a string
            // or a number, but the scale must be kept: 10.10 + 0.20 must print as 10.30, not 10.3.
            UnifySDK.execute("{\"api\":\"/sale\",\"orderAmount\":\"10.10\",\"tipAmount\":\"0.20\"}", "Allinpay", "127.0.0.1", terminal.port());
            assertEquals("10.30", new JSONObject(terminal.body).get("AMOUNT").toString());
        }
    }

    @Test
    void queryKeepsTransState() throws Exception {
        // The reply carries TRANS_STATE and TRANS_CHANNEL but no AMOUNT or BUSINESS_ID, so this
        // handler ignores the request.
        try (Terminal terminal = new Terminal(t -> "{\"REJCODE\":\"00\",\"REJMSG\":\"ok\",\"TRANS_STATE\":\"01\",\"TRANS_CHANNEL\":\"OCP\"}")) {
            UnifySDK.init("Allinpay", "127.0.0.1", terminal.port());
            JSONObject data = new JSONObject(UnifySDK.execute("{\"api\":\"/query/transaction\",\"orderNo\":\"O1\"}"))
                .getJSONObject("data");
            assertEquals("/trans/query", terminal.path);
            // transactionStatus must follow TRANS_STATE 01, not the successful REJCODE 00.
            assertEquals("01", data.getString("transactionStatus"));
            // paymentType is expected to be 06 even though the query request named no payment
            // type.
            assertEquals("06", data.getString("paymentType"));
        }
    }

    @Test
    void refundAddsRefundTipAndShortensOrigDate() throws Exception {
        try (Terminal terminal = new Terminal(UnifySDKExecuteTest::echo)) {
            UnifySDK.init("Allinpay", "127.0.0.1", terminal.port());
            // The amounts here are JSON numbers, not strings, and the refund and refund tip are
            // added the same way as sale and tip.
            JSONObject response = new JSONObject(UnifySDK.execute("{\"api\":\"/refund\",\"refundOrderAmount\":5,"
                + "\"refundTipAmount\":0.5,\"origTransDate\":\"20261217\",\"currency\":\"USD\"}"));
            JSONObject sent = new JSONObject(terminal.body);
            // 5 + 0.5 = 5.50 yuan, which is sent as 550 cents.
            assertEquals("550", sent.getString("AMOUNT"));
            // The eight-digit original date is cut to its last four characters.
            assertEquals("1217", sent.getString("ORIG_DATE"));
            // A currency in the request overrides the HKD that the sale test gets by default.
            assertEquals("USD", sent.getString("CURRENCY"));
            assertEquals("08", response.getJSONObject("data").getString("transactionType"));
            // The unified reply reports the refund total including the tip, in yuan.
            assertEquals("5.50", response.getJSONObject("data").getString("refundOrderAmount"));
        }
    }

    @Test
    void channelIpAndPortGivenPerCall() throws Exception {
        try (Terminal terminal = new Terminal(UnifySDKExecuteTest::echo)) {
            // There is no init call here; the channel, IP and port on the call are enough for a
            // one-off request.
            String response = UnifySDK.execute("{\"api\":\"/revoke\",\"orderAmount\":\"2.00\"}",
                "Allinpay", "127.0.0.1", terminal.port());
            assertEquals("02", new JSONObject(response).getJSONObject("data").getString("transactionType"));
            assertEquals("/trans/void", terminal.path);
            // The per-call form must not set the global state that init sets.
            assertFalse(UnifySDK.isInitialized());
        }
    }

    @Test
    void firstCallInitialisesFromRequest() throws Exception {
        try (Terminal terminal = new Terminal(UnifySDKExecuteTest::echo)) {
            // Without init, the channel and terminal address can also come inside the request
            // JSON, where posPort is a string.
            String response = UnifySDK.execute("{\"api\":\"/sale\",\"orderAmount\":\"1.00\",\"channel\":\"Allinpay\","
                + "\"posIp\":\"127.0.0.1\",\"posPort\":\"" + terminal.port() + "\"}");
            assertEquals("00", new JSONObject(response).getString("code"));
            // Unlike the per-call form, this path leaves the SDK initialised for later calls.
            assertTrue(UnifySDK.isInitialized());
        }
    }

    @Test
    void envSendsToEnvironmentBaseUrl() throws Exception {
        try (Terminal terminal = new Terminal(t -> "{\"rc\":\"00\"}")) {
            // environments maps an environment name to a base URL, the api path /pay is appended
            // to that URL, and responseMapping renames rc to code.
            UnifySDK.injectChannelConfig("EnvChannel", "{\"channelName\":\"EnvChannel\",\"environments\":{\"test\":\""
                + terminal.url() + "/gw\"},\"apis\":{\"/sale\":{\"api\":\"/pay\"}},\"responseMapping\":{\"rc\":\"code\"}}");
            // _env picks the environment, so no IP or port is needed; the request goes to the
            // terminal URL.
            String response = UnifySDK.execute("{\"api\":\"/sale\",\"_env\":\"test\"}", "EnvChannel");
            assertEquals("00", new JSONObject(response).getString("code"));
            // The path is the base path /gw followed by the api /pay.
            assertEquals("/gw/pay", terminal.path);
        }
    }

    @Test
    void customCommunicationClient() throws Exception {
        JSONObject[] seen = new JSONObject[1];
        // The client takes the place of the network call. It receives url, mapped params, config
        // and method, and its return value is treated as the channel reply, so port 1 below is
        // never contacted.
        UnifySDK.setCommunicationClient((url, params, config, method) -> {
            seen[0] = params;
            return new JSONObject().put("REJCODE", "00").put("AMOUNT", params.getString("AMOUNT"));
        });
        String response = UnifySDK.execute("{\"api\":\"/sale\",\"orderAmount\":\"3.00\"}", "Allinpay", "127.0.0.1", "1");
        // The client sees mapped parameters, so 3.00 yuan arrives as 300 cents.
        assertEquals("300", seen[0].getString("AMOUNT"));
        // The returned AMOUNT of 300 cents is mapped back to 3.00 in data.orderAmount.
        assertEquals("3.00", new JSONObject(response).getJSONObject("data").getString("orderAmount"));
    }

    @Test
    void customMiddlewareAndTransformer() throws Exception {
        // The transform type named reverse is registered globally, and the injected config below
        // refers to it by name.
        TransformRegistry.register("reverse", (value, config) -> new StringBuilder(value.toString()).reverse().toString());
        // Middleware is keyed by channel name, so this one runs only for MwChannel.
        MiddlewareRegistry.register(new ChannelMiddleware() {
            public String getChannelName() {
                return "MwChannel";
            }

            public JSONObject beforeRequest(String api, JSONObject params, JSONObject original, ChannelConfig config) {
                // The returned object is what gets sent, so stamp reaches the terminal together
                // with the mapped fields.
                return params.put("stamp", "before");
            }

            public JSONObject afterResponse(String api, JSONObject response, JSONObject raw, ChannelConfig config) {
                // raw is the channel reply before response mapping, and its echo field holds the
                // body the terminal received.
                return response.put("raw", raw.getString("echo"));
            }
        });
        // The terminal wraps the body it received in an echo field, which lets the test read the
        // exact request back through the response.
        try (Terminal terminal = new Terminal(t -> new JSONObject().put("echo", t.body).toString())) {
            UnifySDK.injectChannelConfig("MwChannel", "{\"channelName\":\"MwChannel\",\"apis\":{\"/sale\":{\"api\":\"/pay\","
                + "\"requestParams\":[{\"from\":\"orderNo\",\"to\":\"no\",\"transform\":{\"type\":\"reverse\"}}]}}}");
            JSONObject response = new JSONObject(UnifySDK.execute("{\"api\":\"/sale\",\"orderNo\":\"abc\"}",
                "MwChannel", "127.0.0.1", terminal.port()));
            JSONObject sent = new JSONObject(response.getString("raw"));
            // The registered transform reverses abc into cba.
            assertEquals("cba", sent.getString("no"));
            assertEquals("before", sent.getString("stamp"));
        } finally {
            // Unregistering in finally removes the MwChannel middleware even when an assertion
            // fails.
            MiddlewareRegistry.unregister("MwChannel");
        }
    }

    @Test
    void errorCodes() throws Exception {
        // An unknown channel name and a one-argument execute without init both give 96.
        assertEquals("96", code(UnifySDK.execute("{\"api\":\"/sale\"}", "NoSuchChannel", "127.0.0.1")));
        assertEquals("96", code(UnifySDK.execute("{\"api\":\"/sale\"}")));
        String refused = TestSupport.freePort();
        // The same port is used for three calls. A bad api and unparsable JSON give 97 while a
        // well-formed sale gives 98, so the 97 checks happen before any connection is made.
        assertEquals("97", code(UnifySDK.execute("{\"api\":\"/unknown\"}", "Allinpay", "127.0.0.1", refused)));
        assertEquals("97", code(UnifySDK.execute("not json", "Allinpay", "127.0.0.1", refused)));
        assertEquals("98", code(UnifySDK.execute("{\"api\":\"/sale\",\"orderAmount\":1}", "Allinpay", "127.0.0.1", refused)));
        // slow answers after 1500 ms, and failing's handler returns null.
        try (Terminal slow = new Terminal(t -> {
            sleep(1500);
            return "{}";
        }); Terminal failing = new Terminal(t -> null)) {
            // A _readTimeout of 200 ms in the request is shorter than the 1500 ms delay, so the
            // read times out and the call gives 99.
            assertEquals("99", code(UnifySDK.execute("{\"api\":\"/sale\",\"_readTimeout\":200}", "Allinpay", "127.0.0.1", slow.port())));
            assertEquals("96", code(UnifySDK.execute("{\"api\":\"/sale\"}", "Allinpay", "127.0.0.1", failing.port())));
        }
    }

    @Test
    void configTimeoutsAndDynamicTimeouts() throws Exception {
        // SlowChannel reads for up to 5000 ms, but a dynamic condition lowers that to 200 ms for
        // /sale when paymentType is 04.
        UnifySDK.injectChannelConfig("SlowChannel", "{\"channelName\":\"SlowChannel\",\"config\":{\"timeouts\":{\"readTimeout\":5000,"
            + "\"dynamicTimeouts\":{\"conditions\":[{\"api\":\"/sale\",\"condition\":{\"field\":\"paymentType\",\"value\":\"04\"},"
            + "\"readTimeout\":200}]}}},\"apis\":{\"/sale\":{\"api\":\"/pay\"}},\"responseMapping\":{\"rc\":\"code\"}}");
        UnifySDK.injectChannelConfig("QuickChannel", "{\"channelName\":\"QuickChannel\",\"config\":{\"timeouts\":{\"readTimeout\":200}},"
            + "\"apis\":{\"/sale\":{\"api\":\"/pay\"}},\"responseMapping\":{\"rc\":\"code\"}}");
        // The terminal answers after 800 ms, which is longer than 200 ms and shorter than 5000 ms.
        try (Terminal slow = new Terminal(t -> {
            sleep(800);
            return "{\"rc\":\"00\"}";
        })) {
            // paymentType 04 matches the condition, and since 200 ms < 800 ms the call times out
            // with 99.
            assertEquals("99", code(UnifySDK.execute("{\"api\":\"/sale\",\"paymentType\":\"04\"}", "SlowChannel", "127.0.0.1", slow.port())));
            // paymentType 01 does not match, so the 5000 ms default applies and rc 00 is mapped to
            // code.
            assertEquals("00", code(UnifySDK.execute("{\"api\":\"/sale\",\"paymentType\":\"01\"}", "SlowChannel", "127.0.0.1", slow.port())));
            // QuickChannel's fixed 200 ms read timeout applies to every call.
            assertEquals("99", code(UnifySDK.execute("{\"api\":\"/sale\"}", "QuickChannel", "127.0.0.1", slow.port())));
        }
    }

    /**
     * getString throws when the response has no code, which fails the calling test.
     */
    static String code(String response) {
        return new JSONObject(response).getString("code");
    }

    /**
     * On interruption the interrupt flag is restored rather than lost, so the handler thread can
     * still see it.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
