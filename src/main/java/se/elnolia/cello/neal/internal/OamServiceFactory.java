package se.elnolia.cello.neal.internal;

import org.omg.CORBA.UserException;

/**
 * Fetches one O&M service from a node's naming service. {@link #get()} gives the
 * service from the construction on; {@link #create(ServiceContext)} gives it its reference.
 */
public abstract class OamServiceFactory {

    private final String name;
    private final OamService service;

    /**
     * @param name the name the service is bound under in the root context of the node's naming service
     * @param service the service that this factory fills
     */
    protected OamServiceFactory(String name, OamService service) {
	// get() returns this same object before and after create(), so callers may hold it across a
	// new init.
	this.name = name;
	this.service = service;
    }

    public void create(ServiceContext context) throws UserException {
	// When resolve throws, the earlier reference stays; when it returns null, the earlier one is
	// released.
	service.setReference(context.resolve(name));
    }

    public OamService get() {
	return service;
    }
}
