package se.elnolia.cello.neal;

import java.util.EventListener;

/**
 * Told when the connection to a node is lost and when it is restored or restarted.
 */
public interface NodeConnectionListener extends EventListener {

    /**
     * The event's source is the Node that lost its connection.
     */
    void connectionLost(NodeConnectionEvent event);

    /** Called when the connection comes back, and on a restart (see {@link NodeConnectionEvent#getType()}). */
    void connectionRestored(NodeConnectionEvent event);
}
