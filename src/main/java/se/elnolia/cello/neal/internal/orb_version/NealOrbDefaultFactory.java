package se.elnolia.cello.neal.internal.orb_version;

import se.elnolia.cello.neal.internal.NealOrb;

/**
 * Holds the process-wide default NealOrb, which the nodes share until {@link #free()}.
 */
public class NealOrbDefaultFactory {

    private static NealOrbDefaultFactory instance;
    /**
     * Static, so it outlives free(): the next instance's ORB is made with the last state set.
     */
    private static boolean securityOn;

    private NealOrb nealOrb;

    private NealOrbDefaultFactory() {
    }

    public static synchronized NealOrbDefaultFactory instance() {
	if (instance == null) {
	    instance = new NealOrbDefaultFactory();
	}
	return instance;
    }

    /**
     * Forgets the default NealOrb: the next node gets a new one.
     */
    public static synchronized void free() {
	// The old instance's NealOrb is not shut down, and holders of the old instance still see it.
	instance = null;
    }

    /**
     * Makes the application's NealOrb the default one.
     */
    public static synchronized void setExternalNealOrb(NealOrb orb) {
	// Creates the instance if needed; any earlier default is replaced without being shut down.
	instance().nealOrb = orb;
    }

    /**
     * @param on true when the nodes ask for CORBA security
     */
    public static synchronized void setSecurityState(boolean on) {
	securityOn = on;
    }

    /**
     * @return the default NealOrb, made when there is none
     */
    public NealOrb getNealOrb() {
	// Locks the class like the static methods, so free(), setExternalNealOrb and this never
	// interleave, and two threads never both create.
	synchronized (NealOrbDefaultFactory.class) {
	    if (nealOrb == null) {
		nealOrb = NealOrb.newDefaultNealOrb(securityOn);
	    }
	    return nealOrb;
	}
    }

    public void shutdownOrb() {
	synchronized (NealOrbDefaultFactory.class) {
	    if (nealOrb != null) {
		// The field is kept: until free(), getNealOrb returns this shut-down NealOrb.
		nealOrb.shutdown();
	    }
	}
    }
}
