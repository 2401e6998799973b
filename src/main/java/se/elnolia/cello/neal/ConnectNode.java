package se.elnolia.cello.neal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import se.elnolia.cello.neal.internal.OamService;

/**
 * Example, in the part of the session factory that uses this library: connects to the node
 * that its argument names (IP address, URL, IOR or IOR file, see {@link NodeConfig}),
 * prints what it got and each connection event, and frees the node after a line on
 * standard input.
 */
public class ConnectNode {

    public static void main(String[] args) throws IOException {
	// args[0] is required: with no argument this throws ArrayIndexOutOfBoundsException before any
	// connection is made.
	CelloNode node = new CelloNode(new NodeConfig(args[0]).getNodeConfiguration());
	System.out.println("Host: " + node.getHostname());
	System.out.println("Web server: " + node.getWebServerURL(false));
	System.out.println("Secure: " + node.isSecure());
	OamService[] services = {
	    node.getCmService(), node.getPmService(), node.getPiService(), node.getFmService()
	};
	for (OamService service : services) {
	    // A null reference is possible only when the node lacks the name and not all services are
	    // required.
	    System.out.println(service.getClass().getSimpleName() + ": "
			       + (service.getReference() != null ? "got" : "not on the node"));
	}
	node.addConnectionListener(new NodeConnectionListener() {
		public void connectionLost(NodeConnectionEvent event) {
		    System.out.println("Connection lost");
		}

		public void connectionRestored(NodeConnectionEvent event) {
		    // A restart, type 3, arrives through connectionRestored as well.
		    System.out.println(event.getType() == 3 ? "Connection restart" : "Connection restored");
		}
	    });
	System.out.println("Watching the connection; press Enter to free the node");
	// Blocks until a line or end of input; connection events print meanwhile.
	new BufferedReader(new InputStreamReader(System.in)).readLine();
	node.free();
    }
}
