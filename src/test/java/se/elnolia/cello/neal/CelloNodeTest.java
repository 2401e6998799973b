/*
 * Exercises CelloNode end to end against a StandInNode set up per test by HTTP port, HTTPS port,
 * security flag and one service to leave out; each test connects through NodeConfig and checks
 * host, services, security and ORB handling. After each test the node is freed, the StandInNode is
 * stopped and the three system properties are cleared, so no setting leaks into the next test.
 */
package se.elnolia.cello.neal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import se.elnolia.cello.neal.internal.NealOrb;
import se.elnolia.cello.neal.internal.OamService;
import standin.StandInNode;

class CelloNodeTest {

    private StandInNode standIn;
    private CelloNode node;

    @AfterEach
    void stop() {
	freeNodeAndStopStandIn();
	for (String property : new String[] { "CelloSecurityState", "neal.orb.reuse", "neal.orb.shutdown" }) {
	    System.clearProperty(property);
	}
    }

    private void freeNodeAndStopStandIn() {
	if (node != null) {
	    node.free();
	    node = null;
	}
	if (standIn != null) {
	    standIn.stop();
	    standIn = null;
	}
    }

    /**
     * Frees the running node and StandInNode first, so one test can restart with other settings;
     * tests pass -1 for a port they want left out.
     */
    private void startStandIn(int httpPort, int httpsPort, boolean securityOn, String without) throws Exception {
	freeNodeAndStopStandIn();
	standIn = new StandInNode(httpPort, httpsPort, securityOn, without);
    }

    /**
     * Connects as a caller would, through NodeConfig and its CelloNodeConfig, and keeps the node
     * for the cleanup.
     */
    private void connect(String connectionInfo, boolean allServicesRequired) throws Exception {
	NodeConfig config = new NodeConfig(connectionInfo);
	config.setAllServicesRequired(allServicesRequired);
	node = new CelloNode(config.getNodeConfiguration());
    }

    private void assertAllServices(CelloNode node) {
	for (OamService service : new OamService[] {
		node.getCmService(), node.getPmService(), node.getPiService(), node.getFmService() }) {
	    assertNotNull(service.getReference());
	}
    }

    @Test
    void theExampleConnectsByAddressAndFreesTheNodeAfterALine() throws Exception {
	standIn = new StandInNode(8080, 8443, false, null);
	InputStream in = System.in;
	PrintStream out = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	try {
	    // One queued newline lets the example's readLine return at once so it frees the node; the
	    // finally puts the real streams back even when main throws.
	    System.setIn(new ByteArrayInputStream("\n".getBytes()));
	    System.setOut(new PrintStream(printed, true));
	    ConnectNode.main(new String[] { "127.0.0.1:8080" });
	} finally {
	    System.setIn(in);
	    System.setOut(out);
	}
	String text = printed.toString();
	// The expected text uses bare line feeds, matching what println writes where the line
	// separator is a line feed.
	assertTrue(text.contains("Host: 127.0.0.1\nWeb server: http://127.0.0.1:8080\nSecure: false\n"), text);
	assertTrue(text.contains("CmService: got\nPmService: got\nPiService: got\nFmService: got\n"), text);
    }

    @Test
    void byIorTheHostComesFromTheIorAndSecurityFromTheCmService() throws Exception {
	startStandIn(8080, 8443, true, null);
	connect(standIn.getIor(), true);
	assertEquals("127.0.0.1", node.getHostname());
	assertAllServices(node);
	// the node's web server says ON, but the CM service's IOR has no SSL or TLS component
	assertFalse(node.isSecure());
	// Calling init again on a connected node must leave all four references set.
	node.init();
	assertAllServices(node);
    }

    @Test
    void theSecurityStateIsReadFromTheNodeUnlessTheUserSetsIt() throws Exception {
	startStandIn(8080, 8443, true, null);
	connect("127.0.0.1:8080", true);
	assertTrue(node.isSecure());
	// isOrbSecure is a field read directly from within the package.
	assertEquals(Boolean.TRUE, node.isOrbSecure);
	// no HTTP: read over HTTPS
	startStandIn(-1, 8443, true, null);
	connect("127.0.0.1:8443", true);
	assertTrue(node.isSecure());
	// The property makes isOrbSecure TRUE although the node's security is off, while isSecure
	// still follows the node.
	System.setProperty("CelloSecurityState", "ON");
	startStandIn(8080, 8443, false, null);
	connect("127.0.0.1:8080", true);
	assertFalse(node.isSecure());
	assertEquals(Boolean.TRUE, node.isOrbSecure);
    }

    @Test
    void aServiceLeftOutFailsTheNodeOnlyWhenAllServicesAreRequired() throws Exception {
	startStandIn(8080, 8443, false, "PmService");
	// Matches ServiceContextImpl.resolve: a missing name is an error only when all services are
	// required, else the reference is null.
	assertThrows(CppOamException.class, () -> connect("127.0.0.1:8080", true));
	connect("127.0.0.1:8080", false);
	assertNull(node.getPmService().getReference());
	assertNotNull(node.getFmService().getReference());
    }

    @Test
    void withoutCmServiceIsSecureFallsBackToTheWebServerThenToThePoa() throws Exception {
	startStandIn(8080, -1, true, "CmService");
	connect(standIn.getIor(), false);
	assertTrue(node.isSecure());
	startStandIn(-1, -1, true, "CmService");
	connect(standIn.getIor(), false);
	// With no web server either, the last fallback gives false.
	assertFalse(node.isSecure());
    }

    @Test
    void anExternalOrbAndPoasAreUsed() throws Exception {
	ORB orb = ORB.init(new String[0], null);
	POA rootPoa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
	POA securePoa = rootPoa.create_POA("secure", null, new Policy[0]);
	standIn = new StandInNode(8080, 8443, false, null);
	// the default stays even when the garbage collector finalizes an earlier node meanwhile
	System.setProperty("neal.orb.reuse", "true");
	try {
	    NodeConfig config = new NodeConfig("127.0.0.1:8080").setExternalOrbAndPoa(orb, rootPoa, securePoa);
	    node = new CelloNode(config.getNodeConfiguration());
	    // _orb shows the CM reference was made on the caller's ORB rather than on a new one.
	    assertSame(orb, ((ObjectImpl) node.getCmService().getReference())._orb());
	    assertTrue(node.getNealOrb().isOrbSecure());
	    // The external ORB also becomes the process-wide default NealOrb.
	    assertSame(node.getNealOrb(), NealOrb.createDefaultNealOrb());
	} finally {
	    // so that free() in stop() resets the default, and the next nodes get an ORB of their own
	    NealOrb.setDefaultOrbAndPoa(null, null, null);
	    System.clearProperty("neal.orb.reuse");
	}
    }

    @Test
    void freeResetsKeepsOrShutsDownTheOrbAsTheSettingsSay() throws Exception {
	startStandIn(8080, 8443, false, null);
	connect("127.0.0.1:8080", true);
	NealOrb first = node.getNealOrb();
	node.free();
	// set before the next node: a node that the garbage collector finalizes frees itself
	// again (CelloNode.finalize), which resets the default ORB while reuse is off
	System.setProperty("neal.orb.reuse", "true");
	connect("127.0.0.1:8080", true);
	NealOrb second = node.getNealOrb();
	// Reuse was off at the first free, so the default was reset and the second node got a new
	// NealOrb.
	assertNotSame(first, second);
	node.free();
	connect("127.0.0.1:8080", true);
	// With reuse on, the freed node's NealOrb stays the default for the next node.
	assertSame(second, node.getNealOrb());
	System.setProperty("neal.orb.shutdown", "true");
	node.free();
	// Cleared so stop() does not free this node again.
	node = null;
	// The shut-down ORB now fails with a SystemException, and the default is gone, so a fresh
	// NealOrb is made.
	assertThrows(SystemException.class, () -> second.string_to_object(standIn.getIor()));
	assertNotSame(second, NealOrb.createDefaultNealOrb());
    }
}
