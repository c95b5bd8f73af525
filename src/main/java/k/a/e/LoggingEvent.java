package k.a.e;

/**
 * One recorded logging call.
 */
public interface LoggingEvent {
}
