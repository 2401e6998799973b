/*
 * Checks IorResolver and NodeConfig against one StandInNode that all tests share, started before
 * them and stopped after. Every connection form must yield the same name-service IOR, an address
 * on the HTTPS port must still resolve, and concurrent HTTPS resolving must agree. Addresses and
 * ports must parse for both IP versions, and malformed input must be refused.
 */
package se.elnolia.cello.neal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.PortableServer.POA;

import standin.StandInNode;

class IorResolverTest {

    private static StandInNode standIn;

    @BeforeAll
    static void start() throws Exception {
	standIn = new StandInNode(8080, 8443, false, null);
    }

    @AfterAll
    static void stop() {
	standIn.stop();
    }

    @Test
    void everyConnectionFormGivesTheNameServiceIor() throws Exception {
	File iorFile = File.createTempFile("nameroot", ".ior");
	iorFile.deleteOnExit();
	// Written with a trailing newline, so the file read must drop it for the IOR to match exactly.
	Files.writeString(iorFile.toPath(), standIn.getIor() + "\n");
	// Six forms, in an order the later index checks rely on: raw IOR, file path, file URL, HTTP
	// URL, HTTPS URL, and address with port.
	NodeConfig[] configs = {
	    new NodeConfig().connectByIor(standIn.getIor()),
	    new NodeConfig().connectByFile(iorFile.getPath()),
	    new NodeConfig().connectByFile("file://" + iorFile.getPath()),
	    new NodeConfig().connectByUrl("http://127.0.0.1:8080/cello/ior_files/nameroot.ior"),
	    new NodeConfig().connectByUrl("https://localhost:8443/cello/ior_files/nameroot.ior"),
	    new NodeConfig().connectByIpAddressAndPort("127.0.0.1", "8080"),
	};
	for (NodeConfig config : configs) {
	    // The connection info is the failure message, so a failure names the form that broke.
	    assertEquals(standIn.getIor(), config.getNodeConfiguration().getNsIorString(), config.getConnectionInfo());
	}
	CelloNodeConfig byUrl = configs[4].getNodeConfiguration();
	// From an IOR-file URL the web server URL keeps scheme, host and port and drops the path.
	assertEquals("https://localhost:8443", byUrl.getWebServerUrl());
	assertEquals("localhost", byUrl.getHostname());
	// A file path and a raw IOR carry no web server or host, so both are null.
	assertNull(configs[1].getNodeConfiguration().getWebServerUrl());
	assertNull(configs[0].getNodeConfiguration().getHostname());
    }

    @Test
    void anAddressFallsBackFromHttpToHttpsOnTheSamePort() throws Exception {
	// An address on the HTTPS port: per the test name, the resolver falls back from HTTP to HTTPS
	// on that port.
	assertEquals(standIn.getIor(), new NodeConfig("127.0.0.1:8443").getNodeConfiguration().getNsIorString());
    }

    @Test
    void resolvesOverHttpsFromSeveralThreadsAtOnce() throws Exception {
	ExecutorService threads = Executors.newFixedThreadPool(8);
	List<Future<String>> iors = new ArrayList<>();
	// 64 tasks on 8 threads fetch the same HTTPS URL at once; each must get the full IOR.
	for (int i = 0; i < 64; i++) {
	    iors.add(threads.submit(() -> IorResolver.getInstance()
				    .getIorFromAny("https://localhost:8443/cello/ior_files/nameroot.ior")));
	}
	for (Future<String> ior : iors) {
	    assertEquals(standIn.getIor(), ior.get());
	}
	threads.shutdown();
    }

    @Test
    void parsesIpv4AndIpv6AddressesAndPorts() throws Exception {
	// Rows hold connection info, bare address, address as written in a URL, and port. No port
	// means 80; an IPv6 address gets brackets in a URL and loses them in the bare form.
	String[][] cases = {
	    // connection info, address, address for a URL, port
	    { "203.0.113.2", "203.0.113.2", "203.0.113.2", "80" },
	    { "203.0.113.2:81", "203.0.113.2", "203.0.113.2", "81" },
	    { "234::222::1", "234::222::1", "[234::222::1]", "80" },
	    { "[234::222::1]:81", "234::222::1", "[234::222::1]", "81" },
	};
	IorResolver resolver = IorResolver.getInstance();
	for (String[] c : cases) {
	    assertEquals(c[1], IorResolver.getIpAddress(c[0]), c[0]);
	    assertEquals(c[2], IorResolver.getValidIpAddressForURL(c[0]), c[0]);
	    assertEquals(c[3], IorResolver.getPort(c[0]), c[0]);
	    assertEquals(c[1], resolver.getHostFromAny(c[0]), c[0]);
	    assertEquals("http://" + c[2] + ":" + c[3], resolver.getWebServerUrlFromAny(c[0]), c[0]);
	}
	assertEquals("http://[234::222::1]:81", new NodeConfig().connectByIpAddressAndPort("234::222::1", "81")
		     .getNodeConfiguration().getWebServerUrl());
	// An HTTP IOR URL with no port gives port 80 and drops IOR_PATH.
	assertEquals("http://203.0.113.2:80", resolver.getWebServerUrlFromAny("http://203.0.113.2" + IorResolver.IOR_PATH));
	// With https true, port 80 becomes 443 while another port such as 81 is kept; both get the IOR
	// file path.
	assertEquals("https://[234::222::1]:443/cello/ior_files/nameroot.ior",
		     resolver.createURLfromIPAddressAndPort("[234::222::1]", "80", true));
	assertEquals("https://203.0.113.2:81/cello/ior_files/nameroot.ior",
		     resolver.createURLfromIPAddressAndPort("203.0.113.2", "81", true));
    }

    @Test
    void refusesWrongInput() {
	NodeConfig config = new NodeConfig();
	// A dynamic proxy gives a non-null POA without building an ORB; any call on it returns null.
	POA poa = (POA) Proxy.newProxyInstance(POA.class.getClassLoader(), new Class<?>[] { POA.class },
					       (proxy, method, args) -> null);
	assertThrows(IllegalArgumentException.class, () -> config.connectByUrl("ftp://127.0.0.1/nameroot.ior"));
	assertThrows(IllegalArgumentException.class, () -> config.connectByIor("ior:000000"));
	assertThrows(IllegalArgumentException.class, () -> config.connectByFile("http://127.0.0.1/nameroot.ior"));
	// A POA of either kind with a null ORB is refused.
	assertThrows(IllegalArgumentException.class, () -> config.setExternalOrbAndPoa(null, poa, null));
	assertThrows(IllegalArgumentException.class, () -> config.setExternalOrbAndPoa(null, null, poa));
    }
}
