package k.a;

/**
 * A named logger: message calls at three levels, and two level checks.
 */
public interface Logger {

    boolean a();

    boolean b();

    void a(String s);

    void a(String s, Object o, Object o1);

    void a(String s, Throwable throwable);

    void b(String s);

    void b(String s, Throwable throwable);

    void c(String s);

    void c(String s, Throwable throwable);
}
