/*
 * Static helpers that build dotted store keys from optional parts and quote keys.
 */
package com.apptimize;

public class KeyHelper {
    // Joins the parts that are neither null nor empty with '.'
    public static String buildKey(String prefix, String qualifier, String name) {
        StringBuilder key = new StringBuilder();
        for (String part : new String[]{prefix, qualifier, name}) {
            if (part != null && !part.isEmpty()) {
                // The dot is added only once a part is already present. buildKey("", null,
                // "checkout") gives "checkout", and ("a", "", "b") gives "a.b".
                if (key.length() > 0) {
                    key.append('.');
                }
                key.append(part);
            }
        }
        return key.toString();
    }

    public static String formatKey(String key) {
        return "'" + key + "'";
    }
}
