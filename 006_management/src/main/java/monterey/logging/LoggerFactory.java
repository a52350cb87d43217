/*
 * Makes monterey Loggers wrapping slf4j loggers, looked up by name or class name.
 */
package monterey.logging;

public class LoggerFactory {

    public Logger getLogger(String name) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(name));
    }

    public Logger getLogger(Class<?> type) {
        return getLogger(type.getName());
    }
}
