/*
 * Holds string-keyed PhpObject values and writes them in PHP's serialize format, "a:<count>:{"
 * followed by key and value pairs and then "}". Each key is written as a serialized string, and
 * nested arrays serialize recursively.
 */
package minutes;

import java.util.HashMap;

public class PhpArray implements PhpObject {
    HashMap<String, PhpObject> entries;

    public PhpArray() {
	this.entries = new HashMap<String, PhpObject>();
    }
    public void put(String key, PhpObject o) {
	this.entries.put(key, o);
    }
    public void put(String key, long v) {
	this.entries.put(key, new PhpInt(v));
    }
    public void put(String key, String v) {
	this.entries.put(key, new PhpString(v));
    }
    public PhpObject get(String key) {
	return this.entries.get(key);
    }
    public String serialize() {
	StringBuffer sb = new StringBuffer();

	int sz = this.entries.size();
	sb.append("a:" + sz + ":{");
	// Pairs come out in HashMap iteration order, not in the order they were put.
	for (String key : entries.keySet()) {
	    PhpString ps = new PhpString(key);
	    PhpObject value = this.entries.get(key);
	    sb.append(ps.serialize() + value.serialize());
	}
	sb.append("}");

	return sb.toString();
    }
}
