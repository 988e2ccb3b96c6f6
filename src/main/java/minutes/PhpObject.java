/*
 * Contract for any value that renders itself as PHP serialized text.
 */
package minutes;

public interface PhpObject {
    public String serialize();
}
