/*
 * Wraps a long and serializes it as PHP text, e.g. 42 as i:42;
 */
package minutes;

public class PhpInt implements PhpObject {

    long value;

    public PhpInt(long v) {
	this.value = v;
    }
    public String serialize() {
	return "i:" + this.value + ";";
    }
}
