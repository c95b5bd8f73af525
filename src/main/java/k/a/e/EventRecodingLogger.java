package k.a.e;

import java.util.List;

import k.a.Logger;
import k.a.Marker;
import k.a.f.e_2;

/**
 * Records every call as an event in a list it does not own. Both level checks return true, so
 * callers never skip a message.
 */
public class a implements Logger {

    e_2 d;
    String c;
    List<d_2> e;

    public a(e_2 logger, List<d_2> eventList) {
        d = logger;
        c = logger.d();
        e = eventList;
    }

    /**
     * The overloads here never pass a marker, so events always carry a null marker.
     */
    private void a(final Level level, final String message, final Object[] args, final Throwable t) {
        a(level, null, message, args, t);
    }

    public void b(String msg) {
        a(Level.WARN, msg, (Object[]) null, null);

    }

    public void c(String msg) {
        a(Level.TRACE, msg, (Object[]) null, null);

    }

    // Builds an event for the call and appends it to the shared list.
    private void a(Level level, Marker marker, String msg, Object[] arguments, Throwable t) {
        d_2 event = new d_2();
        event.a(System.currentTimeMillis());
        event.a(level);
        event.a(d);
        event.a(c);
        event.b(msg);
        event.a(arguments);
        event.a(t);
        event.c((Thread.currentThread()).getName());
        // Several loggers may be given the same list. From f_2 it is a synchronized list, so
        // concurrent appends are allowed.
        e.add(event);
    }

    public void b(String s, Throwable throwable) {
        a(Level.WARN, s, (Object[]) null, throwable);
    }

    public void c(String s, Throwable throwable) {
        a(Level.DEBUG, s, (Object[]) null, throwable);

    }

    public void a(String s) {
        a(Level.TRACE, s, (Object[]) null, null);

    }

    public void a(String s, Object o, Object o1) {
        a(Level.DEBUG, s, new Object[] { o, o1 }, null);
    }

    public void a(String s, Throwable throwable) {
        a(Level.INFO, s, (Object[]) null, throwable);
    }

    /**
     * Always enabled, so every message is recorded.
     */
    public boolean a() {
        return true;
    }

    public boolean b() {
        return true;
    }

}
