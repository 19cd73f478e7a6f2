/*
 * Wraps an HTTP form-post SMS service. Each public method builds a parameter map that starts with
 * the cdkey and password held in the instance, posts it to one fixed endpoint through
 * HttpClientUtils.sendPostRequest, and reduces the reply to one string. Most calls keep the text
 * of the last error element, QueryBalance keeps the last message element, and Getmo and GetReport
 * return the raw body. Any exception is printed and turned into an empty string, so these methods
 * never throw to callers. The credentials pair is the only shared state, and ChangePassword can
 * replace it for all later calls.
 */
package sms;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Client {
	/**
	 * 接口序列号
	 */
	private String cdkey;
	/**
	 * 密码
	 */
	private String password;

	/**
	 * 构造函数
	 * 
	 * @param cdkey
	 *            接口序列号
	 * @param password
	 *            密码
	 */
	public Client(String cdkey, String password) {
		// The credentials are stored without checks and copied into every request map, so a null
		// here reaches every call.
		this.cdkey = cdkey;
		this.password = password;
	}

	/**
	 * 发送短信
	 * 
	 * @return 返回内容中 error 标签的值，出错时为空串
	 */
	public String SmsSend(String phone, String message, String seqid, String addserial) {
		String url = "http://sdk4report.eucp.b2m.cn:8080/sdkproxy/sendsms.action";

		Map<String, String> map = new HashMap<String, String>();
		map.put("cdkey", this.cdkey);
		map.put("password", this.password);
		map.put("phone", phone);
		map.put("message", message);
		map.put("seqid", "");
		map.put("addserial", "");
		String me = "";

		try {
			me = HttpClientUtils.sendPostRequest(url, map);

			// The matcher keeps the original reply, so reassigning me inside the loop does not
			// change what is scanned. With several error elements the last one wins. With none, me
			// stays as the whole raw reply rather than an empty string.
			Pattern pattern = Pattern.compile("<error>(.*)</error>");
			Matcher matcher = pattern.matcher(me);

			while (matcher.find()) {
				me = matcher.group(1);
			}
		} catch (Exception e) {
			// Network or parsing failures collapse to an empty string after the stack trace is
			// printed.
			me = "";
			e.printStackTrace();
		}

		return me;

	}

	/**
	 * 用户注册
	 * 
	 * @return 返回内容中 error 标签的值，出错时为空串
	 */
	public String Regist() {
		// Only the stored credentials are sent, and the reply is reduced the same way as in
		// SmsSend.
		String url = "http://sdk4report.eucp.b2m.cn:8080/sdkproxy/regist.action";

		Map<String, String> map = new HashMap<String, String>();
		map.put("cdkey", this.cdkey);
		map.put("password", this.password);
		String me = "";
		try {
			me = HttpClientUtils.sendPostRequest(url, map);
			Pattern pattern = Pattern.compile("<error>(.*)</error>");
			Matcher matcher = pattern.matcher(me);
			while (matcher.find()) {
				me = matcher.group(1);
			}
		} catch (Exception e) {
			me = "";
			e.printStackTrace();
		}

		return me;
	}

	/**
	 * 完善客户信息
	 * 
	 * @param ename
	 *            企业名称
	 * @param linkman
	 *            联系人
	 * @param phonenum
	 *            联系电话
	 * @param mobile
	 *            手机号码
	 * @param email
	 *            电子邮箱
	 * @param fax
	 *            传真
	 * @param address
	 *            联系地址
	 * @param postcode
	 *            邮政编码
	 * @return 返回内容中 error 标签的值，出错时为空串
	 */
	public String RegistDetailInfo(String ename, String linkman, String phonenum, String mobile, String email,
			String fax, String address, String postcode) {
		String url = "http://sdk4report.eucp.b2m.cn:8080/sdkproxy/registdetailinfo.action";

		// Every detail field goes in under its own key even when null, since HashMap accepts null
		// values; how a null is encoded is left to sendPostRequest.
		Map<String, String> map = new HashMap<String, String>();
		map.put("cdkey", this.cdkey);
		map.put("password", this.password);
		map.put("linkman", linkman);
		map.put("ename", ename);
		map.put("mobile", mobile);
		map.put("phonenum", phonenum);
		map.put("email", email);
		map.put("fax", fax);
		map.put("address", address);
		map.put("postcode", postcode);

		String me = "";
		try {
			me = HttpClientUtils.sendPostRequest(url, map);
			Pattern pattern = Pattern.compile("<error>(.*)</error>");
			Matcher matcher = pattern.matcher(me);
			while (matcher.find()) {
				me = matcher.group(1);
			}
		} catch (Exception e) {
			me = "";
			e.printStackTrace();
		}
		return me;

	}

	/**
	 * 序列号注销
	 * 
	 * @return 返回内容中 error 标签的值，出错时为空串
	 */
	public String Logout() {
		// Only the stored credentials are sent. The instance keeps them afterwards, so nothing
		// here stops later calls on the same object.
		String url = "http://sdk4report.eucp.b2m.cn:8080/sdkproxy/logout.action";

		Map<String, String> map = new HashMap<String, String>();
		map.put("cdkey", this.cdkey);
		map.put("password", this.password);
		String me = "";
		try {
			me = HttpClientUtils.sendPostRequest(url, map);
			Pattern pattern = Pattern.compile("<error>(.*)</error>");
			Matcher matcher = pattern.matcher(me);
			while (matcher.find()) {
				me = matcher.group(1);
			}
		} catch (Exception e) {
			me = "";
			e.printStackTrace();
		}

		return me;
	}

	/**
	 * 定时发送短信(国内)
	 * 
	 * @param phone
	 *            接收短信的手机号码
	 * @param message
	 *            短信内容，发送时前面加上签名
	 * @param sendtime
	 *            短信发送时间
	 * @param seqid
	 *            未使用，总是提交空值
	 * @param addserial
	 *            未使用，总是提交空值
	 * @return 返回内容中 error 标签的值，出错时为空串
	 */
	public String SendTimeSms(String phone, String message, Date sendtime, String seqid, String addserial) {
		String url = "http://sdk4report.eucp.b2m.cn:8080/sdkproxy/sendtimesms.action";

		// A fixed signature in brackets is prepended here, so the text sent is longer than
		// message. SmsSend adds no such prefix.
		String msg = "【示例平台】" + message;

		Map<String, String> map = new HashMap<String, String>();
		map.put("cdkey", this.cdkey);
		map.put("password", this.password);
		map.put("phone", phone);
		map.put("message", msg);
		// The time goes out as 14 digits, year through second with no separators; for example,
		// 14:05:09 on any day ends the value with 140509.
		map.put("sendtime", DateTUtils.format(sendtime, "yyyyMMddHHmmss"));
		map.put("seqid", "");
		map.put("addserial", "");

		String me = "";
		try {
			me = HttpClientUtils.sendPostRequest(url, map);
			Pattern pattern = Pattern.compile("<error>(.*)</error>");
			Matcher matcher = pattern.matcher(me);
			while (matcher.find()) {
				me = matcher.group(1);
			}
		} catch (Exception e) {
			me = "";
			e.printStackTrace();
		}
		return me;

	}

	/**
	 * 获取上行
	 * 
	 * @return 原始返回内容，出错时为空串
	 */
	public String Getmo() {
		// No parsing is done here. The caller gets the full reply body and must extract the
		// upstream records itself.
		String url = "http://sdk4report.eucp.b2m.cn:8080/sdkproxy/getmo.action";
		Map<String, String> map = new HashMap<String, String>();
		map.put("cdkey", this.cdkey);
		map.put("password", this.password);

		String me = "";
		try {
			me = HttpClientUtils.sendPostRequest(url, map);

		} catch (Exception e) {
			me = "";
			e.printStackTrace();
		}

		return me;
	}

	/**
	 * 查询余额
	 * 
	 * @return 返回内容中 message 标签的值，出错时为空串
	 */
	public String QueryBalance() {
		String url = "http://sdk4report.eucp.b2m.cn:8080/sdkproxy/querybalance.action";

		Map<String, String> map = new HashMap<String, String>();
		map.put("cdkey", this.cdkey);
		map.put("password", this.password);

		String me = "";
		try {
			me = HttpClientUtils.sendPostRequest(url, map);

			// The balance is read from the message element, not error. The same last-match and
			// no-match rules as in SmsSend apply.
			Pattern pattern = Pattern.compile("<message>(.*)</message>");
			Matcher matcher = pattern.matcher(me);

			while (matcher.find()) {
				me = matcher.group(1);
			}
		} catch (Exception e) {
			me = "";
			e.printStackTrace();

		}

		return me;
	}

	/**
	 * 充值
	 * 
	 * @param cardno
	 *            充值卡卡号
	 * @param cardpass
	 *            充值卡密码
	 * @return 返回内容中 error 标签的值，出错时为空串
	 */
	public String ChargeUp(String cardno, String cardpass) {
		String url = "http://sdk4report.eucp.b2m.cn:8080/sdkproxy/chargeup.action";

		Map<String, String> map = new HashMap<String, String>();
		map.put("cdkey", this.cdkey);
		map.put("password", this.password);
		// The card number and card password travel alongside the account credentials in the same
		// form body.
		map.put("cardno", cardno);
		map.put("cardpass", cardpass);

		String me = "";
		try {
			me = HttpClientUtils.sendPostRequest(url, map);
			Pattern pattern = Pattern.compile("<error>(.*)</error>");
			Matcher matcher = pattern.matcher(me);
			while (matcher.find()) {
				me = matcher.group(1);
			}
		} catch (Exception e) {
			me = "";
			e.printStackTrace();
		}

		return me;
	}

	/**
	 * 修改密码
	 * 
	 * @param newPassword
	 *            新密码
	 * @return 返回内容中 error 标签的值，出错时为空串
	 */
	public String ChangePassword(String newPassword) {
		String url = "http://sdk4report.eucp.b2m.cn:8080/sdkproxy/changepassword.action";

		Map<String, String> map = new HashMap<String, String>();
		map.put("cdkey", this.cdkey);
		map.put("password", this.password);
		map.put("newPassword", newPassword);

		String me = "";
		try {
			me = HttpClientUtils.sendPostRequest(url, map);
			Pattern pattern = Pattern.compile("<error>(.*)</error>");
			Matcher matcher = pattern.matcher(me);
			while (matcher.find()) {
				me = matcher.group(1);
			}
			// The stored password is replaced only when the extracted value is exactly "0". Any
			// other reply, including the empty string from an exception, keeps the old password,
			// so later calls keep sending it.
			if ("0".equals(me)) {
				this.password = newPassword;
			}
		} catch (Exception e) {
			me = "";
			e.printStackTrace();
		}
		return me;
	}

	/**
	 * 获取状态报告
	 * 
	 * @return 原始返回内容，出错时为空串
	 */
	public String GetReport() {
		// Like Getmo, this returns the unparsed reply, and an empty string only after an
		// exception.
		String url = "http://sdk4report.eucp.b2m.cn:8080/sdkproxy/getreport.action";
		Map<String, String> map = new HashMap<String, String>();
		map.put("cdkey", this.cdkey);
		map.put("password", this.password);

		String me = "";
		try {

			me = HttpClientUtils.sendPostRequest(url, map);

		} catch (Exception e) {
			me = "";

			e.printStackTrace();
		}

		return me;
	}

	/**
	 * 主函数
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		String cdk = "YOUR_CDKEY";
		String pwd = "YOUR_PASSWORD";

		try {
			// Only QueryBalance is exercised. The printed line is the message text, the raw reply
			// when no message element matched, or empty after a failure.
			Client client = new Client(cdk, pwd);

			String bl = client.QueryBalance();
			System.out.println(bl);

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}
}
