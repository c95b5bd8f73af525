package k.a.f;

/**
 * Drops every call and reports both level checks as false. The final methods keep subclasses from
 * changing that.
 */
public class b extends a {

    /**
     * One shared instance. The protected constructor limits new instances to this package and
     * subclasses.
     */
    public static final b c = new b();

    protected b() {
    }

    public final void a(String s) {
    }

    public final void a(String s, Object o, Object o1) {
    }

    public final void a(String s, Throwable throwable) {
    }

    public final boolean a() {
        return false;
    }

    public final void b(String s) {
    }

    public final void b(String s, Throwable throwable) {
    }

    public final boolean b() {
        return false;
    }

    public final void c(String s) {
    }

    public final void c(String s, Throwable throwable) {
    }

    public String c() {
        return "NOP";
    }

}
