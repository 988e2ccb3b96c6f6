/*
 * Tests MinutesFetcher from the page text it parses up to the files it writes. process() is fed
 * page text directly and its phpArray is inspected. main() is run against a local HTTP server
 * started from stubs.AccountSite and against a file: URL. The system property minutes.url tells
 * main where to log in, and each test sets it before calling main. The full-run test reads fixed
 * files under /var/tmp before and after each run, because they persist between runs.
 */
package minutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meterware.httpunit.WebConversation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Properties;

import org.junit.Test;

public class MinutesFetcherTest {
    /**
     * The three usage rows the account page lists; each must come through to today's file with its
     * plan and used figures.
     */
    static final String[] FIELDS = { "MINUTES IN PLAN", "OFF-PEAK-OPTION", "WIRELESS WEB MESSAGES" };
    /**
     * Paths main writes to; they are absolute and outlive the JVM, so the tests compare against
     * what was there before a run rather than against fixed contents.
     */
    static final Path TODAY = Path.of("/var/tmp/sprintpcs/jdoetoday.txt");
    static final Path HISTORY = Path.of("/var/tmp/sprintpcs/jdoehistory.txt");

    /**
     * Uses the system default zone, so the assertions expect MinutesFetcher to turn page times
     * into epoch seconds in that same zone; in a UTC zone, 2007-01-05 21:07 gives 1168031220.
     */
    static long seconds(LocalDateTime t) {
	return t.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /**
     * Throws NullPointerException if the key is absent and ClassCastException if the entry is not
     * a PhpInt, so use it only where the key must be present.
     */
    static long time(MinutesFetcher mf, String key) {
	return ((PhpInt) mf.phpArray.get(key)).value;
    }

    /**
     * Swaps System.out for a buffer while run executes; the finally restores it even when run
     * throws, or later tests would print into a dead buffer.
     */
    static String output(Runnable run) {
	PrintStream out = System.out;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	System.setOut(new PrintStream(buf, true));
	try {
	    run.run();
	}
	finally {
	    System.setOut(out);
	}
	return buf.toString();
    }

    /**
     * deleteOnExit removes the file only when the JVM ends. SimpleConfigFileTest also calls this
     * helper.
     */
    static String tempFile(String suffix, String text) throws Exception {
	File f = File.createTempFile("minutes", suffix);
	f.deleteOnExit();
	Files.writeString(f.toPath(), text);
	return f.getPath();
    }

    /**
     * An absent file reads as "", so on a fresh machine the history count starts at zero and the
     * before/after comparison still holds.
     */
    static String read(Path path) throws Exception {
	return Files.exists(path) ? Files.readString(path) : "";
    }

    @Test
    public void processReadsUsageCurrentTimeAndInvoicePeriod() {
	// Empty phone and password suffice because process only parses the text it is given and never
	// logs in.
	MinutesFetcher mf = new MinutesFetcher("", "");
	// The row name is in mixed case but is looked up below as "MINUTES IN PLAN", so process stores
	// rows under upper-case keys; the remaining column, 377, is dropped, leaving two entries.
	mf.process("<p>Current as of January 05, 2007 9:07 PM</p>\n"
		   + "<p>Invoice period Feb 20, 2007 - Mar 19, 2007</p>\n"
		   + "<tr><td>Minutes in plan</td><td>500</td><td>123</td><td>377</td></tr>\n");

	PhpArray minutes = (PhpArray) mf.phpArray.get("minutes");
	String usage = minutes.get("MINUTES IN PLAN").serialize();
	assertTrue(usage, usage.startsWith("a:2:{") && usage.contains("s:4:\"plan\";i:500;")
		   && usage.contains("s:4:\"used\";i:123;"));
	// The page has no row for this field, so it gets no entry at all rather than zeros.
	assertNull(minutes.get("WIRELESS WEB MESSAGES"));
	assertEquals(seconds(LocalDateTime.of(2007, 1, 5, 21, 7)), time(mf, "currentasoftime"));
	assertEquals(seconds(LocalDateTime.of(2007, 2, 20, 0, 0)), time(mf, "starttime"));
	assertEquals(seconds(LocalDateTime.of(2007, 3, 19, 0, 0)), time(mf, "endtime"));
	// updatetime is the clock time when process ran, so the check allows up to 60 seconds of drift
	// instead of an exact value.
	assertTrue(Math.abs(System.currentTimeMillis() / 1000L - time(mf, "updatetime")) < 60);
    }

    @Test
    public void processLeavesOutWhatThePageLacks() {
	MinutesFetcher mf = new MinutesFetcher("", "");
	// The text has no date after "Current as of" and no end date for the invoice period, so no
	// time keys are set; minutes is still present as an empty array.
	mf.process("Current as of today\nInvoice period Feb 20, 2007\n");

	assertEquals("a:0:{}", mf.phpArray.get("minutes").serialize());
	assertNull(mf.phpArray.get("currentasoftime"));
	assertNull(mf.phpArray.get("starttime"));
	assertNull(mf.phpArray.get("endtime"));
    }

    @Test
    public void fetchesFromTheStandInAndRecordsUsage() throws Exception {
	int port;
	// Binding port 0 and closing the socket picks a port that is free at that moment, and the
	// server binds it next; another process could take it in between.
	try (ServerSocket s = new ServerSocket(0)) {
	    port = s.getLocalPort();
	}
	// AccountSite.main returns once its HTTP server is started; the server keeps running until the
	// JVM exits. The relative path requires the tests to run from the project root.
	stubs.AccountSite.main(new String[] { "" + port, "stubs/account.properties" });
	System.setProperty("minutes.url", "http://127.0.0.1:" + port + "/personal/wireless/manage.html");
	Properties account = new Properties();
	try (FileReader in = new FileReader("stubs/account.properties")) {
	    account.load(in);
	}
	// Builds the PHONE=/PASSWORD= config that main reads, using the same credentials the server
	// checks against.
	String conf = tempFile(".conf", "PHONE=" + account.getProperty("phone")
			       + "\nPASSWORD=" + account.getProperty("password") + "\n");
	// Ensures the folder exists so a first run on a clean machine can write TODAY and HISTORY.
	Files.createDirectories(TODAY.getParent());
	long lines = read(HISTORY).lines().count();

	String out = output(() -> MinutesFetcher.main(new String[] { conf }));

	// main prints each request it sends, so this shows the login form was posted to the URL given
	// in minutes.url.
	assertTrue(out, out.contains("Sent: POST http://127.0.0.1:" + port + "/personal/wireless/manage.html"));
	String today = read(TODAY);
	for (String field : FIELDS) {
	    // Keys are serialized with their length, e.g. "MINUTES IN PLAN" becomes s:15:"MINUTES IN
	    // PLAN"; followed by its two-entry array.
	    assertTrue(today, today.contains("s:" + field.length() + ":\"" + field + "\";a:2:{"));
	    assertTrue(today, today.contains("s:4:\"plan\";i:" + account.getProperty(field + ".plan") + ";"));
	    assertTrue(today, today.contains("s:4:\"used\";i:" + account.getProperty(field + ".used") + ";"));
	}
	// The page shows dates only, so the expected start and end are local midnight of the account
	// file's dates.
	long start = seconds(LocalDate.parse(account.getProperty("start")).atStartOfDay());
	long end = seconds(LocalDate.parse(account.getProperty("end")).atStartOfDay());
	assertTrue(today, today.contains("s:9:\"starttime\";i:" + start + ";"));
	assertTrue(today, today.contains("s:7:\"endtime\";i:" + end + ";"));
	// A successful run appends exactly one line to history, and that line ends with the contents
	// just written to today's file.
	assertEquals(lines + 1, read(HISTORY).lines().count());
	assertTrue(read(HISTORY).endsWith(today));

	// load() gives back the fetched page, so parsing it again needs no login.
	MinutesFetcher again = new MinutesFetcher("", "");
	again.process(again.load());
	assertEquals(start, time(again, "starttime"));

	// A wrong password finds no "Details..." link and writes nothing.
	Files.writeString(Path.of(conf), "PHONE=" + account.getProperty("phone") + "\nPASSWORD=wrong\n");
	out = output(() -> MinutesFetcher.main(new String[] { conf }));
	// A failed login makes main print "Exception : " and return without touching either file,
	// which the next two checks confirm.
	assertTrue(out, out.contains("Exception : "));
	assertEquals(today, read(TODAY));
	assertEquals(lines + 1, read(HISTORY).lines().count());
    }

    @Test
    public void loginPageWithoutTheRightFormWritesNothing() throws Exception {
	// Each form has only one of the userid and password inputs, so no single form can be filled in
	// and submitted.
	String page = tempFile(".html", "<html><body><form><input type=\"text\" name=\"userid\"></form>"
			       + "<form><input type=\"password\" name=\"password\"></form></body></html>");
	String conf = tempFile(".conf", "PHONE=5550100\nPASSWORD=secret\n");
	// A file: URL lets main load the login page without any server.
	System.setProperty("minutes.url", new File(page).toURI().toString());
	String today = read(TODAY);

	String out = output(() -> MinutesFetcher.main(new String[] { conf }));

	// The message must be the last thing printed, which shows main stopped before writing
	// anything.
	assertTrue(out, out.endsWith("Couldn't find the right form\n"));
	assertEquals(today, read(TODAY));
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws Exception {
	// Runs main in a child JVM with the test's classpath and two arguments; stderr is merged into
	// stdout so the usage text is captured wherever it is printed.
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				       System.getProperty("java.class.path"), "minutes.MinutesFetcher", "a", "b")
	    .redirectErrorStream(true).start();
	// Exit code 0 is expected even though the arguments were wrong.
	assertEquals("Usage: <minutesfetcher> configfile\n", new String(p.getInputStream().readAllBytes()));
	assertEquals(0, p.waitFor());
    }

    @Test
    public void dumpCookiesPrintsEachCookie() {
	WebConversation wc = new WebConversation();
	wc.putCookie("session", "abc");

	// dumpCookies prints one "name -> value" line per cookie held by the conversation.
	assertEquals("session -> abc\n", output(() -> MinutesFetcher.dumpCookies(wc)));
    }
}
