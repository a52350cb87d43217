/*
 * Wraps an slf4j logger with String.format-style methods. Each method checks its level first, so
 * formatting runs only when the message will be written. When no arguments are given, the format
 * string is logged as it stands, so a '%' in it is not interpreted.
 */
package monterey.logging;

import java.util.Arrays;

/**
 * Logger taking {@link String#format(String, Object...)} style messages; delegates to slf4j.
 */
public class Logger {

    private final org.slf4j.Logger delegate;

    /**
     * Package-private. Instances come from LoggerFactory.
     */
    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public void trace(String format, Object... args) {
        if (delegate.isTraceEnabled()) delegate.trace(format(format, args));
    }

    public void debug(String format, Object... args) {
        if (delegate.isDebugEnabled()) delegate.debug(format(format, args));
    }

    public void info(String format, Object... args) {
        if (delegate.isInfoEnabled()) delegate.info(format(format, args));
    }

    public void warn(String format, Object... args) {
        if (delegate.isWarnEnabled()) delegate.warn(format(format, args));
    }

    public void warn(Throwable t, String format, Object... args) {
        if (delegate.isWarnEnabled()) delegate.warn(format(format, args), t);
    }

    /**
     * Logs an error; a trailing {@link Throwable} argument is logged as the exception.
     */
    public void error(String format, Object... args) {
        // For example, error("failed %s", name, ex) logs "failed " plus name, with ex attached as
        // the exception, not formatted.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            delegate.error(format(format, Arrays.copyOf(args, args.length - 1)), (Throwable) args[args.length - 1]);
        } else {
            delegate.error(format(format, args));
        }
    }

    private static String format(String format, Object... args) {
        // With zero arguments, text such as "100%" is returned unchanged instead of making
        // String.format throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
