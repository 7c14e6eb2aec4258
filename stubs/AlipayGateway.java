/*
 * Stand-in for Alipay's batch payout query gateway, for runs and tests on this machine only:
 * Alipay's gateway can't be reached from here. It is not Alipay's code. JDK only; start it with
 *     java stubs/AlipayGateway.java PORT DATAFILE
 * The data file (see alipay-gateway.properties beside it) holds each partner's MD5 key and each batch.
 * A request is checked for its partner and sign; the answer's counts and sums are computed from the
 * batch's sub-orders and signed the way AlipayUserQueryUtil checks them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class AlipayGateway {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Alipay gateway stand-in on port " + args[0] + " with " + args[1]);
	}

	public static HttpServer start(int port, String dataFile) throws IOException {
		final Properties data = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			data.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// Every path gets this batch query answer here, whatever its service parameter; Alipay's
		// gateway chooses the interface by that service parameter.
		server.createContext("/", (HttpExchange exchange) -> {
			byte[] body = answer(data, params(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String answer(Properties data, Map<String, String> params) {
		String md5Key = data.getProperty("partner." + params.get("partner"));
		if (md5Key == null) {
			return error("ILLEGAL_PARTNER");
		}
		if (!sign(params, md5Key).equals(params.get("sign"))) {
			return error("ILLEGAL_SIGN");
		}
		String batch = "batch." + params.get("batch_no");
		if (!data.getProperty(batch + ".email", "").equals(params.get("email"))) {
			return error("NO_RECORD");
		}
		String resData = data.getProperty(batch + ".orders", "");
		int num = 0;
		int sucNum = 0;
		BigDecimal sum = BigDecimal.ZERO;
		BigDecimal succSum = BigDecimal.ZERO;
		for (String order : resData.split("\\|")) {
			String[] fields = order.split("\\^");
			if (fields.length < 5) {
				continue;
			}
			BigDecimal amt = new BigDecimal(fields[3]);
			num++;
			sum = sum.add(amt);
			if ("S".equals(fields[4])) {
				sucNum++;
				succSum = succSum.add(amt);
			}
		}
		Map<String, String> order = new TreeMap<String, String>();
		order.put("batch_status", data.getProperty(batch + ".status"));
		order.put("btn_num", String.valueOf(num));
		order.put("btn_suc_num", String.valueOf(sucNum));
		order.put("btn_sum", sum.movePointRight(2).toBigInteger().toString());// 单位为分
		order.put("btn_succ_sum", succSum.movePointRight(2).toBigInteger().toString());
		order.put("res_data", resData);
		StringBuilder xml = new StringBuilder("<is_success>T</is_success><response><order>");
		for (Map.Entry<String, String> entry : order.entrySet()) {
			xml.append('<').append(entry.getKey()).append('>').append(escape(entry.getValue()))
					.append("</").append(entry.getKey()).append('>');
		}
		xml.append("</order></response><sign>").append(sign(order, md5Key)).append("</sign><sign_type>MD5</sign_type>");
		return wrap(xml.toString());
	}

	/** MD5 over the sorted non-empty params but sign and sign_type, as k=v joined by &, then the key */
	static String sign(Map<String, String> params, String md5Key) {
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			String key = entry.getKey();
			if (key.equals("sign") || key.equals("sign_type") || entry.getValue() == null || entry.getValue().isEmpty()) {
				continue;
			}
			content.append(content.length() == 0 ? "" : "&").append(key).append('=').append(entry.getValue());
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content.append(md5Key).toString().getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> params(String rawQuery) throws IOException {
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	static String error(String code) {
		return wrap("<is_success>F</is_success><error>" + code + "</error>");
	}

	static String wrap(String content) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<alipay>" + content + "</alipay>\n";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
