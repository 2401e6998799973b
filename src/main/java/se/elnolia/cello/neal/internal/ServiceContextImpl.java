/*
 * Keeps one node's NealOrb and naming root context and resolves service names in that context;
 * init must run before resolve, since the root context starts null, and free releases the context
 * and drops the node.
 */
package se.elnolia.cello.neal.internal;

import org.omg.CORBA.UserException;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextPackage.NotFound;

import se.elnolia.cello.neal.Node;

public class ServiceContextImpl implements ServiceContext {

    private Node node;
    private NealOrb nealOrb;
    private NamingContext rootContext;
    private boolean allServicesRequired;

    private ServiceContextImpl() {
    }

    public static ServiceContext create() {
	return new ServiceContextImpl();
    }

    public synchronized void init(Node node, NealOrb orb, NamingContext rootContext, boolean allServicesRequired) {
	this.node = node;
	this.nealOrb = orb;
	this.rootContext = rootContext;
	this.allServicesRequired = allServicesRequired;
    }

    public synchronized NealOrb getNealOrb() {
	return nealOrb;
    }

    public synchronized org.omg.CORBA.Object resolve(String name) throws UserException {
	try {
	    // A one-part name with an empty kind, so the service must be bound right in the root
	    // context.
	    return rootContext.resolve(new NameComponent[] { new NameComponent(name, "") });
	} catch (NotFound notFound) {
	    // Only NotFound is softened; other naming errors from resolve still propagate.
	    if (allServicesRequired) {
		throw notFound;
	    }
	    NealLog.info("The node has no " + name + "; going on without it");
	    return null;
	}
    }

    public Boolean isCmServiceSecure() {
	org.omg.CORBA.Object cm = node.getCmService().getReference();
	if (cm == null) {
	    return null;
	}
	// Secure here means the CM reference's IOR has an SSL or TLS component.
	return Boolean.valueOf(nealOrb.hasSecureTransport(cm));
    }

    public synchronized void free() {
	if (rootContext != null) {
	    rootContext._release();
	    rootContext = null;
	}
	node = null;
    }
}
