package k.a.e;

import k.a.f.e_2;

/**
 * Holds the logger that produced the event.
 */
public class d_2 implements LoggingEvent{
    e_2 a;
    /**
     * Returns null until a(e_2) has been called.
     */
    public e_2 a() {
        return a;
    }

    public void a(e_2 logger) {
        this.a = logger;
    }

    public void a(long timestamp){

    }
    public void a(String loggerName){

    }

    public void a(Throwable throwable){

    }
    public void a(Level level){}

    public void a(Object[] arguments){}

    public void b(String message){}



    public void c(String name) {
    }

}
