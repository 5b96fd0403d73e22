package ca.pelvirex.java.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static string helpers; expStrToDollar is the only instance method.
 */
public class TextUtil {
    
    /**
     * Takes a string of comma separated values, and returns an ordered list of
     * those values
     *
     * @param csvStr A string containing one or more csv records to read.
     * @return A list array of Strings.
     */
    public static List<String> csvToList(String csvStr) {
        return toList(csvStr, ',');
    }
    
    /**
     * Converts a delimited string into a list
     *
     * @param toParse - The string to convert
     * @param delimiter
     * @return The list, or null if the string is null or empty
     */
    public static List<String> toList(String toParse, char delimiter) {
        
        // Null and empty input both give null, not an empty list.
        if (toParse == null || toParse.length() == 0) {
            return null;
        }
        try {
            List<String> result = null;
            if (toParse == null) {
                return result;
            }
            result = new ArrayList<String>();
            if (toParse.length() == 0) {
                return result;
            }
            int currPos = 0;
            do {
                // Leading spaces are skipped, but trailing spaces of an unquoted value are kept. A
                // quoted value keeps all its spaces and may hold the delimiter.
                String parsed = null;
                // read to the first non space char
                while (currPos < toParse.length() && toParse.charAt(currPos) == ' ') {
                    currPos++;
                }
                if (currPos == toParse.length()) {
                    break;
                }
                
                // if the first char is a quote, read until the next quote... that is the next value
                if (toParse.charAt(currPos) == '"') {
                    currPos++;
                    
                    // An unclosed quote leaves nextPos at -1, so substring throws
                    // StringIndexOutOfBoundsException, which the catch passes on unchanged.
                    int nextPos = toParse.indexOf("\"", currPos);
                    parsed = toParse.substring(currPos, nextPos);
                    
                    // Anything between the closing quote and the next delimiter is skipped, so a
                    // quoted a followed by x and a comma yields just a.
                    currPos = nextPos;
                    while (currPos < toParse.length() && toParse.charAt(currPos) != delimiter) {
                        currPos++;
                    }
                    currPos++;
                } else if (toParse.charAt(currPos) == '\'') {
                    currPos++;
                    int nextPos = toParse.indexOf("'", currPos);
                    parsed = toParse.substring(currPos, nextPos);
                    
                    currPos = nextPos;
                    while (currPos < toParse.length() && toParse.charAt(currPos) != delimiter) {
                        currPos++;
                    }
                    currPos++;
                } else {
                    // An empty field adds a null entry: a,,b gives a, null, b. A delimiter at the
                    // very end adds nothing, so a, gives only a.
                    if (toParse.charAt(currPos) == delimiter) {
                        currPos++;
                    } else {
                        int nextPos = toParse.indexOf("" + delimiter, currPos);
                        if (nextPos > -1) {
                            parsed = toParse.substring(currPos, nextPos);
                            currPos = nextPos + 1;
                        } else {
                            parsed = toParse.substring(currPos);
                            // Moving currPos past the end stops the loop after this last value.
                            currPos = toParse.length() + 1;
                        }
                    }
                }
                
                result.add(parsed);

                } while (currPos < toParse.length());
            return result;
            
            } catch (StringIndexOutOfBoundsException e) {
            throw e;
        }
    }
    
    public static String toCSVString(List fromList) {
        return toString(fromList, ',');
    }
    
    /**
     * Converts a List into a delimited String.
     *
     * @param fromList The List of objects to convert to string.
     * @param delim The separator character to use in the resulting string.
     */
    public static String toString(List<?> fromList, char delim) {
        // An empty list gives null, and a null list throws NullPointerException.
        if (fromList.isEmpty()) {
            return null;
        }
        String result = "";
        Iterator<?> i = fromList.iterator();
        while (i.hasNext()) {
            Object curr = i.next();
            String currStr = "" + curr;
            // A null element adds nothing but still gets its delimiter, so [a, null, b] gives
            // a,,b, which toList reads back as a, null, b.
            if (curr != null) {
                // A value holding the delimiter is wrapped in double quotes so toList reads it
                // back as one value. Quotes already inside a value are not escaped.
                if (currStr.contains("" + delim)) {
                    result = result + "\"" + currStr + "\"";
                } else {
                    result = result + currStr;
                }
            }
            if (i.hasNext()) {
                result = result + delim;
            }
        }
        
        return result;
    }
    
    public static List<String> stringToList(String msg) {
        if (msg == null) {
            return null;
        } else {
            // The default StringTokenizer delimiters are space, tab, newline, carriage return and
            // form feed, and runs of them yield no empty tokens.
            StringTokenizer izer = new StringTokenizer(msg);
            List<String> result = new ArrayList<String>();
            while (izer.hasMoreTokens()) {
                result.add(izer.nextToken().trim());
            }
            return result;
        }
    }
    
    public static String arrayToString(Object[] in, String delim) {
        return arrayToString(in, (in == null ? 0 : in.length), delim);
    }
    
    /**
     * Separates an array of strings with spaces... and quotes values that
     * contain spaces so they are resolved "macro" style.
     *
     * @param in
     * @return
     */
    public static String arrayToString(Object[] in) {
        return arrayToString(in, " ");
    }
    
    public static String arrayToCSV(Object[] in) {
        return arrayToString(in, ",");
    }
    
    public static List<String> toUpperList(String string, char c) {
        List<String> t = toList(string, c);
        List<String> results = new ArrayList<String>();
        // Never returns null: null or empty input gives an empty list, and null entries stay null.
        if (t == null) {
            return results;
        }
        Iterator<String> i = t.iterator();
        while (i.hasNext()) {
            String curr = i.next();
            results.add(curr == null ? null : curr.toUpperCase());
        }
        return results;
    }
    
    public static String objectsToCSVString(List<?> values) {
        return toCSVString(values);
    }
    
    public static String trimWithin(String toTrim) {
        if (toTrim == null) {
            return null;
        }
        String result = "";
        // Runs of spaces become one space, and \n and \r are dropped while tabs stay: "a  \n b"
        // gives "a b".
        for (int i = 0; i < toTrim.length(); i++) {
            char currChar = toTrim.charAt(i);
            if (currChar == ' ') {
                if (result.length() == 0 || result.charAt(result.length() - 1) != ' ') {
                    result = result + currChar;
                }
            } else if (currChar == '\n' || currChar == '\r') {
            } else {
                result = result + currChar;
            }
        }
        return result;
    }
    
    /**
     * Changes occurrences of a string in source, to some other string
     *
     * @param source The source string, of which contains the string to be
     * changed
     * @param pattern The string to look for
     * @param replace The string to substitute in place of the pattern
     * @return The source string with all the case-sensitive occurrences of
     * pattern replaced with the string 'replace'
     */
    @Deprecated
    public static String replace(String source, String pattern, String replace) {
        // Test source
        if (source != null) {
            // pattern must not be empty. An empty pattern is found at start on every pass, and
            // start never moves.
            int len = pattern.length();
            StringBuffer sb = new StringBuffer();
            int found = -1;
            int start = 0; // Where to start next read from source
            while ((found = source.indexOf(pattern, start)) != -1) {
                sb.append(source.substring(start, found));
                sb.append(replace);
                start = found + len;
            }
            sb.append(source.substring(start));
            return sb.toString();
        } else {
            // A null source gives an empty string, not null.
            return "";
        }
    }
    
    /**
     * Appends padding chars to the left of a string until its length is equal
     * to the desired width... or truncate the string
     *
     * @param toPad the string to pad
     * @param width ensure the length of toPad is equal to width
     * @param truncate true to truncate the toPad if need be, false otherwise
     * @return
     */
    public static String padLeft(String toPad, int width, boolean truncate) {
        return pad(toPad, width, " ", truncate, true);
    }
    
    /**
     * does not truncate
     */
    public static String pad(String toPad, int width) {
        return pad(toPad, width, false);
    }
    
    public static String pad(String toPad, int width, boolean truncate) {
        return pad(toPad, width, " ", truncate, false);
    }
    
    public static String pad(String toPad, int width, String padWith, boolean truncate, boolean padLeft) {
        if (toPad == null) {
            return null;
        }
        String result = toPad;
        String pad = "";
        // truncate the string
        if (toPad.length() > width && truncate) {
            result = toPad.substring(0, width);
        } else { // pad the string
            // When toPad is longer than width and truncate is false, togo is negative and toPad
            // comes back unchanged.
            int togo = (width - toPad.length());
            for (int i = 0; i < togo; i++) {
                // padWith is added togo times whatever its length, so pad("ab", 4, "-=", false,
                // false) gives "ab-=-=".
                pad = pad + padWith;
            }
            if (padLeft) {
                result = pad + result;
            } else {
                result = result + pad;
            }
        }
        
        return result;
    }
    
    public static String spacesToUnderscores(String toChange) {
        return replace(toChange, " ", "_");
    }
    public static SimpleDateFormat FORMAT_MILLIS = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat FORMAT_MILLIS_NO_HOUR = new SimpleDateFormat("mm:ss");
    static {
        // In UTC these formats show a span of millis as a duration, e.g. 90000 gives 01:30. HH
        // starts again at 00 after 24 hours.
        FORMAT_MILLIS.setTimeZone(TimeZone.getTimeZone("UTC"));
        FORMAT_MILLIS_NO_HOUR.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    public static final String CHARSET_ALPHA_NUMERIC = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    public static final String CHARSET_ALPHA = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
    public static final String CHARSET_NUMERIC = "0123456789";
    
    public static String millisToString(long millis) {
        // Below one hour (3,600,000 ms) the hour field is left out.
        if (millis < (1000 * 60 * 60)) {
            return FORMAT_MILLIS_NO_HOUR.format(new Date(millis));
        }
        return FORMAT_MILLIS.format(new Date(millis));
    }
    
    public static String formatMillis(long millis) {
        return millisToString(millis);
    }
    
    public static String anotherMillisToString(long millis) {
        int hours = 0;
        int mins = 0;
        double secs = 0.0;
        
        secs = millis / 1000.0;
        // The cast binds before the division, so this divides whole seconds by 60 in int
        // arithmetic.
        int oldMins = (int) secs / 60;
        
        hours = oldMins / 60;
        secs = secs - (oldMins * 60);
        mins = oldMins - (hours * 60);
        
        // Seconds are truncated, not rounded, so 5.9 shows as 5.
        String secStr = "" + secs;
        int dotPos = secStr.indexOf(".");
        if (dotPos != -1) {
            secStr = secStr.substring(0, dotPos);
        }
        
        // Worked example: 3,725,400 ms gives hours 1, mins 2 and secs 5.4, shown as " 1h  2m  5s"
        // because padLeft pads with spaces. Hours are left out when zero, minutes when both are
        // zero, and seconds when exactly zero.
        return "" + (hours == 0 ? "" : padLeft("" + hours, 2, false) + "h ")
        + ((mins == 0 && hours == 0) ? "" : padLeft("" + mins, 2, false) + "m ")
        + (secs > 0 ? padLeft(secStr, 2, false) + "s" : "");
    }
    
    public static boolean isIn(String currName, String[] names) {
        for (int i = 0; i < names.length; i++) {
            // names and its elements must be non-null, and a null currName gives false.
            if (names[i].equals(currName)) {
                return true;
            }
        }
        return false;
    }
    
    public static String stripRepeatedWhitespace(String prompt) {
        int pos = 0;
        if (prompt != null) {
            while (pos < prompt.length()) {
                char curr = prompt.charAt(pos);
                boolean found = false;
                for (int i = 0; i < Util.WHITESPACE_CHARS.length; i++) {
                    if (curr == Util.WHITESPACE_CHARS[i]
                            && pos > 0
                            && prompt.charAt(pos - 1) == Util.WHITESPACE_CHARS[i]) {
                        // pos is not advanced after a removal, so the next character is checked
                        // against the same predecessor and a whole run shrinks to one. A run of
                        // two different whitespace characters, such as a space then a tab, is
                        // kept.
                        prompt = prompt.substring(0, pos) + prompt.substring(pos + 1);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    pos++;
                }
            }
        }
        return prompt;
    }
    
    public static String repeat(String toRepeat, int depth) {
        String result = "";
        if (depth == 0) {
            return result;
        } else {
            // A negative depth also gives an empty string.
            for (int i = 0; i < depth; i++) {
                result += toRepeat;
            }
            return result;
        }
    }
    
    public static String makeSQLSafe(String str) {
        // Doubles each single quote, as SQL string literals require. Null gives "" rather than
        // null.
        return replace(str, "'", "''");
    }
    
    public static String lengthToString(long size) {
        double val = size;
        String units = "B";
        // Units are powers of 1000 and the thresholds are strict, so 1000 gives "1000.0B".
        if (size > 1e9) {
            val = val / 1e9;
            units = "G";
        } else if (size > 1e6) {
            val = val / 1e6;
            units = "M";
        } else if (size > 1e3) {
            val = val / 1e3;
            units = "K";
        }
        String valStr = "" + val;
        if (valStr.contains(".")) {
            // The fraction is cut to one digit, not rounded: 1,999,999 gives "1.9M".
            valStr = valStr.substring(0, valStr.lastIndexOf(".") + 2);
        }
        return valStr + units;
    }
    
    public static String arrayToString(Object[] in, int len, String delim) {
        if (in == null) {
            return "";
        }
        String result = "";
        for (int i = 0; i < len; i++) {
            String strVal = "" + in[i];
            // Quoting tests for a space whatever delim is, so with "," a value containing a comma
            // is not quoted.
            if (strVal.contains(" ")) {
                result = result + "\"" + in[i] + "\"";
            } else {
                result = result + in[i];
            }
            
            if (i + 1 < in.length) {
                result = result + delim;
            }
        }
        
        return result;
    }
    
    public static String arrayToString(Object[] in, int len) {
        return arrayToString(in, len, " ");
    }
    
    public static String arrayToString(byte[] in, int len, String delim) {
        String result = "";
        for (int i = 0; i < len; i++) {
            // Each byte is widened with sign extension, so bytes above 0x7F become chars from
            // U+FF80 to U+FFFF.
            result = result + (char) in[i];
            
            if (i + 1 < in.length) {
                result = result + delim;
            }
        }
        
        return result;
    }
    
    public static List<String> stringToList(String msg, String split) {
        // Each character of split is its own delimiter, not the whole string. A null msg throws.
        StringTokenizer izer = new StringTokenizer(msg, split);
        List<String> result = new ArrayList<String>();
        while (izer.hasMoreTokens()) {
            result.add(izer.nextToken().trim());
        }
        return result;
    }
    
    public static String toInputText(String toDisp) {
        // Source line breaks are dropped first, so only <br/> marks a line. Each line is trimmed,
        // runs of spaces are collapsed, blank lines are dropped, and every kept line ends with
        // "\n".
        toDisp = toDisp.replace("\n", "");
        toDisp = toDisp.replace("<br/>", "\n");
        String[] lines = toDisp.split("\n");
        String out = "";
        for (int i = 0; i < lines.length; i++) {
            String curr = lines[i].trim();
            while (curr.contains("  ")) {
                curr = curr.replace("  ", " ");
            }
            if (curr.length() > 0) {
                out = out + curr + "\n";
            }
        }
        return out;
    }
    
    public static String fromInputText(String text) {
        // Every newline gets a <br/> before it, so a last line without a newline gets none.
        text = text.replaceAll("\n", "<br/>\n");
        String[] lines = text.split("\n");
        String out = "";
        for (int i = 0; i < lines.length; i++) {
            String curr = lines[i].trim();
            if (curr.length() > 0) {
                out = out + curr + "\n";
            }
        }
        return out;
    }
    
    /**
     * If passed a camel-case value, returns a String with each component
     * separated by underscores
     */
    public static String upcasesToUnderscore(String className) {
        return separateUpcases(className, "_");
    }
    
    public static void main(String[] args) {
        // Prints XML-Class-Mappings-AS-Longer-String, then the same followed by -XML.
        System.out.println(TextUtil.separateUpcases("XMLClassMappingsASLongerString", "-"));
        System.out.println(TextUtil.separateUpcases("XMLClassMappingsASLongerStringXML", "-"));
    }
    
    /**
     * Worked example: XMLClassMappings with "-" gives XML-Class-Mappings, because in a run of
     * capitals the last one starts the next word. Anything not lower case ends a word, so ab1c
     * gives ab-1c. Null throws, and empty gives "".
     */
    public static String separateUpcases(String inStr, String toSep) {
        String outStr = "";

        int pos = 0;
        while (pos < inStr.length()) {
            //poll for upper case
            if (pos < inStr.length()) {
                if (Character.isUpperCase(inStr.charAt(pos))) {
                    outStr += inStr.charAt(pos++);

                    // add a run of upper case letters, leaving the last one to start the next word
                    if (pos + 1 < inStr.length() && Character.isUpperCase(inStr.charAt(pos + 1))) {
                        // Copies capitals while the two after pos are both capitals, leaving the
                        // one before a lower-case letter to start the next word.
                        while (pos + 2 < inStr.length() && Character.isUpperCase(inStr.charAt(pos + 1)) && Character.isUpperCase(inStr.charAt(pos + 2))) {
                            outStr += inStr.charAt(pos++);
                        }
                        outStr += inStr.charAt(pos++);
                        // A run of capitals that reaches the end of the string stays one word, as
                        // with a trailing XML.
                        if (pos + 1 == inStr.length()) { // if the last one is an upper-case
                            outStr += inStr.charAt(pos++);
                            break;

                        } else if (pos < inStr.length()) {
                            outStr += toSep;

                        }
                    }
                }

                if (pos < inStr.length()) { // if there is one after the current one
                    // gobble until next upper case
                    outStr += inStr.charAt(pos++);
                    while (pos < inStr.length() && Character.isLowerCase(inStr.charAt(pos))) {
                        outStr += inStr.charAt(pos++);
                    }
                    if (pos < inStr.length()) {
                        outStr += toSep;
                    }
                }

            }
        }
        return outStr;
    }
    
    /**
     * Returns the substring of "named" after the first occurence of "/". If
     * there is no "/" in named, null is returned
     */
    public static String substringAfter(String named, String string) {
        // Splits at the first "/" only, so a/b/c gives b/c.
        int pos = named.indexOf("/");
        if (pos > -1) {
            return named.substring(pos + 1);
        }
        return null;
    }
    
    public static String wrap(String msg) {
        return wrap(msg, 50);
    }
    
    public static String wrap(String msg, int minWidth) {
        return wrap(msg, minWidth, 0);
    }
    
    public static String wrap(String msg, int minWidth, int indent) {
        String result = "";
        int currPos = 0;
        // The indent goes before every line, including the first.
        String ind = repeat(" ", indent);
        while (true) {
            int nextLinePos = msg.indexOf("\n", currPos);
            // An existing line break is used only when it comes within minWidth characters of the
            // line start.
            if (nextLinePos > -1 && nextLinePos - currPos < minWidth) {
                result = result + ind + msg.substring(currPos, nextLinePos + 1);
                currPos = nextLinePos + 1;
            } else { // we will need to find a line-break on our own
                // Breaks at the first space at or after minWidth characters, so each line is at
                // least minWidth long and keeps its space at the end. wrap("aaaa bbbb cccc", 5)
                // gives "aaaa bbbb \ncccc".
                int idx = msg.indexOf(" ", currPos + minWidth);
                if (idx == -1) {
                    result = result + ind + msg.substring(currPos);
                    break;
                }
                result = result + ind + msg.substring(currPos, idx + 1) + "\n";
                currPos = idx + 1;
            }
        }
        
        return result;
    }
    
    /**
     * Replace occurrences of a String in a file with another String.
     *
     * @param toReplace
     * @param outFile
     * @param replaceWith
     * @throws java.io.IOException
     */
    public static void replace(String toReplace, File outFile, String replaceWith) throws IOException {
        replace(toReplace, outFile, replaceWith, true);
    }
    
    /**
     * Replace occurrences of a String in a file with another String.
     *
     * @param toReplace
     * @param outFile
     * @param replaceWith
     * @param makeBackup
     * @return Number of replacements made.
     * @throws java.io.IOException
     */
    public static int replace(String toReplace, File outFile, String replaceWith, boolean makeBackup) throws IOException {
        if (!outFile.exists()) {
            throw new FileNotFoundException("Could not find input file: " + outFile.getAbsolutePath());
        }
        // An empty file is left as it is, and no backup is made.
        if (outFile.length() == 0) {
            return 0;
        }
        
        // copy to backup file
        File backupFile = new File(outFile.getParentFile(), outFile.getName() + "~");
        // The copy has to come before the FileWriter below is opened, because opening it with
        // append false empties outFile. Every line is then read back from the "~" backup.
        IOUtil.copyFile(outFile, backupFile);
        BufferedReader in = new BufferedReader(new FileReader(backupFile));
        PrintWriter out = new PrintWriter(new FileWriter(outFile, false));
        
        int count = 0;
        try {
            String read = in.readLine();
            // println writes the platform line separator after every line, so line endings become
            // the platform's and the file always ends with one.
            while (read != null) {
                if (read.contains(toReplace)) {
                    out.println(read.replace(toReplace, replaceWith));
                    // Counts changed lines, not occurrences: a line holding toReplace three times
                    // adds one.
                    count++;
                } else {
                    out.println(read);
                }
                read = in.readLine(); // pull in the next line
            }
        } finally {
            out.flush();
            out.close();
            in.close();
        }
        
        // The backup is made in every case and is removed only when makeBackup is false.
        if (!makeBackup) {
            backupFile.delete();
        }
        
        return count;
    }
    
    public static List<String> arrayToList(String[] names) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < names.length; i++) {
            result.add(names[i]);
        }
        return result;
    }
    
    public static String makeXMLName(String name) {
        // remove upcases
        String safe = separateUpcases(name, "-").toLowerCase();
        // remove $s
        safe = safe.replace("$", "-");
        safe = safe.replace("\n", "");
        safe = safe.replace("\r", "");
        safe = safe.replace("\t", "");
        return safe;
    }
    
    /**
     * Returns a string with the same data as the input, but indented so that
     * every line of the input starts with spaces. Each line of the output
     * string ends with a linefeed.
     */
    public static String indent(String toIndent, int numSpaces) {
        String result = "";
        String pad = repeat(" ", numSpaces);
        // split drops trailing empty strings, so trailing line breaks collapse and every line gets
        // exactly one "\n". Empty input gives one line of spaces.
        String[] lines = toIndent.split("\n");
        for (int i = 0; i < lines.length; i++) {
            result += pad + lines[i] + "\n";
        }
        return result;
    }
    
    /**
     * Creates a String of letters and digits with a length of len. Easily
     * confused characters (upper-case i, lower-case l, o, O, 0 and 1) are left
     * out. The charset generated from is CHARSET_ALPHA_NUMERIC.
     *
     * @param len Length of the String to be generated.
     * @return The generated String.
     */
    public static String generateRandomAlphaString(int len) {
        return generateRandomAlphaString(len, TextUtil.CHARSET_ALPHA_NUMERIC);
    }
    
    /**
     * @return The generated String.
     */
    public static String generateRandomAlphaString(int len, String charSet) {
        String result = "";
        for (int i = 0; i < len; i++) {
            // round yields 0 to charSet.length(), so chosen runs from -1 to length-1. The -1 case
            // is moved to index 0 below.
            int chosen = (int) Math.round(Math.random() * (charSet.length() * 100.00) / 100.00) - 1;
            if (chosen < 0 || chosen >= charSet.length()) {
                chosen = 0;
            }
            result += charSet.charAt(chosen);
        }
        return result;
    }
    
    public static String sinceToString(long start) {
        return millisToString(System.currentTimeMillis() - start);
    }
    
    public static String[] csvToArray(String parseUntil) {
        
        List<String> asList = csvToList(parseUntil);
        // Null or empty input gives an empty array, and empty fields stay as null entries.
        if (asList == null) {
            return new String[0];
        }
        String[] vals = new String[asList.size()];
        for (int i = 0; i < asList.size(); i++) {
            vals[i] = asList.get(i);
        }
        return vals;
    }
    
    /**
     * Unlike toCSVString, values are not quoted, so a value containing a comma reads back as two.
     */
    public static String listToCSV(List<String> globList) {
        if (globList == null || globList.isEmpty()) {
            return null;
        }
        String result = "";
        for (String curr : globList) {
            if (result.length() > 0) {
                result = result + ",";
            }
            result = result + curr;
        }
        return result;
    }
    
    public static String arrayToString(int[] vals) {
        // Null or empty gives null, while the double and long versions throw on null.
        if (vals == null || vals.length == 0) {
            return null;
        }
        String result = "";
        for (int i = 0; i < vals.length; i++) {
            result = result + vals[i];
            if (i + 1 < vals.length) {
                result = result + ",";
            }
        }
        return result;
    }
    
    public static String arrayToString(double[] vals) {
        if (vals.length == 0) {
            return null;
        }
        String result = "";
        for (int i = 0; i < vals.length; i++) {
            result = result + vals[i];
            if (i + 1 < vals.length) {
                result = result + ",";
            }
        }
        return result;
    }
    
    public static String arrayToString(long[] vals) {
        if (vals.length == 0) {
            return null;
        }
        String result = "";
        for (int i = 0; i < vals.length; i++) {
            result = result + vals[i];
            if (i + 1 < vals.length) {
                result = result + ",";
            }
        }
        return result;
    }
    
    public static String titleFromUpcases(String name) {
        String separateUpcases = separateUpcases(name, " ");
        String[] parts = separateUpcases.split(" ");
        String result = "";
        for (String part : parts) {
            if (result.length() > 0) {
                result = result + " ";
            }
            // Each part must be non-empty, so name must not be empty: fooBar gives Foo Bar.
            result = result + ("" + part.charAt(0)).toUpperCase();
            result = result + part.substring(1);
        }
        
        return result;
    }
    
    /**
     * Same steps as formatDollar(String), but without the sign handling.
     */
    public String expStrToDollar(String value) {
        int pos = value.indexOf("E");
        if (pos > 0) {
            double dbl = Double.parseDouble(value.substring(0, pos));
            String dblStr = "" + dbl;
            int exp = Integer.parseInt(value.substring(pos + 1));
            
            // get rid of the "." character
            int dotpos = dblStr.indexOf(".");
            if (dotpos > -1) {
                dblStr = dblStr.substring(0, 1) + dblStr.substring(2);
                // check to see if the barenum is smaller than the exponent
                if (exp < 0) {
                    dblStr = "0." + repeat("0", -exp - 1) + dblStr;
                } else if (dblStr.length() > exp + 1) {
                    // put the . character at the exponent
                    dblStr = dblStr.substring(0, exp + 1) + "." + dblStr.substring(exp + 1);
                } else { // pad
                    int zerosToAdd = exp + 1 - dblStr.length();
                    for (int i = 0; i < zerosToAdd; i++) {
                        dblStr += "0";
                    }
                    dblStr += ".00";
                }
                
            }
            value = dblStr;
        }
        
        // add a .00 if none
        int dotPos = value.indexOf(".");
        if (dotPos == -1) {
            value = value + ".00";
        } else if ((value.length() - (dotPos + 1)) < 2) {
            value = value + "0";
        } else if ((value.length() - (dotPos + 1)) > 2) {
            value = new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
        
        // split the value at the dot
        dotPos = value.indexOf(".");
        String pre = value.substring(0, dotPos);
        String post = value.substring(dotPos + 1);
        
        // reverse the pre number
        String rev = "";
        
        for (int i = pre.length() - 1; i >= 0; i--) {
            rev = rev + pre.charAt(i);
        }
        
        // add a comma after every third digit
        String revCom = "";
        for (int i = 0; i < rev.length(); i++) {
            if (i % 3 == 0 && i != 0) {
                revCom = revCom + ",";
            }
            revCom = revCom + rev.charAt(i);
        }
        
        // reverse the pre number, again
        pre = "";
        for (int i = 0; i < revCom.length(); i++) {
            pre = revCom.charAt(i) + pre;
        }
        
        value = pre + "." + post;
        
        value = "$" + value;
        return value;
    }
    
    public static Map<String, String> parseParameterString(String rest) {
        Map<String, String> args = new HashMap<String, String>();
        // A null rest throws here, since stringToList returns null for it.
        List<String> argList = stringToList(rest);
        for (int i = 0; i < argList.size(); i++) {
            if (i + 1 < argList.size()) {
                // Java evaluates arguments left to right, so the key is token i, the value is
                // token i+1, and i skips past both. A later key overwrites an earlier one.
                args.put(argList.get(i++), argList.get(i));
            } else {
                // A leftover last token is stored under the empty key: -a 1 -b gives -a=1 and
                // ""=-b.
                args.put("", argList.get(i));
            }
        }
        return args;
    }
    
    public static String listToString(List<?> foundAs, String delim) {
        String result = "";
        for (Object curr : foundAs) {
            // The delimiter follows every element, the last one too: [a, b] gives a,b,.
            result += curr + delim;
        }
        return result;
    }
    
    public static String percentage(long num, long denom) {
        double pct = (((double) num) / denom) * 100;
        String pctStr = "" + pct;

        // cut to one digit after the decimal
        int pos = pctStr.indexOf(".");
        // Cuts, without rounding, only when three or more digits follow the dot: 1/3 gives 33.3%,
        // but 1/16 keeps 6.25%. A zero denom gives Infinity% or NaN%.
        if (pos > -1 && pos + 3 < pctStr.length()) {
            pctStr = pctStr.substring(0, pos + 2);
        }

        // add % sign
        pctStr = pctStr + "%";
        
        return pctStr;
    }
    
    /**
     * Returns the rate of the data in bits per second, as a readable string.
     *
     * @param totalBits The number of bits transferred.
     * @param duration The duration in milliseconds.
     */
    public static String bitrate(long totalBits, long duration) {
        // The division is in double, so a zero duration gives Infinity rather than throwing.
        double durationS = (double) duration / 1000;
        double bitsPerS = totalBits / durationS;
        return rateToString(bitsPerS);
    }
    
    public static String rateToString(double bytesPerS) {
        
        // scale by 1024 into the largest fitting unit
        if (bytesPerS < 1024) {
            return Math.round(bytesPerS) + " b/s";
        }
        double kbPerS = bytesPerS / 1024;
        if (kbPerS < 1024) {
            return Math.round(kbPerS) + " Kb/s";
        }
        double mbPerS = kbPerS / 1024;
        
        return Math.round(mbPerS) + " Mb/s";
    }
    
    /**
     * Returns the estimated remaining time, or "n/a" if less than three
     * seconds have passed.
     *
     * @param bitsSoFar
     * @param durationInMS
     * @param len
     */
    public static String eta(long bitsSoFar, long durationInMS, long len) {
        if (durationInMS < 3000) {
            return "n/a";
        }
        
        // Extrapolates the average ms per bit so far: 1000 of 3000 bits in 4000 ms leaves 8000 ms,
        // shown as 00:08.
        long remain = len - bitsSoFar;
        double mspb = ((double) durationInMS / (bitsSoFar));
        double remainMS = remain * mspb;
        
        return millisToString((long) remainMS);
    }

    /**
     * Separates an array of strings with spaces, masking with asterisks each
     * value that follows a value containing "PASS".
     *
     * @param in
     * @return
     */
    public static String arrayToStringMasked(String[] in) {
        if (in == null) {
            return "";
        }
        int len = in.length;
        String delim = " ";
        boolean maskNext = false;
        String result = "";
        for (int i = 0; i < len; i++) {
            if (maskNext) {
                result += repeat("*", in[i].length());
            } else {
                result = result + in[i];
            }
            // Only the value right after one containing PASS, in any case, is masked, with one *
            // per character: -password secret x gives -password ****** x. Null elements throw.
            maskNext = in[i].toUpperCase().contains("PASS");
            
            if (i + 1 < in.length) {
                result = result + delim;
            }
        }
        
        return result;
    }
    
    
    public static String formatDollar(double value) {
        // Double.toString uses E notation from 1e7 up and below 1e-3. The E branch in formatDollar
        // turns that back into plain digits.
        return formatDollar("" + value);
    }
    
    public static String formatDollar(String value) {
        // The sign is taken off first so the digit grouping sees only digits. It goes back in
        // front of the $ at the end: -1234.5 gives -$1,234.50.
        boolean negative = value.startsWith("-");
        if (negative) {
            value = value.substring(1);
        }
        
        //check to see if this value is in exp form
        int pos = value.indexOf("E");
        if (pos > 0) {
            double dbl = Double.parseDouble(value.substring(0, pos));
            String dblStr = "" + dbl;
            int exp = Integer.parseInt(value.substring(pos + 1));
            
            // get rid of the "." character
            int dotpos = dblStr.indexOf(".");
            if (dotpos > -1) {
                // Drops the character at index 1, the dot in a mantissa with one leading digit, so
                // 1.23456789 becomes 123456789.
                dblStr = dblStr.substring(0, 1) + dblStr.substring(2);
                // check to see if the barenum is smaller than the exponent
                if (exp < 0) {
                    // A negative exponent moves the digits right of the point: 1.5E-3 becomes
                    // 0.0015, which then rounds to 0.00.
                    dblStr = "0." + repeat("0", -exp - 1) + dblStr;
                } else if (dblStr.length() > exp + 1) {
                    // put the . character at the exponent
                    dblStr = dblStr.substring(0, exp + 1) + "." + dblStr.substring(exp + 1);
                } else { // pad
                    // For example, 1.5E3 gives digits 15, which get two zeros and become 1500.00.
                    int zerosToAdd = exp + 1 - dblStr.length();
                    for (int i = 0; i < zerosToAdd; i++) {
                        dblStr += "0";
                    }
                    dblStr += ".00";
                }
                
            }
            value = dblStr;
        }
        
        // add a .00 if none
        int dotPos = value.indexOf(".");
        if (dotPos == -1) {
            value = value + ".00";
        } else if ((value.length() - (dotPos + 1)) < 2) {
            value = value + "0";
        } else if ((value.length() - (dotPos + 1)) > 2) {
            // More than two decimals are rounded half up by BigDecimal: 1.005 gives 1.01.
            value = new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
        
        // split the value at the dot
        dotPos = value.indexOf(".");
        String pre = value.substring(0, dotPos);
        String post = value.substring(dotPos + 1);
        
        
        // reverse the pre number
        String rev = "";
        
        for (int i = pre.length() - 1; i >= 0; i--) {
            rev = rev + pre.charAt(i);
        }
        
        // add a comma after every third digit
        String revCom = "";
        // Commas go after every three digits counted from the right, which is why the integer part
        // is reversed before and after: 1234567 gives 1,234,567.
        for (int i = 0; i < rev.length(); i++) {
            if (i < rev.length() && i % 3 == 0 && i != 0) {
                revCom = revCom + ",";
            }
            revCom = revCom + rev.charAt(i);
        }
        
        // reverse the pre number, again
        pre = "";
        for (int i = 0; i < revCom.length(); i++) {
            pre = revCom.charAt(i) + pre;
        }
        
        value = pre + "." + post;
        
        value = "$" + value;
        if(negative){
            value = "-"+value;
        }
        return value;
    }

    /**
     *
     * @param toMatch
     * @param glob
     * @return True if toMatch equals glob or matches it as a wildcard pattern.
     */
    public static boolean globMatch(String toMatch, String glob) {
        boolean matches = toMatch.equals(glob);
        if (!matches) {
            // The whole of toMatch must match. Only * and ? are wildcards, and regex
            // metacharacters are escaped, so *.txt becomes .*\.txt with a literal dot.
            matches = Pattern.matches(globToRegex(glob), toMatch);
        }
        return matches;
    }

    /**
     * Does the same thing as the name says, i.e. converts a Unix filesystem
     * wildcard pattern into a Java regex that implements the same pattern.
     *
     * @param wildcard
     * @return The converted string.
     */
    private static String globToRegex(String wildcard) {
        if (wildcard == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        char[] chars = wildcard.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '*') {
                buffer.append(".*");
            } else if (chars[i] == '?') {
                buffer.append(".");
            } else if ("+()^$.{}[]|\\".indexOf(chars[i]) != -1) {
                buffer.append('\\').append(chars[i]);
            } else {
                buffer.append(chars[i]);
            }
        }
        return buffer.toString();
    }
    
    /**
     * Splits the string value on ", ", except where it is preceded by a
     * backslash... escaped splitOn strings in the parts are returned minus the
     * escape characters
     *
     * @param val
     * @param splitOn
     * @return
     */
    public static String[] splitExceptEscaped(String val, String splitOn) {
        if (val == null || val.length() == 0) {
            return new String[0];
        }
        
        List vals = new ArrayList();
        int lastPos = 0;
        int searchPos = 0;
        // Separators are found by the literal ", " whatever splitOn is; splitOn only chooses which
        // escaped sequence loses its backslash. With "," the input a\, b, c gives "a, b" and "c".
        int nextPos = val.indexOf(", ", searchPos);
        while (nextPos > -1) {
            // if the previous character is a \
            if (val.charAt(nextPos - 1) == '\\') {
                // move the search pos
                searchPos = nextPos + 1;
            } else { // if not
                String toAdd = val.substring(lastPos, nextPos);
                toAdd = TextUtil.replace14("\\" + splitOn, toAdd, splitOn);
                // add except
                vals.add(toAdd);
                // move the last pos
                lastPos = nextPos + 2;
                // move the search pos too!
                searchPos = nextPos + 1;
            }
            nextPos = val.indexOf(", ", searchPos);
        }
        // add the last one
        String toAdd = val.substring(lastPos);
        toAdd = TextUtil.replace14("\\" + splitOn, toAdd, splitOn);
        vals.add(toAdd);
        
        String[] ary = new String[vals.size()];
        for (int i = 0; i < vals.size(); i++) {
            String c = (String) vals.get(i);
            ary[i] = c;
        }
        return ary;
    }
    
    /**
     * Returns a new string that is a copy of inString with the occurrences of
     * occurencesOf replaced by withString
     */
    public static String replace14(String occurencesOf, String inString, String withString) {
        // dump out if empty
        if (inString == null) {
            return inString;
        }
        
        String tempStr = inString;
        String result = "";
        int currIdx = tempStr.indexOf(occurencesOf);
        // cycle while still occurences
        while (currIdx != -1) {
            result += tempStr.substring(0, currIdx) + withString;
            // move the string
            tempStr = tempStr.substring(currIdx + occurencesOf.length());
            
            // find the next occurence
            currIdx = tempStr.indexOf(occurencesOf);
        }
        
        if (result.length() == 0) {
            result = inString;
        } else {
            result += tempStr;
        }
        
        return result;
    }
    
    /**
     * Right justifies a String.
     *
     * @param toPad The String to pad.
     * @param totalLen The desired length.
     * @return toPad if toPad.length > totalLen, otherwise toPad padded on the
     * left with spaces.
     */
    public static String padLeft(String toPad, int totalLen) {
        return padLeft(toPad, totalLen, false);
    }
    
    private final static BitSet dontNeedEncoding;
    
    static {
        
        // Alphanumerics plus ' ( ) * ! - . _ ~ are the characters JavaScript's encodeURIComponent
        // leaves as they are. Chars from 256 up read as unset bits, so they are always
        // percent-encoded.
        dontNeedEncoding = new BitSet(256);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '\''; i <= '*'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set('!');
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('~');

    }
    
    public static String encodeURIComponent(String input) {
        if (input == null) {
            return input;
        }
        
        StringBuilder filtered = new StringBuilder(input.length());
        char c;
        
        for (int i = 0; i < input.length(); i++) {
            
            c = input.charAt(i);
            
            if (dontNeedEncoding.get(c)) {
                
                filtered.append(c);
                
            } else {
                
                // codePointAt joins a surrogate pair into one code point. The increment below
                // skips its low half so it is not encoded a second time.
                final int codePoint = input.codePointAt(i);
                final byte[] b = charToBytesUTF(codePoint);
                i += Character.charCount(codePoint) - 1;
                
                for (int j = 0; j < b.length; j++) {
                    
                    filtered.append('%');
                    
                    // b[j] is signed, so >> 4 sign-extends bytes above 0x7F, and the mask keeps
                    // only the high nibble. Example: 'é' is UTF-8 C3 A9 and comes out as "%C3%A9";
                    // a space comes out as "%20", not "+".
                    filtered.append("0123456789ABCDEF".charAt(0xf & (b[j] >> 4)));
                    
                    filtered.append("0123456789ABCDEF".charAt(b[j] & 0xf));
                }
            }
        }
        
        return filtered.toString();
    }
    
    private static byte[] charToBytesUTF(final int c) {
        
        try {
            // UTF-8 is a charset every Java platform must support, so the single-byte fallback is
            // not expected to run.
            return new String(Character.toChars(c)).getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return new byte[]{(byte) c};
        }
    }
    
}
