package se.elnolia.cello.neal.pm;

import se.elnolia.cello.neal.internal.OamServiceFactory;

/**
 * Fetches the PmService bound in the node's naming service.
 */
public class PmServiceFactory extends OamServiceFactory {

    public PmServiceFactory() {
	// Must match the binding in the node's root naming context exactly.
	super("PmService", new PmService());
    }
}
