package k.a.e;

/**
 * The level of a recorded logging call.
 */
public enum Level {
    TRACE, DEBUG, INFO, WARN
}
