package se.elnolia.cello.neal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInNode;

class PollerTest {

    private StandInNode standIn;
    private CelloNode node;
    // the types of the events that the listener got
    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    /**
     * Both callbacks feed one queue, so tests check the order of events rather than which callback
     * ran.
     */
    private final NodeConnectionListener listener = new NodeConnectionListener() {
	    public void connectionLost(NodeConnectionEvent event) {
		events.add(event.getType());
	    }

	    public void connectionRestored(NodeConnectionEvent event) {
		events.add(event.getType());
	    }
	};

    @BeforeEach
    void connect() throws Exception {
	// HTTP port 8080 matches the node address below; security starts off and no service is left
	// out.
	standIn = new StandInNode(8080, 8443, false, null);
	node = new CelloNode(new NodeConfig("127.0.0.1:8080").getNodeConfiguration());
	node.addConnectionListener(listener);
    }

    @AfterEach
    void stop() {
	node.free();
	standIn.stop();
    }

    private int nextEvent() throws InterruptedException {
	Integer type = events.poll(20, TimeUnit.SECONDS);
	// A 20-second timeout yields 0, so the assertion fails instead of unboxing null.
	return type == null ? 0 : type;
    }

    @Test
    void aNodeThatGoesDownAndComesBackIsLostAndRestored() throws Exception {
	standIn.down();
	assertEquals(1, nextEvent());
	standIn.up();
	assertEquals(2, nextEvent());
    }

    @Test
    void aNodeThatChangesItsSecurityWhileDownIsRestarted() throws Exception {
	standIn.down();
	assertEquals(1, nextEvent());
	standIn.setSecurity(true);
	assertEquals(3, nextEvent());
    }

    @Test
    void thePollerEndsWithTheLastListenerAndWithFree() throws Exception {
	Thread poller = node.getPollerThread();
	node.removeConnectionListener(listener);
	// A bounded join makes a poller that never ends fail the assertion rather than hang the test.
	poller.join(10000);
	assertFalse(poller.isAlive());
	node.addConnectionListener(listener);
	poller = node.getPollerThread();
	node.free();
	poller.join(10000);
	assertFalse(poller.isAlive());
    }
}
