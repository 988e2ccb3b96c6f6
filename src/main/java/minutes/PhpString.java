/*
 * Serializes text as s:<length>:"text"; e.g. "abc" gives s:3:"abc";
 */
package minutes;

public class PhpString implements PhpObject {

    String str;

    public PhpString(String str) {
	this.str = str;
    }
    public String serialize() {
	return "s:" + str.length() + ":\"" + str + "\";";
    }
}
