/*
 * Checks SimpleConfigFile: KEY=value lines are read with or without spaces around the equals sign,
 * and every other kind of line leaves its key unknown, so getString throws UnknownKeyException
 * naming it.
 */
package minutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SimpleConfigFileTest {
    @Test
    public void readsBothFormsAndSkipsBlankCommentAndMalformedLines() throws Exception {
	SimpleConfigFile config = new SimpleConfigFile(MinutesFetcherTest.tempFile(".conf",
	    "#PHONE=commented\n\nPHONE=5550100\nPASSWORD = secret\n LEADING=space\nTWO=va lue\n"));

	assertEquals("5550100", config.getString("PHONE"));
	assertEquals("secret", config.getString("PASSWORD"));
	for (String key : new String[] { "#PHONE", "LEADING", "TWO" }) {
	    try {
		config.getString(key);
		fail(key + " was read");
	    }
	    catch (SimpleConfigFile.UnknownKeyException ex) {
		// The message is built from the requested key, so it can be matched exactly for each
		// rejected line.
		assertEquals("Expected configuration item " + key, ex.getMessage());
	    }
	}
    }
}
