package se.elnolia.cello.neal.pi;

import se.elnolia.cello.neal.internal.OamServiceFactory;

/**
 * Fetches the PiService bound in the node's naming service.
 */
public class PiServiceFactory extends OamServiceFactory {

    public PiServiceFactory() {
	// Must match the binding in the node's root naming context exactly.
	super("PiService", new PiService());
    }
}
