/**
 * 替身（stub）：短信平台服务端的本机模拟，不是真实平台。数据只存在内存中，供无法连接平台时运行 Client。
 * 启动：java stubs/SmsServer.java PORT [CARDNO:CARDPASS:AMOUNT ...]
 * Client 以 -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT 把请求交给它。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public class SmsServer {
	/** 一个序列号的状态 */
	static class Account {
		String password;
		boolean registered;
		long balance;
		Map<String, String> details;
		StringBuilder reports = new StringBuilder(), mos = new StringBuilder();
	}

	static final Map<String, Account> accounts = new HashMap<>();
	/** 充值卡：卡号 -> {卡号, 密码, 金额} */
	static final Map<String, String[]> cards = new HashMap<>();
	static final Set<String> usedCards = new HashSet<>();

	public static void main(String[] args) throws IOException {
		for (int i = 1; i < args.length; i++) {
			String[] card = args[i].split(":");
			cards.put(card[0], card);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/sdkproxy/", SmsServer::handle);
		server.start();
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String action = ex.getRequestURI().getPath().replaceAll("^/sdkproxy/|\\.action$", "");
		String[] a = answer(action, f);
		byte[] body = ("<response><error>" + a[0] + "</error><message>" + a[1] + "</message></response>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** 按接口规则处理，返回 {错误码, 已转义的消息}；mo 代表手机回复，把上行排入该序列号的队列 */
	static String[] answer(String action, Map<String, String> f) {
		String cdkey = f.getOrDefault("cdkey", ""), password = f.getOrDefault("password", "");
		Account a = accounts.get(cdkey);
		if (action.equals("regist")) {
			if (cdkey.isEmpty()) return r(-1, "序列号为空");
			if (a == null) {
				a = new Account();
				a.password = password;
				accounts.put(cdkey, a);
			} else if (!a.password.equals(password)) return r(-2, "密码错误");
			a.registered = true;
			return r(0, "注册成功");
		}
		if (action.equals("mo")) {
			if (a == null) return r(-1, "序列号不存在");
			a.mos.append(element("mo", "phone", f.get("phone"), "content", f.get("message"), "time", now()));
			return r(0, "已收到上行");
		}
		if (a == null || !a.password.equals(password) || !a.registered) return r(-2, "序列号未注册或密码错误");
		switch (action) {
		case "logout":
			a.registered = false;
			return r(0, "注销成功");
		case "registdetailinfo":
			if (f.getOrDefault("ename", "").isEmpty()) return r(-3, "企业名称为空");
			a.details = f;
			return r(0, "信息已保存");
		case "changepassword":
			String newPassword = f.getOrDefault("newPassword", "");
			if (newPassword.isEmpty()) return r(-3, "新密码为空");
			a.password = newPassword;
			return r(0, "密码已修改");
		case "chargeup":
			String[] card = cards.get(f.getOrDefault("cardno", ""));
			if (card == null || !card[1].equals(f.get("cardpass")) || usedCards.contains(card[0])) return r(-4, "充值卡无效");
			usedCards.add(card[0]);
			a.balance += Long.parseLong(card[2]);
			return r(0, "充值成功");
		case "querybalance":
			return r(0, String.valueOf(a.balance));
		case "sendsms":
		case "sendtimesms":
			String phone = f.getOrDefault("phone", ""), sendtime = f.getOrDefault("sendtime", "");
			if (phone.trim().isEmpty() || f.getOrDefault("message", "").isEmpty()) return r(-3, "号码或内容为空");
			if (action.equals("sendtimesms") && !sendtime.matches("\\d{14}")) return r(-3, "发送时间格式应为 yyyyMMddHHmmss");
			String[] phones = phone.split(",");
			if (phones.length > a.balance) return r(-5, "余额不足");
			a.balance -= phones.length;
			String time = action.equals("sendtimesms") ? sendtime : now();
			for (String p : phones)
				a.reports.append(element("report", "phone", p.trim(), "time", time, "status", "DELIVRD"));
			return r(0, "发送成功");
		case "getreport":
		case "getmo":
			StringBuilder queue = action.equals("getmo") ? a.mos : a.reports;
			String text = queue.toString();
			queue.setLength(0);
			return new String[] { "0", text };
		default:
			return r(-9, "未知接口 " + action);
		}
	}

	/** 返回 {错误码, 转义后的文本}，成功时错误码为 0 */
	static String[] r(int code, String text) {
		return new String[] { String.valueOf(code), escape(text) };
	}

	/** 生成 &lt;name&gt;&lt;k&gt;v&lt;/k&gt;...&lt;/name&gt;，值已转义 */
	static String element(String name, String... kv) {
		StringBuilder s = new StringBuilder("<" + name + ">");
		for (int i = 0; i < kv.length; i += 2)
			s.append('<').append(kv[i]).append('>').append(escape(kv[i + 1])).append("</").append(kv[i]).append('>');
		return s.append("</").append(name).append('>').toString();
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
