package k.a.f;

import k.a.Logger;

public abstract class MarkerIgnoringBase extends NamedLoggerBase implements Logger {
    /**
     * For the shared NOPLogger instance this gives "k.a.f.NOPLogger(NOP)".
     */
    public String toString() {
        return getClass().getName() + "(" + getName() + ")";
    }

    public abstract String getName();
}
