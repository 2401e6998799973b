/*
 * Declares what callers use of a connected node: its init and free lifecycle, its security state,
 * the four O&M services, its web server URL, connection listener registration and the NealOrb it
 * talks through.
 */
package se.elnolia.cello.neal;

import se.elnolia.cello.neal.cm.CmService;
import se.elnolia.cello.neal.fm.FmService;
import se.elnolia.cello.neal.internal.NealOrb;
import se.elnolia.cello.neal.pi.PiService;
import se.elnolia.cello.neal.pm.PmService;

/**
 * A connected managed node: its O&M services, its security state and its connection.
 */
public interface Node extends Comparable {

    void init();

    void free();

    boolean isSecure();

    FmService getFmService();

    PmService getPmService();

    PiService getPiService();

    CmService getCmService();

    String getWebServerURL(boolean useHttps);

    void addConnectionListener(NodeConnectionListener l);

    void removeConnectionListener(NodeConnectionListener l);

    NealOrb getNealOrb();
}
