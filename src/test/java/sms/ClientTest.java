/*
 * Checks each Client method against a local one-handler HTTP server that the JVM uses as its HTTP
 * proxy, so every plain-HTTP request Client makes lands there whatever host it names. The handler
 * stores the last request path and decoded form in static fields, which check reads right after
 * each call. That shared state assumes one request per call and tests that run one at a time.
 * Every request gets the same ANSWER, so the tests compare return values with parts of it.
 */
package sms;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * 通过本机代理指向测试服务器，检查 Client 各接口提交的表单与返回值
 */
public class ClientTest {
	/**
	 * The test expects Client to return the error code -3 from most methods, and the message text
	 * from QueryBalance and main.
	 */
	private static final String ANSWER = "<response><error>-3</error><message>余额 12</message></response>";
	private static HttpServer server;
	private static String path;
	private static Map<String, String> form;
	private final Client client = new Client("KEY", "密码");

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 picks a free port on loopback; the chosen port is read back for the proxy
		// setting.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			path = ex.getRequestURI().getPath();
			form = new HashMap<String, String>();
			// The \A delimiter makes the whole body a single token; an empty body has no token and
			// next would throw.
			String body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			for (String pair : body.split("&")) {
				// Limit 2 keeps any later '=' inside the value.
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			byte[] out = ANSWER.getBytes("UTF-8");
			// The length is the byte count, not the character count, because the Chinese text
			// takes several UTF-8 bytes per character.
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * Extra arguments are name/value pairs, checked two at a time, with the field name as the
	 * failure message.
	 */
	private static void check(String action, String... fields) {
		assertEquals("/sdkproxy/" + action + ".action", path);
		assertEquals("KEY", form.get("cdkey"));
		assertEquals("密码", form.get("password"));
		for (int i = 0; i < fields.length; i += 2) {
			assertEquals(fields[i], fields[i + 1], form.get(fields[i]));
		}
	}

	@Test
	public void smsSend() {
		assertEquals("-3", client.SmsSend("13800000000", "你好", "1", "2"));
		// The test expects seqid and addserial to go out empty even though 1 and 2 are passed.
		check("sendsms", "phone", "13800000000", "message", "你好", "seqid", "", "addserial", "");
	}

	@Test
	public void regist() {
		assertEquals("-3", client.Regist());
		check("regist");
	}

	@Test
	public void registDetailInfo() {
		assertEquals("-3", client.RegistDetailInfo("公司", "张三", "010", "138", "a@b.c", "020", "北京", "100000"));
		check("registdetailinfo", "ename", "公司", "linkman", "张三", "phonenum", "010", "mobile", "138", "email",
				"a@b.c", "fax", "020", "address", "北京", "postcode", "100000");
	}

	@Test
	public void logout() {
		assertEquals("-3", client.Logout());
		check("logout");
	}

	@Test
	public void sendTimeSms() {
		Calendar time = Calendar.getInstance();
		// The set fields fill every digit of yyyyMMddHHmmss; leftover milliseconds from now are
		// not part of that format.
		time.set(2026, Calendar.DECEMBER, 24, 9, 5, 7);
		assertEquals("-3", client.SendTimeSms("138,139", "你好", time.getTime(), "1", "2"));
		check("sendtimesms", "phone", "138,139", "message", "【示例平台】你好", "sendtime", "20261224090507", "seqid", "",
				"addserial", "");
	}

	@Test
	public void getmo() {
		// Getmo and GetReport are expected to return the raw XML, unlike the others.
		assertEquals(ANSWER, client.Getmo());
		check("getmo");
	}

	@Test
	public void queryBalance() {
		assertEquals("余额 12", client.QueryBalance());
		check("querybalance");
	}

	@Test
	public void chargeUp() {
		assertEquals("-3", client.ChargeUp("C1", "P1"));
		check("chargeup", "cardno", "C1", "cardpass", "P1");
	}

	@Test
	public void changePassword() {
		assertEquals("-3", client.ChangePassword("新密码"));
		check("changepassword", "newPassword", "新密码");
	}

	@Test
	public void getReport() {
		assertEquals(ANSWER, client.GetReport());
		check("getreport");
	}

	@Test
	public void mainPrintsBalance() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// UTF-8 on both sides lets the Chinese balance text compare exactly; finally restores
		// stdout even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Client.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("余额 12" + System.lineSeparator(), out.toString("UTF-8"));
		assertEquals("/sdkproxy/querybalance.action", path);
		assertEquals("YOUR_CDKEY", form.get("cdkey"));
	}

	@Test
	public void unreachableServerGivesEmpty() throws Exception {
		// Binding and then closing gives a loopback port with no listener, so the proxy connection
		// is refused and Client is expected to return an empty string.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			assertEquals("", client.Regist());
		} finally {
			// Restoring the port in finally keeps later tests pointed at the server, whichever
			// order they run in.
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
	}
}
