/*
 * Returns the same discarding NOPLogger for every name, ignoring the name.
 */
package k.a.f;

import k.a.ILoggerFactory;
import k.a.Logger;

public class NOPLoggerFactory implements ILoggerFactory {
    @Override
    public Logger getLogger(String s) {
        return NOPLogger.NOP_LOGGER;
    }
}
