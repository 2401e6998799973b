package se.elnolia.cello.neal;

import org.omg.CORBA.UserException;

/**
 * Thrown when the O&M services of a node can not be reached, e.g. when a service
 * that is required is not bound in the node's naming service.
 */
public class CppOamException extends RuntimeException {

    /**
     * Unchecked, so a CORBA UserException such as NotFound surfaces through methods that declare
     * none.
     */
    public CppOamException(UserException cause) {
	super(cause);
    }
}
