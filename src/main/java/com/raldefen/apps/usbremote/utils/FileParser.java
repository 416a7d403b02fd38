/*
 * Parses one line of a text format made of "<tag>data" lines and "#" lines. It also converts ARGB
 * colour ints to and from text. encodeColor writes eight hex digits with a "0x" prefix, and
 * parseColor reads that back or reads a plain decimal.
 */
package com.raldefen.apps.usbremote.utils;

import android.annotation.SuppressLint;

public class FileParser {

    @SuppressLint("DefaultLocale")
    public static String[] getTagDataArray(String input) throws Exception {
        String[] result = null;
        String tag, data;
        if (input.startsWith("<")) {
            int index = input.indexOf(">");
            if (index >= 0) {
                tag = input.substring(1, index).toLowerCase(); //convert to lower case for easy checking
                if (tag != null) {
                    tag = tag.replace(" ", ""); //remove spaces
                    data = input.substring(index + 1);
                    result = new String[] {tag, data};
                }
            }
        } else if (input.startsWith("#")) {
            result = new String[] {"#", input.substring(1)};
        } else if (input.length() != 0) {
            throw new Exception();
        }
        return result;
    }

    /**
     * The int is widened to long, so a negative colour gives sixteen hex digits and only the last
     * eight are kept. For example, -1 gives "0xffffffff" and 255 gives "0x000000ff".
     */
    public static String encodeColor(int color) {
    	String result;
        result = Long.toHexString(color);
        while (result.length() < 8) {
        	result = "0" + result;
        }
        result = result.substring(result.length() - 8);
    	result = "0x" + result;
    	return result;    	
    }
    
    public static int parseColor(String input) {
    	String toParse;
        int base;
    	if (input.startsWith("0x")) {
            toParse = input.substring(2);
            base = 16;
        } else {
            toParse = input;
            base = 10;
        }
    	// Parsing as a long accepts values above Integer.MAX_VALUE, and the cast maps them back.
    	// For example, "0xffffffff" gives 4294967295, which casts to -1.
    	return (int) Long.parseLong(toParse, base);
    }    
}
