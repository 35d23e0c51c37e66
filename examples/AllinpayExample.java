/*
 * Runs an end-to-end demonstration against a POS terminal listening on the local machine. It
 * points the remote channel list at the same port and initialises the SDK for the Allinpay
 * channel. It then executes a sale with a tip, followed by a refund and a revoke that reuse the
 * sale's reference number, trace number and date. Last come a query and an unsupported API. Each
 * call prints its unified response string.
 */
import com.briderel.payment.sdk.pos.UnifySDK;

import java.util.logging.LogManager;

import org.json.JSONObject;

/**
 * 示例：对本机的通联POS终端替身（stubs/AllinpayPosTerminal.java）执行消费（含小费）、退款、撤销、查询，
 * 以及一个不支持的API，打印每个统一响应。
 */
public class AllinpayExample {

    public static void main(String[] args) {
        // Resetting the log manager removes every handler, so only the printed responses reach the
        // console.
        LogManager.getLogManager().reset(); // 关闭SDK日志，只打印统一响应
        // The port defaults to 8899 when no argument is given. The same port serves both the
        // channel list and the terminal.
        String port = args.length > 0 ? args[0] : "8899";
        // 远程配置列表地址指向本机，init 启动的后台下载不访问外部地址
        UnifySDK.setChannelListUrl("http://127.0.0.1:" + port + "/channelList.json");
        UnifySDK.init("Allinpay", "127.0.0.1", port);

        JSONObject sale = run("消费", "{\"api\":\"/sale\",\"orderNo\":\"ORD20261217001\",\"orderAmount\":\"10.00\","
            + "\"tipAmount\":\"1.50\",\"paymentType\":\"01\"}");
        // getJSONObject throws when the sale response has no data object, so every later call
        // depends on the sale having produced one.
        JSONObject saleData = sale.getJSONObject("data");
        run("退款", "{\"api\":\"/refund\",\"refundNo\":\"RFD20261217001\",\"refundOrderAmount\":\"5.00\","
            + "\"origReferenceNo\":\"" + saleData.optString("referenceNo") + "\",\"origTransDate\":\"" + saleData.optString("transDate") + "\"}");
        // The revoke amount 11.50 is the sale amount 10.00 plus the 1.50 tip.
        run("撤销", "{\"api\":\"/revoke\",\"orderAmount\":\"11.50\",\"origTraceNo\":\"" + saleData.optString("traceNo")
            + "\",\"origTransDate\":\"" + saleData.optString("transDate") + "\"}");
        run("查询", "{\"api\":\"/query/transaction\",\"orderNo\":\"ORD20261217001\"}");
        run("未知API", "{\"api\":\"/unknown\"}");
    }

    private static JSONObject run(String name, String request) {
        String response = UnifySDK.execute(request);
        System.out.println(name + ": " + response);
        // The response is parsed as JSON, so a response that is not JSON makes run throw.
        return new JSONObject(response);
    }
}
