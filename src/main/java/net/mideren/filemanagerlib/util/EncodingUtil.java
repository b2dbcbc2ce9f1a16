/*
 * Decodes with Android's Base64 DEFAULT flags; malformed input throws IllegalArgumentException.
 */
package net.mideren.filemanagerlib.util;

import android.util.Base64;

/**
 * Base64, as the OAuth state value carries it.
 */
public class EncodingUtil
{
    public static byte[] decode(String value)
    {
        return Base64.decode(value, Base64.DEFAULT);
    }
}
