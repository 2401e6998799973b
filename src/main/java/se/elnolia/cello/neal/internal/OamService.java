package se.elnolia.cello.neal.internal;

/**
 * An O&M service of a node: holds the service's reference from the node's naming service.
 */
public class OamService {

    private org.omg.CORBA.Object reference;

    /** @return the service's reference, or null when the node does not offer the service */
    public synchronized org.omg.CORBA.Object getReference() {
	// Non-null only between a successful create and free.
	return reference;
    }

    synchronized void setReference(org.omg.CORBA.Object reference) {
	// The old reference is released first, so replacing one leaves none unreleased; setting null
	// only frees.
	free();
	this.reference = reference;
    }

    /** Releases the reference. */
    public synchronized void free() {
	if (reference != null) {
	    // Frees the local proxy only; the object on the node is untouched.
	    reference._release();
	    reference = null;
	}
    }
}
