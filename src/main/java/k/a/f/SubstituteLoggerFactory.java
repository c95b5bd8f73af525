/*
 * Creates SubstituteLoggers on demand, caches them by name and hands each the same synchronized
 * event list. Callers can read the loggers and events back, and clear empties both.
 */
package k.a.f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import k.a.ILoggerFactory;
import k.a.Logger;
import k.a.e.SubstituteLoggingEvent;

/**
 * Gives out one SubstituteLogger per name. All of them share eventList, so recorded events from
 * every logger end up in one list.
 */
public class SubstituteLoggerFactory implements ILoggerFactory {

    final ConcurrentMap<String, SubstituteLogger> loggers = new ConcurrentHashMap<String, SubstituteLogger>();
    final List<SubstituteLoggingEvent> eventList = Collections.synchronizedList(new ArrayList<SubstituteLoggingEvent>());


    @Override
    public Logger getLogger(String s) {
        SubstituteLogger delegatingLogger = loggers.get(s);
        if (delegatingLogger == null) {
            delegatingLogger = new SubstituteLogger(s, eventList);
            // If another thread stored a logger for the same name first, that one is returned and
            // the new one is dropped, so each name maps to one instance.
            SubstituteLogger existing = loggers.putIfAbsent(s, delegatingLogger);
            if (existing != null) {
                delegatingLogger = existing;
            }
        }
        return delegatingLogger;
    }


    public List<SubstituteLoggingEvent> getEventList(){
        return eventList;
    }

    /**
     * Returns a copy, so later getLogger calls do not change the list handed out.
     */
    public List<SubstituteLogger> getLoggers(){
        return new ArrayList<>(loggers.values());
    }

    public void clear(){
        loggers.clear();
        eventList.clear();
    }
}
