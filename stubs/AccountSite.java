/*
 * Stand-in for the carrier's account website, which can't be reached from here. It serves the
 * login page, checks the login against an account file, and shows that account's usage page to a
 * logged-in session. Run: java stubs/AccountSite.java PORT stubs/account.properties
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class AccountSite {
    static final String LOGIN = "/personal/wireless/manage.html";
    static final String USAGE = "/personal/wireless/usage.html";
    static final String FIELDS[] = { "MINUTES IN PLAN", "OFF-PEAK-OPTION", "WIRELESS WEB MESSAGES" };
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MMM dd, yyyy h:mm a", Locale.US);

    Properties account = new Properties();
    Set<String> sessions = new HashSet<String>();

    public static void main(String args[]) throws Exception {
	AccountSite site = new AccountSite();
	try (FileReader in = new FileReader(args[1])) {
	    site.account.load(in);
	}
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
	server.createContext("/", site::handle);
	server.start();
	System.out.println("Account site on http://127.0.0.1:" + args[0] + LOGIN);
    }

    void handle(HttpExchange ex) throws java.io.IOException {
	String path = ex.getRequestURI().getPath();
	String page;
	if (path.equals(LOGIN) && ex.getRequestMethod().equals("POST")) {
	    HashMap<String, String> form = readForm(ex.getRequestBody());
	    if (account.getProperty("phone").equals(form.get("userid"))
		&& account.getProperty("password").equals(form.get("password"))) {
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
		page = "<p>Welcome.</p><a href=\"" + USAGE + "\">Details...</a>";
	    }
	    else
		page = loginPage("Wrong phone number or password.");
	}
	else if (path.equals(USAGE) && hasSession(ex))
	    page = usagePage();
	else if (path.equals(LOGIN) || path.equals(USAGE))
	    page = loginPage("Please sign in.");
	else {
	    ex.sendResponseHeaders(404, -1);
	    ex.close();
	    return;
	}
	byte[] body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
	ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
	ex.sendResponseHeaders(200, body.length);
	try (OutputStream out = ex.getResponseBody()) {
	    out.write(body);
	}
    }

    String loginPage(String message) {
	return "<p>" + message + "</p><form method=\"post\" action=\"" + LOGIN + "\">"
	    + "<input type=\"text\" name=\"userid\"><input type=\"password\" name=\"password\">"
	    + "<input type=\"submit\" value=\"Sign in\"></form>";
    }

    String usagePage() {
	StringBuilder sb = new StringBuilder();
	sb.append("<p>Current as of " + LocalDateTime.parse(account.getProperty("asof")).format(TIME) + "</p>");
	sb.append("<p>Invoice period " + LocalDate.parse(account.getProperty("start")).format(DAY)
		  + " - " + LocalDate.parse(account.getProperty("end")).format(DAY) + "</p>");
	sb.append("<table><tr><th>Usage</th><th>Plan</th><th>Used</th><th>Remaining</th></tr>");
	for (String field : FIELDS) {
	    int plan = Integer.parseInt(account.getProperty(field + ".plan"));
	    int used = Integer.parseInt(account.getProperty(field + ".used"));
	    sb.append("<tr><td>" + field + "</td><td>" + plan + "</td><td>" + used + "</td><td>"
		      + (plan - used) + "</td></tr>");
	}
	return sb.append("</table>").toString();
    }

    boolean hasSession(HttpExchange ex) {
	for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
	    for (String cookie : header.split(";\\s*")) {
		if (cookie.startsWith("session=") && sessions.contains(cookie.substring(8)))
		    return true;
	    }
	}
	return false;
    }

    static HashMap<String, String> readForm(InputStream in) throws java.io.IOException {
	HashMap<String, String> form = new HashMap<String, String>();
	for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
	    String kv[] = pair.split("=", 2);
	    if (kv.length == 2)
		form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
	}
	return form;
    }
}
