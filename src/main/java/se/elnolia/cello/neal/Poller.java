package se.elnolia.cello.neal;

/**
 * Watches a node while it has connection listeners: at each round it pings the node's
 * name service, reads the node's security state and tells the node what it found.
 * It runs while it is the node's poller thread.
 */
class Poller implements Runnable {

    // milliseconds between two rounds, and the longest wait for a security reader
    private static final long POLL_INTERVAL = 3000;

    private final CelloNode node;
    private volatile Thread readSecThread;
    //Security state from the latest reader: 0 = unknown, 1 = off, 2 = on
    private volatile int nodeSecurityState = 0;

    Poller(CelloNode node) {
	this.node = node;
    }

    public void run() {
	Thread self = Thread.currentThread();
	// Ends once the node names another thread, or none, as its poller, so a replaced poller stops
	// by itself.
	while (node.getPollerThread() == self) {
	    try {
		Thread.sleep(POLL_INTERVAL);
		boolean accessible;
		try {
		    // Any CORBA system exception, e.g. a refused connection, counts as not accessible
		    // instead of ending the loop.
		    accessible = !node.getNealOrb().string_to_object(node.getIOR())._non_existent();
		} catch (RuntimeException e) {
		    accessible = false;
		}
		// A new daemon reader each round, so a hung reader neither keeps the JVM up nor blocks the
		// next round.
		Thread reader = new Thread(new NodeSecurityReaderImpl(this, node), "NodeSecurityReader");
		reader.setDaemon(true);
		readSecThread = reader;
		reader.start();
		// Waits at most 3000 ms; a slow reader leaves the previous round's security state in
		// place.
		reader.join(POLL_INTERVAL);
		// Checked again after up to 6 s of waiting, so that a replaced poller does not report.
		if (node.getPollerThread() == self) {
		    node.setNodeAccessable(accessible, nodeSecurityState);
		}
	    } catch (InterruptedException e) {
		// free() ends the poller
	    }
	}
    }

    Thread getReadSecThread() {
	return readSecThread;
    }

    void setNodeSecurityState(int nodeSecurityState) {
	this.nodeSecurityState = nodeSecurityState;
    }
}
