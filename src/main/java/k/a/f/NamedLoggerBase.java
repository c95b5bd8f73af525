package k.a.f;

/**
 * Base of the loggers in this package.
 */
public abstract class NamedLoggerBase {
}
