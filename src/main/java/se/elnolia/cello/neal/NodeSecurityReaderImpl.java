package se.elnolia.cello.neal;

import se.elnolia.cello.neal.internal.NealLog;

class NodeSecurityReaderImpl implements Runnable, NodeSecurityReader {

	private Poller poller;
	private CelloNode node;

    NodeSecurityReaderImpl(Poller poller, CelloNode node) {
		this.poller = poller;
		this.node = node;
	}

	/**
	 * Implementation of {@link Runnable#run()}
	 */
	public void run() {
        // The thread is captured so that only the latest reader thread, as recorded by the poller,
        // may publish a result.
        Thread thisThread = Thread.currentThread();

        //The default value (0) means that we do not know the state.
        int nodeSecurityState = 0;
        // A null here means HTTP gave no answer, which triggers the HTTPS attempt.
        Boolean usingSecurityOverNid = null;

        try {

            //Try to read security state over HTTP
        	usingSecurityOverNid = node.readSecurityStateFromNode(node.getWebServerURL(false));

            //If HTTP failed, try to read security state over HTTPS
        	if (usingSecurityOverNid == null) {
        		NealLog.fine("HTTP Connection failed. Trying HTTPS");
        		usingSecurityOverNid = node.readSecurityStateFromNodeUsingHttps(node.getWebServerURL(true));
        	}

            // Unboxing a null result, when HTTPS also gave no answer, throws NullPointerException.
            // That is caught below and the state is left at 0, meaning unknown.
            if(usingSecurityOverNid)
            {
                //Message security
                nodeSecurityState = 2;
            }
            else if(!usingSecurityOverNid)
            {
                //No message security
                nodeSecurityState = 1;
            }

        } catch (Exception ex) {
            NealLog.fine("Could not read corbasecurity file: " + ex.getCause());

            //Set the state to unknown if this is the latest reader thread.
            if (thisThread == poller.getReadSecThread()) {
            	// After this, the state is published again at the end with the same value 0.
            	poller.setNodeSecurityState(0);
            }
        }

        //At this point we derived at a nodeSecurityState, but there is a
        //probability that another reader thread has started after this one
        //and is underway towards accomplishing the same thing. In case, do not
        //set the state of the latest, but defer to the outcome of that thread
        //instead.
        if (thisThread == poller.getReadSecThread()) {
        	// The states are 0 for unknown, 1 for no message security and 2 for message security.
        	// A result from a thread that has been replaced by a newer one is dropped.
        	poller.setNodeSecurityState(nodeSecurityState);
        }
	}
}
