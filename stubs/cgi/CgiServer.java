/*
 * Stand-in for the app's CGI server, run as its own process from the project's root:
 *
 *     java stubs/cgi/CgiServer.java 8080
 *
 * It serves reg.cgi, logon.cgi, advice.cgi, eatdiscount.cgi and eat.cgi on 127.0.0.1 at the
 * given port, from the data files beside it (restaurants.tsv, coupons.tsv). Accounts and feedback
 * are kept in memory. Replies are written in GBK, as the app reads them. Query values are decoded
 * as the app encodes them: user, passwd, qq, mobile and sina in UTF-8 (Uri.encode), the others in
 * GBK. Each request is printed, in UTF-8, as a line "REQUEST <path> <decoded query>".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CgiServer {
	private static final Charset GBK = Charset.forName("GBK");
	private static final List<String> UTF8_KEYS = List.of("user", "passwd", "qq", "mobile", "sina");

	private static final List<Map<String, String>> accounts = new ArrayList<Map<String, String>>();
	private static final List<String[]> advices = new ArrayList<String[]>();
	private static List<String[]> restaurants;
	private static List<String[]> coupons;

	public static void main(String[] args) throws IOException {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		int port = Integer.parseInt(args[0]);
		Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/cgi");
		restaurants = readRows(dataDir.resolve("restaurants.tsv"));
		coupons = readRows(dataDir.resolve("coupons.tsv"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cgi-bin/", CgiServer::handle);
		server.start();
		System.out.println("LISTENING " + port);
	}

	private static List<String[]> readRows(Path file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isEmpty())
				rows.add(line.split("\t", -1));
		}
		return rows;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (rawQuery == null)
			return params;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(key, URLDecoder.decode(value, UTF8_KEYS.contains(key) ? StandardCharsets.UTF_8 : GBK));
		}
		return params;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
		System.out.println("REQUEST " + path + " " + params);

		String body;
		int status = 200;
		synchronized (CgiServer.class) {
			switch (path) {
			case "/cgi-bin/reg.cgi":
				body = register(params);
				break;
			case "/cgi-bin/logon.cgi":
				body = logon(params);
				break;
			case "/cgi-bin/advice.cgi":
				body = advice(params);
				break;
			case "/cgi-bin/eatdiscount.cgi":
				body = page(eatDiscount(params));
				break;
			case "/cgi-bin/eat.cgi":
				body = page(eat(params));
				break;
			default:
				status = 404;
				body = "not found";
			}
		}

		byte[] bytes = body.getBytes(GBK);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=GBK");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String success() {
		return "<html><head></head>SUCCESS<body></body></html>";
	}

	private static String refuse(String reason) {
		return "<html><head></head>ERRO:" + reason + "<body></body></html>";
	}

	private static String page(StringBuilder rows) {
		return "<html><head></head><body>" + rows + "</body></html>";
	}

	private static String value(Map<String, String> params, String key) {
		String value = params.get(key);
		return value == null ? "" : value.trim();
	}

	private static String register(Map<String, String> params) {
		String[] logins = { "qq", "mobile", "sina" };
		boolean any = false;
		for (String login : logins) {
			String given = value(params, login);
			if (given.isEmpty())
				continue;
			any = true;
			for (Map<String, String> account : accounts) {
				if (given.equals(account.get(login)))
					return refuse("该账号已注册");
			}
		}
		if (!any)
			return refuse("QQ、手机号和微博至少填写一项");

		Map<String, String> account = new LinkedHashMap<String, String>();
		for (String key : new String[] { "qq", "mobile", "sina", "usern", "passwd" }) {
			account.put(key, value(params, key));
		}
		accounts.add(account);
		return success();
	}

	private static String logon(Map<String, String> params) {
		String user = value(params, "user");
		if (!user.isEmpty()) {
			for (Map<String, String> account : accounts) {
				for (String key : new String[] { "qq", "mobile", "sina", "usern" }) {
					if (user.equals(account.get(key))) {
						return account.get("passwd").equals(value(params, "passwd")) ? success() : refuse("密码错误");
					}
				}
			}
		}
		return refuse("用户不存在");
	}

	private static String advice(Map<String, String> params) {
		String content = value(params, "content");
		if (content.isEmpty())
			return refuse("建议内容为空");

		advices.add(new String[] { value(params, "user"), content });
		return success();
	}

	// Columns: name, city, coupon, date, url, money, reserve, address, telephone.
	private static StringBuilder eatDiscount(Map<String, String> params) {
		String city = value(params, "city");
		String eatery = value(params, "eatery");
		StringBuilder rows = new StringBuilder();
		for (String[] coupon : coupons) {
			if (coupon[1].equals(city) && coupon[0].contains(eatery))
				rows.append("value:").append(String.join("\t", coupon)).append("<br/>");
		}
		return rows;
	}

	// Columns: name, address, id, phone, feature, longitude, latitude, discount, deadline, url.
	// A restaurant lies within dis kilometres when it does so north-south and east-west alike.
	private static StringBuilder eat(Map<String, String> params) {
		double lng = Double.parseDouble(value(params, "lng"));
		double lat = Double.parseDouble(value(params, "lat"));
		double dis = Double.parseDouble(value(params, "dis"));
		double kmLat = 1 / 111.32;
		double kmLng = kmLat / Math.cos(Math.toRadians(lat));
		StringBuilder rows = new StringBuilder();
		for (String[] restaurant : restaurants) {
			double dLng = Math.abs(Double.parseDouble(restaurant[5]) - lng);
			double dLat = Math.abs(Double.parseDouble(restaurant[6]) - lat);
			if (dLng <= dis * kmLng && dLat <= dis * kmLat)
				rows.append("value:").append(String.join("\t", restaurant)).append("<br/>");
		}
		return rows;
	}
}
