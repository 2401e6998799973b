package se.elnolia.cello.neal.internal;

import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContext;

import se.elnolia.cello.neal.Node;

/**
 * What the O&M services of one node share: the node, its ORB and its naming service.
 */
public interface ServiceContext {

    /**
     * Call before resolve: ServiceContextImpl resolves in the root context set here.
     */
    void init(Node node, NealOrb orb, NamingContext rootContext, boolean allServicesRequired);

    NealOrb getNealOrb();

    /**
     * Resolves a name in the root context of the node's naming service.
     *
     * @return the reference, or null when the node lacks the name and not all services are required
     * @throws UserException when the node lacks the name and all services are required
     */
    org.omg.CORBA.Object resolve(String name) throws UserException;

    /**
     * @return TRUE when the CM service's IOR has an SSL or TLS component, FALSE when not,
     *         null when there is no CM service reference
     */
    Boolean isCmServiceSecure();

    /**
     * Releases the root context only; the NealOrb is not shut down here.
     */
    void free();
}
