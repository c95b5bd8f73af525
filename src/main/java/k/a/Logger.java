package k.a;

/**
 * A named logger: message calls at four levels, and two level checks.
 */
public interface Logger {

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    void trace(String s);

    void debug(String s, Object o, Object o1);

    void info(String s, Throwable throwable);

    void warn(String s);

    void warn(String s, Throwable throwable);

    void debug(String s);

    void debug(String s, Throwable throwable);
}
