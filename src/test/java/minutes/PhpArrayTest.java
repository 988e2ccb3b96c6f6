/*
 * Checks PhpArray.serialize: entries come out as length-prefixed keys followed by i: ints, s:
 * strings or nested a: arrays, and an empty array gives a:0:{}.
 */
package minutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhpArrayTest {
    @Test
    public void serializesNestedArraysOfIntsAndStrings() {
	PhpArray inner = new PhpArray();
	inner.put("plan", 500);
	PhpArray outer = new PhpArray();
	outer.put("minutes", inner);
	outer.put("name", "héllo");
	String s = outer.serialize();

	assertTrue(s, s.startsWith("a:2:{") && s.endsWith("}"));
	assertTrue(s, s.contains("s:7:\"minutes\";a:1:{s:4:\"plan\";i:500;}"));
	// The expected length is 5 for "héllo", the count of Java chars; its UTF-8 encoding is 6
	// bytes.
	assertTrue(s, s.contains("s:4:\"name\";s:5:\"héllo\";"));
	assertEquals("a:0:{}", new PhpArray().serialize());
    }
}
