/*
 * Static helpers that print reports to standard error and read system properties. A
 * SecurityException raised by a property read never reaches the caller.
 */
package k.a.f;

public final class Util {

    public static final void report(String message, Throwable t) {
        System.err.println(message);
        System.err.println("Reported exception:");
        t.printStackTrace();
    }

    public static boolean safeGetBooleanSystemProperty(String key) {
        String property = safeGetSystemProperty(key);
        if (property == null) {
            return false;
        }
        // Only "true" in any letter case returns true. A missing, unreadable or other value
        // returns false.
        return property.equalsIgnoreCase("true");
    }

    public static String safeGetSystemProperty(String key) {
        // A null key is rejected here, before System.getProperty is called.
        if (key == null) {
            throw new IllegalArgumentException("null input");
        }

        String prop = null;
        try {
            prop = System.getProperty(key);
        } catch (java.lang.SecurityException e) {
        }
        return prop;
    }

    /**
     * Unlike the two-argument report, this one prefixes the message with "SLF4J: ".
     */
    public static final void report(String message) {
        System.err.println("SLF4J: " + message);
    }
}
