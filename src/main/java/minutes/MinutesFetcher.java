/*
 * Logs into an account page with HttpUnit, submits the form that has userid and password text
 * fields, follows the "Details..." link and saves that page's text. process then searches the text
 * with case-insensitive regular expressions for usage counts, a "Current as of" timestamp and an
 * invoice period, and stores what it finds in a PhpArray tree. main reads the credentials from a
 * config file, runs fetch and then process, and writes the serialized tree to a snapshot file,
 * which is overwritten, and to a history file, which is appended to. load reads back the text that
 * fetch saved.
 */
package minutes;

import com.meterware.httpunit.ClientProperties;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebClient;
import com.meterware.httpunit.WebClientListener;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinutesFetcher {
    /**
     * Matches any run of non-digits, including none, so a pattern can jump from a label straight
     * to its next number.
     */
    static final String notnumber = "[^0-9]*";
    static final String groupnumber = "([0-9]+)";
    /**
     * With CASE_INSENSITIVE, "January" matches as group "Jan" plus "uary", so only the
     * three-letter form reaches the date parser.
     */
    static final String groupmonth = "(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)[A-Z]*";

    /**
     * phpArray is the root that gets serialized; minutes is nested inside it under the key
     * "minutes".
     */
    PhpArray phpArray;
    PhpArray minutes;
    String userid;
    String password;


    public static void main(String args[]) {
	if (args.length != 1) {
	    System.out.println("Usage: <minutesfetcher> configfile");
	    System.exit(0);
	}
	try {
	    SimpleConfigFile config = new SimpleConfigFile(args[0]);
	    MinutesFetcher mf = new MinutesFetcher(
              config.getString("PHONE"),
	      config.getString("PASSWORD"));
	    // fetch returns null when no login form is found, and then no files are written.
	    String text = mf.fetch();
	    if (text == null)
		return;

	    mf.process(text);

	    // Write today's snapshot and append it to the history file
	    FileWriter fw = new FileWriter("/var/tmp/sprintpcs/jdoetoday.txt");
	    fw.write(mf.phpArray.serialize() + "\n");
	    fw.close();
	    // The true flag appends, so each run adds one serialized line to the history.
	    fw = new FileWriter("/var/tmp/sprintpcs/jdoehistory.txt", true);
	    fw.write(mf.phpArray.serialize() + "\n");
	    fw.close();
	}
	catch (Exception ex) {
	    System.out.println("Exception : " + ex);
	}
    }

    /**
     * Logs the method and URL of each request; a response only prints "Recv".
     */
    public class WCL implements WebClientListener {

	public void requestSent(WebClient s, WebRequest r) {
	    try {
		System.out.println("Sent: " + r.getMethod() + " " + r.getURL());
	    }
	    catch (Exception ex) {
		System.out.println("exception: " + ex);
	    }
	}

	public void responseReceived(WebClient s, WebResponse r) {
	    System.out.println("Recv");
	}
    }

    public MinutesFetcher(String userid, String password) {
	this.userid = userid;
	this.password = password;
	this.phpArray = new PhpArray();
	this.minutes = new PhpArray();
	// The HashMap keeps this same object, so later puts into this.minutes show up when phpArray is
	// serialized.
	this.phpArray.put("minutes", this.minutes);
    }
    public String load() throws Exception {
	// Reads the page text saved by fetch, adding "\n" after each line, including the last.
	BufferedReader ins = new BufferedReader(new FileReader("/tmp/minutes.log"));
	StringBuffer sb = new StringBuffer();

	String line;
	while ((line = ins.readLine()) != null) {
	    sb.append(line + "\n");
	}
	ins.close();

	return sb.toString();
    }
    public String fetch() throws Exception {
	// Scripting is turned off, so pages are parsed without running their scripts.
	HttpUnitOptions.setExceptionsThrownOnScriptError(false);
	HttpUnitOptions.setScriptingEnabled(false);

	WebConversation wc = new WebConversation();
	wc.addClientListener(new WCL());
	ClientProperties cp = wc.getClientProperties();
	cp.setUserAgent("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
	// The start URL can be replaced with the system property "minutes.url".
	WebResponse resp = wc.getResponse(System.getProperty("minutes.url", "https://www.sprint.com/personal/wireless/manage.html"));
	WebForm[] forms = resp.getForms();
	int goodform = -1;
	// If several forms match, the last one wins.
	for (int formnum = 0; formnum < forms.length; formnum++) {
	    WebForm form = forms[formnum];
	    if (form.isTextParameter("userid") && form.isTextParameter("password"))
		goodform = formnum;
	}
	if (goodform < 0) {
	    System.out.println("Couldn't find the right form");
	    return null;
	}
	WebForm form = forms[goodform];
	form.setParameter("userid", userid);
	form.setParameter("password", password);
	resp = form.submit();

	// Finds the first link whose text contains "Details..."; that page holds the usage figures.
	WebLink link = resp.getLinkWith("Details...");
	resp = link.click();
	String text = resp.getText();
	// The page text is saved here so that load can read it again later.
	FileWriter fw = new FileWriter("/tmp/minutes.log");
	fw.write(text);
	fw.close();

	return text;
    }
    public void process(String text) {
	// Each label starts a usage search and also becomes its key in the minutes array.
	String fields[] = { "MINUTES IN PLAN",
			   "OFF-PEAK-OPTION",
			   "WIRELESS WEB MESSAGES" };

	for (String field : fields) {
	    searchForUsage(text, field);
	}
	getCurrentAsOfTime(text);
	getStartEndTime(text);

	// Converts milliseconds to epoch seconds, e.g. 1700000000123 becomes 1700000000.
	this.phpArray.put("updatetime", System.currentTimeMillis() / 1000L);

	// Print the collected data in PHP serialized form
	System.out.println(this.phpArray.serialize());

    }
    public void getCurrentAsOfTime(String text) {

	// The lazy .*? takes the first month after the label; "3:07 PM" yields hour 3, minute 7 and
	// "PM".
	String re = "Current as of.*?"
	    + groupmonth + notnumber // month
	    + groupnumber + notnumber // date
	    + groupnumber + notnumber // year
	    + groupnumber + notnumber // hour
	    + groupnumber             // minute
	    + "\\s(AM|PM)";           // whitespace AM|PM

	// DOTALL lets .*? run across line breaks between the label and the date.
	Pattern pat = Pattern.compile(re, (Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
	Matcher mat = pat.matcher(text);
	boolean res = mat.find();
	if (res) {
	    String month = mat.group(1);
	    int dayOfMonth = Integer.parseInt(mat.group(2));
	    int year = Integer.parseInt(mat.group(3));
	    int hour = Integer.parseInt(mat.group(4));
	    int minute = Integer.parseInt(mat.group(5));
	    String ampm = mat.group(6);

	    // "h" is the 12-hour field and "m" takes one or two digits, so the rebuilt "3:7 PM" still
	    // parses.
	    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy h:m a");
	    Date date = sdf.parse(month + " " + dayOfMonth + " " + year + " "
				  + hour + ":" + minute + " " + ampm,
				  new ParsePosition(0));
	    long time = date.getTime() / 1000L;
	    System.out.println("Current as of time: " + date);
	    this.phpArray.put("currentasoftime", time);
	}
    }
    public void getStartEndTime(String text) {

	// Two month/day/year triples: the first after "Invoice period" is the start, and the next one
	// found lazily after it is the end.
	String re = "Invoice period.*?"
	    + groupmonth + notnumber    // month
	    + groupnumber + notnumber   // date
	    + groupnumber               // year
	    + ".*?"
	    + groupmonth + notnumber    // month
	    + groupnumber + notnumber   // date
	    + groupnumber               // year
	    ;

	Pattern pat = Pattern.compile(re, (Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
	Matcher mat = pat.matcher(text);
	boolean res = mat.find();
	if (res) {
	    // Both dates are parsed at midnight local time, then divided down to epoch seconds.
	    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy");
	    String month = mat.group(1);
	    int dayOfMonth = Integer.parseInt(mat.group(2));
	    int year = Integer.parseInt(mat.group(3));

	    Date startdate = sdf.parse(month + " " + dayOfMonth + " " + year,
				       new ParsePosition(0));
	    long starttime = startdate.getTime() / 1000L;

	    month = mat.group(4);
	    dayOfMonth = Integer.parseInt(mat.group(5));
	    year = Integer.parseInt(mat.group(6));

	    Date enddate = sdf.parse(month + " " + dayOfMonth + " " + year,
				     new ParsePosition(0));
	    long endtime = enddate.getTime() / 1000L;
	    System.out.println("Billing cycle: " + startdate + " - " + enddate);
	    this.phpArray.put("starttime", starttime);
	    this.phpArray.put("endtime", endtime);
	}
    }
    public void searchForUsage(String text, String fieldname) {
	// The field name goes into the pattern as written; the hyphens in "OFF-PEAK-OPTION" are
	// literal because they are outside a character class.
	String re = fieldname
	    + notnumber + groupnumber // number of minutes in plan
	    + notnumber + groupnumber // number of minutes used
	    + notnumber + groupnumber // number of minutes remaining
	    + ".*";

	Pattern pat = Pattern.compile(re, (Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
	Matcher mat = pat.matcher(text);
	boolean res = mat.find();
	// If the label or its three numbers are absent, no entry is added for this field.
	if (! res)
	    return;

	// For "MINUTES IN PLAN 500 120 380", plan is 500 and used is 120.
	int totalMinutes = Integer.parseInt(mat.group(1));
	int usedMinutes = Integer.parseInt(mat.group(2));
	int remainingMinutes = Integer.parseInt(mat.group(3));

	PhpArray mintypes = new PhpArray();
	mintypes.put("plan", totalMinutes);
	mintypes.put("used", usedMinutes);
	// The entry is keyed by the label exactly as given, in upper case.
	this.minutes.put(fieldname, mintypes);

	System.out.println(fieldname + " " + usedMinutes + "/" + totalMinutes);
    }
    /**
     * Prints each cookie held by the client as "name -> value".
     */
    public static void dumpCookies(WebClient wc) {
	String[] cookienames = wc.getCookieNames();
	for (String cookiename : cookienames) {
	    System.out.println(cookiename + " -> " + wc.getCookieValue(cookiename));
	}
    }
}
