package k.a.f;

import k.a.Logger;

public abstract class a extends d_2 implements Logger {
    /**
     * For the shared b instance this gives "k.a.f.b(NOP)".
     */
    public String toString() {
        return getClass().getName() + "(" + c() + ")";
    }

    public abstract String c();
}
