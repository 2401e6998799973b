/*
 * Checks that HttpsClient gets status 200 and a non-empty body from the StandInNode's HTTPS port,
 * and stops the StandInNode in finally even when an assertion fails.
 */
package se.elnolia.cello.neal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInNode;

class HttpsClientTest {

    @Test
    void fetchesThePageOfTheNodeOverHttps() throws Exception {
	StandInNode standIn = new StandInNode(-1, 8443, false, null);
	try {
	    HttpsClient client = new HttpsClient("https://localhost:8443");
	    assertEquals(200, client.getResponseCode());
	    assertTrue(client.getInputStream().readAllBytes().length > 0);
	    client.close();
	} finally {
	    standIn.stop();
	}
    }
}
