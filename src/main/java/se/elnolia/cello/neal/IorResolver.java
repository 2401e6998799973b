package se.elnolia.cello.neal;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import se.elnolia.cello.neal.internal.NealLog;

/*package*/ class IorResolver {
    /*package*/ static final String IOR_PATH = "/cello/ior_files/nameroot.ior";
    /*package*/ static final String DEFAULT_HTTP_PORT = "80";
    /*package*/ static final String DEFAULT_HTTPS_PORT = "443";

    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static IorResolver _instance = null;

    private IorResolver() {
    }

    /**
     * Synchronized so that two threads making the first call still end up with one instance.
     */
    static synchronized IorResolver getInstance() {
        if (_instance == null) {
			_instance = new IorResolver();
        }
        return _instance;
    }

    String getIorFromAny(String location) throws IOException {
        String ior = null;
        if (isIorString(location)) {
            ior = location;
        } else if (isIorFile(location)) {
            ior = fromFile(location);
        } else if (isUrl(location)) {
            ior = fromURL(location, false);
        } else if (isUrlUsingHttps(location)) {
        	ior = fromURL(location, true);
        } else {
            String ipAddr = getValidIpAddressForURL(location);
            String port  = getPort(location);

            // Any IOException, including a non-200 status, triggers a second try over HTTPS on the
            // same port, except that "80" is swapped for "443".
            try {
                ior = fromURL(createURLfromIPAddressAndPort(ipAddr, port, false), false);
            } catch (IOException e) {
            	NealLog.fine("HTTP Connection Failed. Trying HTTPS Connection");
            	ior = fromURL(createURLfromIPAddressAndPort(ipAddr, port, true), true);
            }
        }
        return ior;
    }

    /**
     * @param url
     * @return The web server URL part of nsurl
     * @throws IOException
     */
    @SuppressWarnings("unused")
    String getWebServerUrlFromAny(String url) throws IOException {
        URL u = null;
        String webServerUrl = null;

        if (isIorString(url)) {
            return null;
        }
        if (isIorFile(url)) {
            return null;
        }

        // Acquire a valid URL if possible
        if (isUrl(url) || isUrlUsingHttps(url)) {
            u = new URL(url);
            webServerUrl  = u.getProtocol() + "://"
                        + u.getHost() + ":"
                        + (u.getPort() == -1 ? u.getDefaultPort() : u.getPort());
        } else {
            String ipAddr = getValidIpAddressForURL(url);
            String port  = getPort(url);
            // Bare addresses are assumed to be HTTP, and getPort falls back to "80".
            webServerUrl = "http://" + ipAddr + ":" + port;
        }

            return webServerUrl;

    }

    /**
     * @param url
     * @return The host part of nsurl
     * @throws IOException
     */
    @SuppressWarnings("unused")
    String getHostFromAny(String url) throws IOException {
        URL u = null;

        if (isIorString(url)) {
            return null;
        }
        if (isIorFile(url)) {
            return null;
        }

        String host = null;
        if (isUrl(url) || isUrlUsingHttps(url)) {
            u = new URL(url);
            host = u.getHost();
        } else {
            // For bare input this returns the address without brackets or port; "[234::1]:80"
            // yields "234::1".
            host = getIpAddress(url);
            return host;
        }
        return host;

    }

    String fromFile(String file) throws IOException {
        BufferedReader r = null;

        if (file.startsWith("file://")) {
        	file = file.substring("file://".length());
        }

        try {
            r = new BufferedReader(new FileReader(file));
            // Only the first line is returned, and the result is null for an empty file.
            return r.readLine();
        } finally {
            // A failure while closing is swallowed, so the line that was read, or the exception
            // from the read, is what the caller sees.
            try {
                if (null != r) {
                    r.close();
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Uses Java's InputStream to retrieve the data at target URL
     */
    private String fromURLUsingJavaRead(String target) throws IOException {

        HttpClient client = null;

        try {
            // These properties apply to the whole JVM, so they also affect other URL connections
            // in the process; the values are in milliseconds (50 s).
            System.setProperty("sun.net.client.defaultConnectTimeout", "50000");
            System.setProperty( "sun.net.client.defaultReadTimeout", "50000" );
            // read from the URL
            client = new HttpClient(target);
            // Throwing here is what lets getIorFromAny fall back to HTTPS.
            if (200 != client.getResponseCode()) {
                throw new IOException("HTTP server returned status code "
                        + client.getResponseCode()
                        + ", Reason=\"" + client.getReasonPhrase() + "\"");
            }
            InputStream stream = client.getInputStream();
            byte[] data = new byte[512];
            StringBuffer buffer = new StringBuffer();
            try {
                int read;
                do {
                    // Reads in 512-byte chunks until end of stream and decodes each chunk with the
                    // platform default charset; line breaks in the body are kept.
                    read = stream.read(data, 0, data.length);
                    if (-1 != read) {
                       buffer.append(new String(data, 0, read));
                    }
                } while (-1 != read);
            } catch (EOFException e) {

            }
            return new String(buffer);
        } finally {
            if (null != client) {
                client.close();
            }
        }
    }

    String fromURL(String target, boolean isSslUsed) throws IOException {
    	if (!isSslUsed) {
    		return fromURLUsingJavaRead(target);
    	} else {
    		return fromURLUsingJavaReadUsingHttps(target);
    	}
    }

    String fromIPAddress(String ipAddress) throws IOException {
        return fromURL(createURLfromIPAddress(ipAddress), false);
    }

    String fromIPAddressAndPort(String ipAddress, String port) throws IOException {
        return fromURL(createURLfromIPAddressAndPort(ipAddress, port, false), false);
    }

    String createURLfromIPAddress(String ipAddress) {
        return createURLfromIPAddressAndPort(ipAddress, null, false);
    }

    String createURLfromIPAddressAndPort(String ipAddress, String port, boolean isSslUsed) {
    	if (!isSslUsed) {
    		if (port == null) {
    			port = DEFAULT_HTTP_PORT;
    		}
    		return "http://" + ipAddress + ":" + port + IOR_PATH;
    	} else {
    		if (port.equals(DEFAULT_HTTP_PORT) || port == null) {
    			port = DEFAULT_HTTPS_PORT;
    		}
    		return "https://" + ipAddress + ":" + port + IOR_PATH;
    	}
    }

    static boolean isIorString(String nsURL) {
        return nsURL.startsWith("IOR:");
    }

    static boolean isIorFile(String nsURL) {
        return nsURL.startsWith("file://");
    }

    static boolean isUrl(String nsURL){
        return nsURL.startsWith("http://");
    }

    static String getPort(String nsURL){
        String port = DEFAULT_HTTP_PORT;
        if (!isIpv6(nsURL)) {
            int portBeginIndex =  nsURL.lastIndexOf(":");
            if (-1 != portBeginIndex) {
                portBeginIndex += 1;
                int portEndIndex = nsURL.indexOf("/", portBeginIndex);
                if (-1 == portEndIndex) {
                    portEndIndex = nsURL.length();
                }
                if (portEndIndex > portBeginIndex) {
                    port = nsURL.substring(portBeginIndex, portEndIndex);
                }
            }
        } else {
            int portBeginIndex =  nsURL.indexOf("]");
            if (-1 == portBeginIndex) {
                port = DEFAULT_HTTP_PORT;
            } else {
                port = getPort(nsURL.substring(portBeginIndex));
            }
        }
        return port;
    }

    static String getIpAddress(String nsURL){
        String ipAddress = nsURL;
        if (!isIpv6(ipAddress)) {
            int ipAddrEndIndex =  nsURL.lastIndexOf(":");
            if (-1 != ipAddrEndIndex) {
                ipAddress = nsURL.substring(0, ipAddrEndIndex);
            }
        } else {
            // Unbracketed IPv6 is returned as is, because its colons cannot be told apart from a
            // port separator.
            if (ipAddress.startsWith("[")) {
                int begin = ipAddress.indexOf("[") + 1;
                int end = ipAddress.indexOf("]");

                if (begin < ipAddress.length() && -1 != begin && -1 != end) {
                    ipAddress = ipAddress.substring(begin, end);

                }
            }
        }
        return ipAddress;
    }

    /**
     * Brackets IPv6 so it can sit in a URL next to a port: "234::222::1" becomes "[234::222::1]".
     */
    static String getValidIpAddressForURL(String nsURL){
        String ipAddress =  getIpAddress(nsURL);
        if (isIpv6(ipAddress)) {
            ipAddress =  "[" + ipAddress + "]";
        }
        return ipAddress;
    }

    /**
     * Two or more colons anywhere count as IPv6, while a single colon is read as host:port;
     * "[234::1]:80" has three and so counts.
     */
    static boolean isIpv6(String ipAddress) {
        int colonCount = 0;
        for (int i = 0; i < ipAddress.length(); i++) {
           if (ipAddress.charAt(i) == ':') {
                colonCount++;
           }
        }
        return (colonCount >= 2);
    }

    static boolean isUrlUsingHttps(String nsURL) {
    	return nsURL.startsWith("https://");
    }

    /**
     * Uses Java's InputStream to retrieve the data at target URL using the HTTPS protocol.
     */
    private String fromURLUsingJavaReadUsingHttps(String target) throws IOException {

        HttpsClient client = null;
        BufferedReader in = null;
    	
        try {
            System.setProperty("sun.net.client.defaultConnectTimeout", "50000");
            System.setProperty( "sun.net.client.defaultReadTimeout", "50000" );
            // read from the URL
            client = new HttpsClient(target);
            if (200 != client.getResponseCode()) {
                throw new IOException("HTTPS server returned status code "
                        + client.getResponseCode()
                        + "\"");
            }
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));

            String line;
            StringBuffer buffer = new StringBuffer();
            try {
                // readLine drops line terminators, so a multi-line body comes back joined with no
                // separators, unlike on the HTTP path.
                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                }
            } catch (EOFException e) {

            }
            return new String(buffer);
        } finally {
            // The client is closed before the reader, and any exception from either close is
            // ignored.
            try {
                if (null != client) {
                	client.close();
                }
                
                if (null != in) {
                    in.close();
                }
            } catch (Exception e) {

            }
        }
    }
}
