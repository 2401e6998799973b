package se.elnolia.cello.neal.fm;

import se.elnolia.cello.neal.internal.OamServiceFactory;

/**
 * Fetches the FmService bound in the node's naming service.
 */
public class FmServiceFactory extends OamServiceFactory {

    public FmServiceFactory() {
	// Must match the binding in the node's root naming context exactly.
	super("FmService", new FmService());
    }
}
