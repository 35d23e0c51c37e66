/*
 * Tests SignUtil's signing string and its RSA2 and MD5 sign and verify round trips using the
 * TestSupport key pair. It also covers signing a JSON string and DateUtil and FormatUtils
 * conversions, including concurrent use of one shared date format.
 */
package com.briderel.payment.sdk.utils;

import static com.briderel.payment.sdk.TestSupport.PRIVATE_KEY;
import static com.briderel.payment.sdk.TestSupport.PUBLIC_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 签名工具与日期格式工具
 */
class UtilsTest {

    /**
     * The map includes an empty value and fileData so the tests can check that both are left out
     * of the signing string.
     */
    private static Map<String, Object> params() {
        Map<String, Object> map = new HashMap<>();
        map.put("orderNo", "N1");
        map.put("amount", "100");
        map.put("empty", "");
        map.put("fileData", "skip");
        return map;
    }

    @Test
    void signatureStringIsSortedAndSkipsSignEmptyAndFileData() {
        Map<String, Object> map = params();
        map.put("sign", "x");
        // Keys are sorted, and sign, the empty value and fileData are all dropped.
        assertEquals("amount=100&orderNo=N1", SignUtil.getSignatureStr(map, "sign"));
    }

    @Test
    void rsa2AndMd5SignThenVerify() throws Exception {
        // For each type the map is signed and verified, then must fail to verify once amount
        // changes from 100 to 101; verify reports failure by throwing.
        for (String type : new String[]{"RSA2", "MD5"}) {
            Map<String, Object> map = params();
            map.put("sign", SignUtil.sign(map, "UTF-8", "sign", PRIVATE_KEY, type));
            SignUtil.verify(map, "UTF-8", "sign", PUBLIC_KEY, type);
            map.put("amount", "101");
            assertThrows(Exception.class, () -> SignUtil.verify(map, "UTF-8", "sign", PUBLIC_KEY, type));
        }
        // With MD5 and a null key, the signature equals the plain MD5 of the sorted signing
        // string.
        assertEquals(MD5Util.getMd5("amount=100&orderNo=N1"), SignUtil.sign(params(), "UTF-8", "sign", null, "MD5"));

        Map<String, Object> local = params();
        // This uses sign without a type argument, paired with localVerify.
        local.put("sign", SignUtil.sign(local, "UTF-8", "sign", PRIVATE_KEY));
        SignUtil.localVerify(local, "UTF-8", "sign", PUBLIC_KEY);
        local.put("orderNo", "N2");
        assertThrows(Exception.class, () -> SignUtil.localVerify(local, "UTF-8", "sign", PUBLIC_KEY));
    }

    @Test
    void signJsonStringSignsJsonWithoutSignField() throws Exception {
        JSONObject json = new JSONObject("{\"b\":2,\"a\":\"1\",\"sign\":\"old\"}");
        // The signature must verify over the JSON with the sign field removed.
        String sign = SignUtil.signJsonString(json.toString(), "sign", PRIVATE_KEY, "RSA2");
        json.remove("sign");
        assertTrue(RSA2Util.verify256(json.toString().getBytes(StandardCharsets.UTF_8), sign, PUBLIC_KEY));
        // An empty string is rejected rather than signed.
        assertThrows(IllegalArgumentException.class, () -> SignUtil.signJsonString("", "sign", PRIVATE_KEY, "RSA2"));
    }

    @Test
    void dateAndFormatHelpers() throws Exception {
        // Adding 60 seconds to 23:59:30 on a year's last day rolls over to 00:00:30 on the next
        // year's first day, and the output has no separators.
        assertEquals("20270101000030",
            DateUtil.formatTime("2026-12-31 23:59:30", DateUtil.datetimeFormat, DateUtil.datetimeFormats, 60));
        // A date without separators is parsed with dateFormats and printed with slashes using
        // dateFormat2.
        assertEquals("2026/12/31", DateUtil.date2TimeString(DateUtil.dateFormat2,
            DateUtil.timeString2Date(DateUtil.dateFormats, "20261231")));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), FormatUtils.year());
        assertEquals(6, FormatUtils.f12().length());

        // 多个线程同时使用同一个格式化器
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        // Each of four threads round-trips its own day 2000 times through the shared dateFormats,
        // and one wrong result ends that thread's loop and fails the test.
        for (int t = 1; t <= 4; t++) {
            String day = "2026120" + t;
            results.add(pool.submit(() -> {
                boolean same = true;
                for (int i = 0; i < 2000 && same; i++) {
                    same = day.equals(DateUtil.date2TimeString(DateUtil.dateFormats, DateUtil.timeString2Date(DateUtil.dateFormats, day)));
                }
                return same;
            }));
        }
        for (Future<Boolean> result : results) {
            // get rethrows any exception from a task, which also fails the test.
            assertTrue(result.get());
        }
        pool.shutdown();
    }
}
