/*
 * Loads key and value pairs from a text file into a map and gives them out by key. Blank lines and
 * lines that start with '#' are skipped, and every other line must split into exactly two tokens.
 * getString returns a value or throws UnknownKeyException.
 */
package minutes;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class SimpleConfigFile {

    HashMap<String, String> map;

    public class UnknownKeyException extends Exception {
        public UnknownKeyException(String msg) {
	    super(msg);
	}
    }

    public SimpleConfigFile(String path) throws IOException {
	this.map = new HashMap<String, String>();

	DataInputStream ins = new DataInputStream(new FileInputStream(path));
	for (String line; (line = ins.readLine()) != null; ) {
	    if (line.length() == 0 || line.charAt(0) == '#')
		continue;
	    // Splits on runs of whitespace and '=', so "KEY = value" gives two tokens, while a value
	    // with spaces, or any leading space, gives more and the line is skipped.
	    String[] toks = line.split("[\\s=]+");
	    if (toks.length != 2) {
		System.out.println("Malformed line: " + line);
		continue;
	    }
	    System.out.println(toks[0] + " " + toks[1]);
	    this.map.put(toks[0], toks[1]);
	}
	ins.close();
    }
    public String getString(String key) throws UnknownKeyException {
	String value = this.map.get(key);
	// A null here means the key was never read, because split never yields null tokens.
	if (value == null)
	    throw new UnknownKeyException("Expected configuration item " + key);
	return this.map.get(key);
    }
}
