package se.elnolia.cello.neal;

import java.io.IOException;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;

/**
 * What a {@link NodeConfig} sets, in the form that {@link CelloNode} reads it.
 */
class CelloNodeConfig {

    private String connectionInfo;
    private ORB orb;
    private POA unsecurePoa;
    private POA securePoa;
    /**
     * Defaults to true: a node whose naming service lacks any O&M service fails unless this is set
     * to false.
     */
    private boolean allServicesRequired = true;
    private String auditIdentity;

    String getConnectionInfo() {
	return connectionInfo;
    }

    void setConnectionInfo(String connectionInfo) {
	this.connectionInfo = connectionInfo;
    }

    /**
     * The normal POA is kept as the unsecure one.
     */
    void setExternalOrbAndPoa(ORB orb, POA normalPoa, POA securePoa) {
	this.orb = orb;
	this.unsecurePoa = normalPoa;
	this.securePoa = securePoa;
    }

    ORB getOrb() {
	return orb;
    }

    POA getUnsecurePoa() {
	return unsecurePoa;
    }

    POA getSecurePoa() {
	return securePoa;
    }

    boolean isAllServicesRequired() {
	return allServicesRequired;
    }

    void setAllServicesRequired(boolean allServicesRequired) {
	this.allServicesRequired = allServicesRequired;
    }

    String getAuditIdentity() {
	return auditIdentity;
    }

    void setAuditIdentity(String auditIdentity) {
	this.auditIdentity = auditIdentity;
    }

    /** @return the IOR of the node's name service, found from the connection info */
    String getNsIorString() throws IOException {
	// Nothing is cached here: each call goes to IorResolver again with the same connection info.
	return IorResolver.getInstance().getIorFromAny(connectionInfo);
    }

    /** @return the URL of the node's web server, or null when the connection info is an IOR or IOR file */
    String getWebServerUrl() throws IOException {
	return IorResolver.getInstance().getWebServerUrlFromAny(connectionInfo);
    }

    /** @return the node's host, or null when the connection info is an IOR or IOR file */
    String getHostname() throws IOException {
	return IorResolver.getInstance().getHostFromAny(connectionInfo);
    }
}
