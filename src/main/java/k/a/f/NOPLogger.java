/*
 * Logger that drops every message and reports trace and debug as disabled. The constructor is
 * protected, so code outside the package and its subclasses uses the shared NOP_LOGGER. The
 * methods are final and cannot be overridden.
 */
package k.a.f;

public class NOPLogger extends MarkerIgnoringBase {

    public static final NOPLogger NOP_LOGGER = new NOPLogger();

    protected NOPLogger() {
    }

    public final void trace(String s) {
    }

    public final void debug(String s, Object o, Object o1) {
    }

    public final void info(String s, Throwable throwable) {
    }

    public final boolean isTraceEnabled() {
        return false;
    }

    public final void warn(String s) {
    }

    public final void warn(String s, Throwable throwable) {
    }

    public final boolean isDebugEnabled() {
        return false;
    }

    public final void debug(String s) {
    }

    public final void debug(String s, Throwable throwable) {
    }

    public String getName() {
        return "NOP";
    }

}
