package com.renrimex.helpers;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns Serializable objects into strings that fit in the preferences, and back.
 */
public class ObjectSerializerHelper {

    /**
     * Base64 without line breaks gives a single-line string. Returns null when the object, or
     * anything it holds, cannot be serialized.
     */
    public static String objectToString(Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The object kept in the string, or null for null or a string that holds none. */
    public static Object stringToObject(String string) {
        if (string == null) {
            return null;
        }
        try {
            // Bad Base64, an unknown class or cut-off data all end in the catch below and give
            // null, never an exception.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.NO_WRAP)));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
