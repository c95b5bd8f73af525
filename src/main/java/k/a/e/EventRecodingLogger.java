/*
 * Captures log calls as data instead of printing them. Every logging overload funnels into the
 * five-argument recordEvent. That method fills a SubstituteLoggingEvent with the time, level,
 * owning SubstituteLogger and its name, message, arguments, throwable and current thread name,
 * then appends it to the list passed in. SubstituteLogger builds one of these and routes calls to
 * it while it has no delegate.
 */
package k.a.e;

import java.util.List;

import org.slf4j.Marker;
import org.slf4j.event.Level;

import k.a.Logger;
import k.a.f.SubstituteLogger;

public class EventRecodingLogger implements Logger {

    /**
     * Stored in each event so the event records which SubstituteLogger produced it; name is read
     * from it once, in the constructor.
     */
    SubstituteLogger logger;
    String name;
    List<SubstituteLoggingEvent> eventList;

    public EventRecodingLogger(SubstituteLogger logger, List<SubstituteLoggingEvent> eventList) {
        this.logger = logger;
        name = logger.getName();
        this.eventList = eventList;
    }

    /**
     * Calls without a marker record a null marker.
     */
    private void recordEvent(final Level level, final String message, final Object[] args, final Throwable t) {
        recordEvent(level, null, message, args, t);
    }

    public void warn(String msg) {
        recordEvent(Level.WARN, msg, (Object[]) null, null);

    }

    public void debug(String msg) {
        recordEvent(Level.DEBUG, msg, (Object[]) null, null);

    }

    // Builds an event for the call and appends it to the shared list.
    private void recordEvent(Level level, Marker marker, String msg, Object[] arguments, Throwable t) {
        SubstituteLoggingEvent event = new SubstituteLoggingEvent();
        event.setTimeStamp(System.currentTimeMillis());
        event.setLevel(level);
        event.setLogger(logger);
        event.setLoggerName(name);
        event.setMessage(msg);
        event.setArgumentArray(arguments);
        event.setThrowable(t);
        event.setThreadName((Thread.currentThread()).getName());
        // Several loggers may be given the same list. From SubstituteLoggerFactory it is a
        // synchronized list, so concurrent appends are allowed.
        eventList.add(event);
    }

    public void warn(String s, Throwable throwable) {
        recordEvent(Level.WARN, s, (Object[]) null, throwable);
    }

    public void debug(String s, Throwable throwable) {
        recordEvent(Level.DEBUG, s, (Object[]) null, throwable);

    }

    public void trace(String s) {
        recordEvent(Level.TRACE, s, (Object[]) null, null);

    }

    public void debug(String s, Object o, Object o1) {
        recordEvent(Level.DEBUG, s, new Object[] { o, o1 }, null);
    }

    public void info(String s, Throwable throwable) {
        recordEvent(Level.INFO, s, (Object[]) null, throwable);
    }

    /**
     * Both enabled checks return true, so guarded trace and debug calls are still made and
     * recorded.
     */
    public boolean isTraceEnabled() {
        return true;
    }

    public boolean isDebugEnabled() {
        return true;
    }

}
