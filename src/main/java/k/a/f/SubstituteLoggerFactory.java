package k.a.f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import k.a.ILoggerFactory;
import k.a.Logger;

/**
 * Gives out one e_2 per name. All of them share list b, so recorded events from every logger end
 * up in one list.
 */
public class f_2 implements ILoggerFactory {

    final ConcurrentMap<String, e_2> a = new ConcurrentHashMap<String, e_2>();
    final List<k.a.e.d_2> b = Collections.synchronizedList(new ArrayList<k.a.e.d_2>());


    @Override
    public Logger getLogger(String s) {
        e_2 delegatingLogger = a.get(s);
        if (delegatingLogger == null) {
            delegatingLogger = new e_2(s, b);
            // If another thread stored first, its instance wins. This keeps each name mapped to a
            // single logger.
            e_2 existing = a.putIfAbsent(s, delegatingLogger);
            if (existing != null) {
                delegatingLogger = existing;
            }
        }
        return delegatingLogger;
    }


    /**
     * Returns the live list, not a copy.
     */
    public List<k.a.e.d_2> b(){
        return b;
    }

    public List<e_2> c(){
        // A copy, so later changes to the map do not affect the caller.
        return new ArrayList<>(a.values());
    }

    public void a(){
        a.clear();
        b.clear();
    }
}
