package k.a.f;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import k.a.Logger;
import k.a.e.LoggingEvent;

/**
 * Passes calls on to a delegate once one is set. Until then, calls go to a recording logger that
 * appends events to the shared list.
 */
public class e_2 implements Logger {

    private volatile Logger d;
    private Boolean e;
    private Method f;
    private k.a.e.a g;
    private final String c;
    private List<k.a.e.d_2> h;

    public e_2(final String c, List<k.a.e.d_2> events) {
        this.c = c;
        this.h = events;
    }

    private Logger g() {
        // Created on first use and then reused, so all early events come from one recorder.
        if (g == null) {
            g = new k.a.e.a(this, h);
        }
        return g;
    }

    public boolean a() {
        return c().a();
    }

    public boolean b() {
        return c().b();
    }

    public void c(String s) {
        c().c(s);
    }

    // Whether the delegate has a log(LoggingEvent) method; the lookup result is cached.
    public boolean e(){
        // Needs d to be set first, otherwise getMethod is called on null. A found method is kept
        // in f for a(LoggingEvent).
        if(e!=null){
            return e;
        }
        try {
            f = d.getClass().getMethod("log", LoggingEvent.class);
            e=true;
        } catch (NoSuchMethodException e2) {
            e=false;
        }
        return e;
    }
    public String d() {
        return c;
    }

    /**
     * Equality and hashCode use only the name. The exact class must match, so a subclass is never
     * equal.
     */
    public boolean equals(Object pThat) {

        if (this == pThat) return true;

        if (pThat == null) return false;

        Class thatClass = pThat.getClass();
        if (e_2.class != thatClass) return false;

        e_2 that = (e_2) pThat;

        if (this.c.equals(that.c) == false) {
            return false;
        }

        return true;
    }

    /**
     * True only when the delegate is the drop-everything logger. False while no delegate is set.
     */
    public boolean f() {
        Logger delegate2 = d;
        return delegate2 instanceof b;
    }

    public int hashCode() {
        return c.hashCode();
    }

    public void a(String s) {
        c().a(s);
    }

    public void b(String s) {
        c().b(s);
    }

    public void c(String s, Throwable throwable) {
        c().c(s, throwable);
    }

    public void a(String s, Object o, Object o1) {
        c().a(s, o, o1);
    }

    public void b(String s, Throwable throwable) {
        c().b(s, throwable);
    }

    // The delegate once set, otherwise a logger that records the calls as events.
    Logger c() {
        // Reads the volatile field once so the check and the return use the same value.
        Logger delegate2 = d;
        if (delegate2 != null) {
            return delegate2;
        }
        return g();
    }

    public void a(String s, Throwable throwable) {
        c().a(s, throwable);
    }

    /**
     * After this, calls skip the recorder. Events already recorded stay in the list.
     */
    public void a(Logger pDelegate) {
        d = pDelegate;
    }
    public void a(LoggingEvent event){
        // Does nothing if the delegate has no log(LoggingEvent). Failures from invoke are dropped
        // without a report.
        if(e()){
            try {
                f.invoke(d,event);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {

            }
        }
    }

}
