package lib.valhallachat;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class UtilTest {

    /* Status lines longer than the screen are cut in rows, none lost */
    @Test
    public void stringSplitterKeepsEveryCharacterInOrder() {
        assertArrayEquals(new String[]{"found: EmuDevi", "ce0B1000000000"},
        Util.stringSplitter(14, "found: EmuDevice0B1000000000"));
        assertArrayEquals(new String[]{"Searching: ", "Hall"},
        Util.stringSplitter(11, "Searching: Hall"));
    }
}
