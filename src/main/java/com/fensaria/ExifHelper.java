/*
 * Builds an Android ExifInterface over an input stream to read EXIF metadata, passing any
 * IOException to the caller.
 */
package com.fensaria;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifHelper
{
    public static ExifInterface createExif(InputStream in) throws IOException
    {
        return new ExifInterface(in);
    }
}
