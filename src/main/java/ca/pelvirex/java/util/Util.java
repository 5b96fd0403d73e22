package ca.pelvirex.java.util;

public class Util {

    /** The characters taken as whitespace. */
    public static final char[] WHITESPACE_CHARS = new char[]{' ', '\t', '\n', '\r', '\f'};
}
