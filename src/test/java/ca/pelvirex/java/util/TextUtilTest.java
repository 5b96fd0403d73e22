/*
 * Checks TextUtil's CSV splitting, dollar and duration formatting, glob matching, URI encoding,
 * in-file replacement and whitespace collapsing on small fixed inputs.
 */
package ca.pelvirex.java.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void csvKeepsQuotedDelimiters() {
        // Five fields give four items. Spaces after commas are dropped, either kind of quote keeps
        // a comma or a space, an empty inner field is null, and the last empty field is gone.
        assertEquals(Arrays.asList("a", "b,c", "d e", null), TextUtil.csvToList("a, \"b,c\",'d e',,"));
        assertEquals("a,\"b,c\"", TextUtil.toCSVString(Arrays.asList("a", "b,c")));
        assertEquals(Arrays.asList("a"), TextUtil.csvToList("a, "));
        assertEquals(Arrays.asList(), TextUtil.toUpperList("", ','));
        assertEquals(Arrays.asList("A", null, "B"), TextUtil.toUpperList("a,,b", ','));
    }

    @Test
    public void formatDollarOfLargeSmallAndInexactDoubles() {
        assertEquals("$10,000,000.00", TextUtil.formatDollar(1.0E7));
        assertEquals("$12,345,678.00", TextUtil.formatDollar(1.2345678E7));
        assertEquals("$0.00", TextUtil.formatDollar(1.0E-4));
        // 0.1 + 0.2 is 0.30000000000000004 as a double and rounds to 30 cents; 1.0E-4 rounds to
        // zero.
        assertEquals("$0.30", TextUtil.formatDollar(0.1 + 0.2));
    }

    @Test
    public void millisToStringShowsTheHoursOfADuration() {
        // 46,923,000 ms is 13 h 2 m 3 s, shown with two-digit minutes and seconds.
        assertEquals("13:02:03", TextUtil.millisToString(((13 * 60 + 2) * 60 + 3) * 1000L));
    }

    @Test
    public void globMatchKeepsUpperCase() {
        assertEquals(true, TextUtil.globMatch("File1.TXT", "File*.TXT"));
    }

    @Test
    public void encodeURIComponentEncodesACharacterOutsideTheBasicPlane() {
        // The surrogate pair is one code point, encoded as its four UTF-8 bytes.
        assertEquals("a%F0%9F%98%80", TextUtil.encodeURIComponent("a\uD83D\uDE00"));
    }

    @Test
    public void replaceInAFileKeepsItsBackup() throws Exception {
        File f = tmp.newFile("conf.txt");
        Files.write(f.toPath(), "one x\ntwo\nx three x\n".getBytes());
        // Three x's on two lines give 2, so the count is of lines changed.
        assertEquals(2, TextUtil.replace("x", f, "y", true));
        assertEquals("one y\ntwo\ny three y\n", new String(Files.readAllBytes(f.toPath())));
        assertEquals("one x\ntwo\nx three x\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "conf.txt~").toPath())));

        TextUtil.replace("y", f, "z", false);
        // Replacing without a backup leaves no conf.txt~, not even the one the first call made.
        assertEquals(false, new File(tmp.getRoot(), "conf.txt~").exists());
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void replaceInAMissingFileFails() throws Exception {
        TextUtil.replace("x", new File(tmp.getRoot(), "none"), "y");
    }

    @Test
    public void stripsRepeatedWhitespace() {
        // Each run collapses to one of its own character, so tabs stay tabs and newlines stay
        // newlines.
        assertEquals("a b\tc\nd e", TextUtil.stripRepeatedWhitespace("a   b\t\tc\n\n\nd e"));
    }
}
