/*
 * An event that EventRecodingLogger creates and fills for each call made before a SubstituteLogger
 * has a delegate. The SubstituteLogger that recorded the call is held in a field and read back
 * through getLogger.
 */
package k.a.e;

import org.slf4j.event.Level;

import k.a.f.SubstituteLogger;

/**
 * Holds the logger that produced the event.
 */
public class SubstituteLoggingEvent implements LoggingEvent{
    /**
     * Set by EventRecodingLogger to the SubstituteLogger that owns the recorder.
     */
    SubstituteLogger logger;
    /**
     * Returns null until setLogger has been called.
     */
    public SubstituteLogger getLogger() {
        return logger;
    }

    public void setLogger(SubstituteLogger logger) {
        this.logger = logger;
    }

    public void setTimeStamp(long timestamp){

    }
    public void setLoggerName(String loggerName){

    }

    public void setThrowable(Throwable throwable){

    }
    public void setLevel(Level level){}

    public void setArgumentArray(Object[] arguments){}

    public void setMessage(String message){}



    public void setThreadName(String name) {
    }

}
