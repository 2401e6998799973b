package se.elnolia.cello.neal.cm;

import se.elnolia.cello.neal.internal.OamServiceFactory;

/**
 * Fetches the CmService bound in the node's naming service.
 */
public class CmServiceFactory extends OamServiceFactory {

    public CmServiceFactory() {
	// Must match the binding in the node's root naming context exactly.
	super("CmService", new CmService());
    }
}
