/*
 * Converts with US-ASCII. Encoding turns non-ASCII characters into '?', and decoding turns bytes
 * above 0x7F into U+FFFD.
 */
package com.mivador.acsysmobile.utils;

import java.nio.charset.StandardCharsets;

/**
 * US-ASCII conversions between text and bytes.
 */
public class EncodingUtils {

    public static String getAsciiString(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII);
    }

    public static byte[] getAsciiBytes(String data) {
        return data.getBytes(StandardCharsets.US_ASCII);
    }
}
