package k.a.f;

import k.a.ILoggerFactory;
import k.a.Logger;

public class c_2 implements ILoggerFactory {
    @Override
    public Logger getLogger(String s) {
        // The name is ignored, and every caller gets the same shared instance.
        return b.c;
    }
}
