// Stand-in for Mojang's LogUtils: hands out slf4j loggers named after the calling class, printing to stderr when no slf4j binding is present, for running the mod without the game.
package com.mojang.logging;

import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.SLF4JServiceProvider;

public final class LogUtils {
    private static final boolean BOUND = ServiceLoader.load(SLF4JServiceProvider.class).findFirst().isPresent();

    private LogUtils() {
    }

    public static Logger getLogger() {
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName();
        return BOUND ? LoggerFactory.getLogger(caller) : new StderrLogger(caller);
    }

    // info and above, one line each: [level] [short name] message
    static final class StderrLogger extends LegacyAbstractLogger {
        StderrLogger(String name) {
            this.name = name;
        }

        @Override
        public boolean isTraceEnabled() {
            return false;
        }

        @Override
        public boolean isDebugEnabled() {
            return Boolean.getBoolean("jerry.debug");
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String pattern, Object[] arguments, Throwable throwable) {
            String text = MessageFormatter.basicArrayFormat(pattern, arguments);
            String shortName = name.substring(name.lastIndexOf('.') + 1);
            System.err.println("[" + level + "] [" + shortName + "] " + text);
            if (throwable != null) throwable.printStackTrace(System.err);
        }
    }
}
