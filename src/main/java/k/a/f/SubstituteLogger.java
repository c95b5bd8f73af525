/*
 * Named logger that passes each call to a delegate Logger set by setDelegate. Until one is set,
 * delegate() returns an EventRecodingLogger, built on first use, which adds the calls to the event
 * list given at construction. log(LoggingEvent) reaches the delegate by reflection, and only if
 * the delegate has such a method. Equality and hash code depend only on the name.
 */
package k.a.f;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import k.a.Logger;
import k.a.e.EventRecodingLogger;
import k.a.e.LoggingEvent;
import k.a.e.SubstituteLoggingEvent;

public class SubstituteLogger implements Logger {

    /**
     * volatile, so a delegate set on one thread is seen by callers on others. Readers copy it to a
     * local so each check and use sees one value.
     */
    private volatile Logger delegate;
    /**
     * A Boolean rather than a boolean, so that null can mean the lookup has not run yet.
     */
    private Boolean delegateEventAware;
    private Method logMethod;
    private EventRecodingLogger eventRecodingLogger;
    private final String name;
    private List<SubstituteLoggingEvent> eventList;

    public SubstituteLogger(final String name, List<SubstituteLoggingEvent> events) {
        this.name = name;
        this.eventList = events;
    }

    private Logger getEventRecodingLogger() {
        if (eventRecodingLogger == null) {
            eventRecodingLogger = new EventRecodingLogger(this, eventList);
        }
        return eventRecodingLogger;
    }

    public boolean isTraceEnabled() {
        return delegate().isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return delegate().isDebugEnabled();
    }

    public void debug(String s) {
        delegate().debug(s);
    }

    // Whether the delegate has a log(LoggingEvent) method; the lookup result is cached.
    public boolean isDelegateEventAware(){
        // Needs the delegate to be set first, otherwise getMethod is called on null. A found
        // method is kept in logMethod for log(LoggingEvent).
        if(delegateEventAware!=null){
            return delegateEventAware;
        }
        try {
            logMethod = delegate.getClass().getMethod("log", LoggingEvent.class);
            delegateEventAware=true;
        } catch (NoSuchMethodException e2) {
            delegateEventAware=false;
        }
        return delegateEventAware;
    }
    public String getName() {
        return name;
    }

    /**
     * Only an object of exactly this class with the same name is equal; subclasses never are. This
     * matches hashCode, which also uses only the name.
     */
    public boolean equals(Object pThat) {

        if (this == pThat) return true;

        if (pThat == null) return false;

        Class thatClass = pThat.getClass();
        if (SubstituteLogger.class != thatClass) return false;

        SubstituteLogger that = (SubstituteLogger) pThat;

        if (this.name.equals(that.name) == false) {
            return false;
        }

        return true;
    }

    /**
     * False while no delegate is set, since null is not an instance of NOPLogger.
     */
    public boolean isDelegateNOP() {
        Logger delegate2 = delegate;
        return delegate2 instanceof NOPLogger;
    }

    public int hashCode() {
        return name.hashCode();
    }

    public void trace(String s) {
        delegate().trace(s);
    }

    public void warn(String s) {
        delegate().warn(s);
    }

    public void debug(String s, Throwable throwable) {
        delegate().debug(s, throwable);
    }

    public void debug(String s, Object o, Object o1) {
        delegate().debug(s, o, o1);
    }

    public void warn(String s, Throwable throwable) {
        delegate().warn(s, throwable);
    }

    // The delegate once set, otherwise a logger that records the calls as events.
    Logger delegate() {
        Logger delegate2 = delegate;
        if (delegate2 != null) {
            return delegate2;
        }
        return getEventRecodingLogger();
    }

    public void info(String s, Throwable throwable) {
        delegate().info(s, throwable);
    }

    public void setDelegate(Logger pDelegate) {
        delegate = pDelegate;
    }
    /**
     * If the delegate has no public log(LoggingEvent), or the reflective call fails, the event is
     * dropped without notice.
     */
    public void log(LoggingEvent event){
        if(isDelegateEventAware()){
            try {
                logMethod.invoke(delegate,event);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {

            }
        }
    }

}
