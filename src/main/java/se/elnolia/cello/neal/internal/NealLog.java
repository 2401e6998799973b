/*
 * Routes the library's messages to one shared java.util.logging logger at fixed levels, so no
 * class needs a Logger of its own; whether a message shows depends on how that logger is
 * configured.
 */
package se.elnolia.cello.neal.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log, written through java.util.logging under the logger "se.elnolia.cello.neal".
 */
public class NealLog {

    private static final Logger LOGGER = Logger.getLogger("se.elnolia.cello.neal");

    /**
     * No instances.
     */
    private NealLog() {
    }

    public static void finest(String message) {
	LOGGER.finest(message);
    }

    public static void fine(String message) {
	LOGGER.fine(message);
    }

    public static void fine(String message, Throwable thrown) {
	LOGGER.log(Level.FINE, message, thrown);
    }

    public static void info(String message) {
	LOGGER.info(message);
    }

    public static void warning(String message) {
	LOGGER.warning(message);
    }
}
