/*
 * STAND-IN for a managed node, which is a device and is not rebuilt here. It serves, on
 * 127.0.0.1 only, what the library reads from a node: over HTTP and HTTPS the files
 * /cello/ior_files/nameroot.ior (the IOR of its CORBA name service) and /cello/corbasecurity,
 * and a CORBA name service in whose root context a reference for each O&M service is bound.
 * The services themselves do nothing: the library only resolves and frees them.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Start: {@code StandInNode [--http PORT|off] [--https PORT|off] [--security ON|OFF] [--without SERVICE]};
 * then type {@code down}, {@code up}, {@code security ON} or {@code security OFF} on standard input.
 */
public class StandInNode {

    /** The names under which the O&M services are bound in the root context. */
    public static final String[] SERVICES = { "CmService", "PmService", "PiService", "FmService" };
    static final String KEYSTORE = "stubs/node.p12";
    static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private final ORB orb;
    private final POA nameServicePoa;
    private final byte[] rootId;
    private final Servant rootServant;
    private final String ior;
    private final HttpServer http;
    private final HttpsServer https;
    private volatile boolean securityOn;

    /**
     * @param httpPort the HTTP port, or -1 for none
     * @param httpsPort the HTTPS port, or -1 for none
     * @param without the service to leave out, or null
     */
    public StandInNode(int httpPort, int httpsPort, boolean securityOn, String without) throws Exception {
	this.securityOn = securityOn;
	Properties props = new Properties();
	props.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
	orb = ORB.init(new String[0], props);
	POA rootPoa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
	rootPoa.the_POAManager().activate();
	org.omg.CORBA.Object root = new TransientNameService((com.sun.corba.ee.spi.orb.ORB) orb).initialNamingContext();
	nameServicePoa = rootPoa.find_POA("TNameService", false);
	rootId = nameServicePoa.reference_to_id(root);
	rootServant = nameServicePoa.reference_to_servant(root);
	NamingContext rootContext = NamingContextHelper.narrow(root);
	for (String service : SERVICES) {
	    if (!service.equals(without)) {
		rootContext.rebind(new NameComponent[] { new NameComponent(service, "") },
				   rootPoa.create_reference("IDL:standin/" + service + ":1.0"));
	    }
	}
	ior = orb.object_to_string(root);

	InetAddress loopback = InetAddress.getLoopbackAddress();
	http = httpPort < 0 ? null : HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
	https = httpsPort < 0 ? null : HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
	if (https != null) {
	    KeyStore keyStore = KeyStore.getInstance("PKCS12");
	    try (FileInputStream in = new FileInputStream(KEYSTORE)) {
		keyStore.load(in, KEYSTORE_PASSWORD);
	    }
	    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	    kmf.init(keyStore, KEYSTORE_PASSWORD);
	    SSLContext tls = SSLContext.getInstance("TLS");
	    tls.init(kmf.getKeyManagers(), null, null);
	    https.setHttpsConfigurator(new HttpsConfigurator(tls));
	}
	for (HttpServer server : new HttpServer[] { http, https }) {
	    if (server != null) {
		server.createContext("/", this::serve);
		server.start();
	    }
	}
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
	String path = exchange.getRequestURI().getPath();
	String body = path.equals("/cello/ior_files/nameroot.ior") ? ior
	    : path.equals("/cello/corbasecurity") ? "CorbaSecurity=" + (securityOn ? "ON" : "OFF") + "\n"
	    : path.equals("/") ? "<html><body>Stand-in node</body></html>\n"
	    : null;
	byte[] bytes = (body != null ? body : "Not found\n").getBytes(StandardCharsets.ISO_8859_1);
	exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
	try (OutputStream out = exchange.getResponseBody()) {
	    out.write(bytes);
	}
    }

    /** @return the IOR of the name service's root context */
    public String getIor() {
	return ior;
    }

    /** The name service stops answering: its root context is deactivated. */
    public void down() throws Exception {
	nameServicePoa.deactivate_object(rootId);
    }

    /** The name service answers again, under the same IOR. */
    public void up() throws Exception {
	nameServicePoa.activate_object_with_id(rootId, rootServant);
    }

    public void setSecurity(boolean on) {
	securityOn = on;
    }

    public void stop() {
	for (HttpServer server : new HttpServer[] { http, https }) {
	    if (server != null) {
		server.stop(0);
	    }
	}
	orb.shutdown(true);
	orb.destroy();
    }

    public static void main(String[] args) throws Exception {
	int httpPort = 8080;
	int httpsPort = 8443;
	boolean securityOn = false;
	String without = null;
	for (int i = 0; i + 1 < args.length; i += 2) {
	    String value = args[i + 1];
	    switch (args[i]) {
	    case "--http": httpPort = value.equals("off") ? -1 : Integer.parseInt(value); break;
	    case "--https": httpsPort = value.equals("off") ? -1 : Integer.parseInt(value); break;
	    case "--security": securityOn = value.equalsIgnoreCase("ON"); break;
	    case "--without": without = value; break;
	    default: throw new IllegalArgumentException("Unknown option " + args[i]);
	    }
	}
	StandInNode node = new StandInNode(httpPort, httpsPort, securityOn, without);
	System.out.println("Stand-in node: HTTP " + (httpPort < 0 ? "off" : httpPort)
			   + ", HTTPS " + (httpsPort < 0 ? "off" : httpsPort) + " on 127.0.0.1");
	System.out.println(node.getIor());
	System.out.println("Type down, up, security ON or security OFF");
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	for (String line; (line = in.readLine()) != null;) {
	    String command = line.trim();
	    if (command.equals("down")) {
		node.down();
	    } else if (command.equals("up")) {
		node.up();
	    } else if (command.startsWith("security ")) {
		node.setSecurity(command.substring("security ".length()).trim().equalsIgnoreCase("ON"));
	    } else if (!command.isEmpty()) {
		System.out.println("Unknown command: " + command);
		continue;
	    }
	    System.out.println("OK " + command);
	}
	node.stop();
	System.exit(0);
    }
}
