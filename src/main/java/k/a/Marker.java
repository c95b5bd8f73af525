package k.a;

/**
 * A tag that a log message may carry.
 */
public interface Marker {
}
