package k.a;

/**
 * Hands out loggers by name.
 */
public interface ILoggerFactory {

    Logger getLogger(String name);
}
