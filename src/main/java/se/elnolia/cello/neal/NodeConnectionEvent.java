package se.elnolia.cello.neal;

import java.util.EventObject;

/**
 * A change of a node's connection; the node is the source.
 */
public class NodeConnectionEvent extends EventObject {

    private final int type;

    public NodeConnectionEvent(Node node, int type) {
	super(node);
	// Not range-checked: any int is kept.
	this.type = type;
    }

    /**
     * @return 1 = connection lost, 2 = connection restored,
     *         3 = connection restart (the node came back with another security state)
     */
    public int getType() {
	return type;
    }
}
