package se.elnolia.cello.neal;

import java.io.IOException;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;

/**
  * <P><DL><DT><B>Description:</B></DT><DD>
 * A NodeConfig instance is used to configure a Cello Node with the
 * attributes to be used when connecting to the Cello Node e.g. Url,
 * Ior, etc. The NodeConfig should be set to the NealSessionFactory which
 * creates Neal sessions. A NodeConfig object can be used as template for
 * several NealSessions simultaneously.
 *
 * The following example show the code required to connect to node  using
 * secure communications.
 * FileInputStream fin = null;
 * try {
 *      // Define user credentials, replace with your own secure methods.
 *      // For example, ask for username via Gui.
 *      String userId = "<userId>";
 *      String secret = "<secret>";
 *
 *      // Connect to Cello node using IOR
 *      String ior = "IOR:010000.....";
 *      NodeConfig node = new NodeConfig();
 *      node.connectByIor(ior);
 *
 *      // Connect using IP address
 *      node.connectByIpAddress("203.0.113.1");
 *
 *      // Connect using IP address and port
 *      node.connectByIpAddressAndPort("234::222::1", "80");
 *
 *      // Connect using IP name server URL
 *       node.connectByUrl("http://[0:0:0:0:0:ffff:0000:61c5]"
 *                       + ":80/cello/ior_files/nameroot.ior");
 *
 *      // Create NealSession
 *      NealSessionFactory factory = new NealSessionFactory();
 *      factory.setCelloNode(node);
 *      NealSession session;
 *      session = factory.createNealSession();
 *
 *      // Get the Cello Nodes SecurityLevels
 *      NodeSecurityReader secReader = factory.createNodeSecurityReader();
 *      boolean celloNodeIsSecured = secReader.isNodeSecured();
 *
 *      // Create NealCredentials using file
 *      NealCredentialsFactory celloCredFactory =
 *              new FileCredentialsFactoryImpl();
 *
 *      // The file should contain the following...
 *          userId=<userId>
 *          secret=<secret>
 *          protectionLevel=0
 *      fin = new FileInputStream("./credentials.approves");
 *      Properties prop = new Properties();
 *      prop.load(fin);
 *      fin.close();
 *      fin = null;
 *
 *      NealCredentials celloCred = celloCredFactory
 *          .createCredentialsFromProperties(prop);
 *
 *      // Set the secret
 *      celloCred.setSecret("<secret>");
 *
 *      // Set the user id
 *      celloCred.setUserId("<userId>");
 *
 *      // Provide the NealCredentials to the NealSession
 *      session.setCredentials(celloCred);
 *
 *      // To support protection level procedures must implement the
 *      // NealCredentialsCallback and provide it NealCredentials
 *      class CallbackImpl implements NealCredentialsCallback {
 *          private String pswd;
 *          CallbackImpl(String pswd) {
 *              this.pswd = pswd;
 *          }
 *          public NealCredentials getCredentials(NealCredentials old) {
 *              old.setSecret(this.pswd);
 *              return old;
 *          }
 *      }
 *      NealCredentialsCallback pswdCallback = new CallbackImpl("<secret>");
 *      session.setCredentialsCallback(pswdCallback);
 *
 *      // NendDeploymentIdentity will Optionally audited on the node.
 *      // If the NendDeploymentIdentity isn't set a default NendIdentity
 *      // will be used.
 *      session.setNendDeploymentIdentity("myNendId");
 *
 * </pre>
 * </code>
 * Create applications can now be invoked i.e. Software Configuration Management
 * <code><pre>
 *      ScmApplicationFactory appFactory = new ScmApplicationFactory();
 *      appFactory.setNealSession(session);
 *
 *      ScmApplication scm = appFactory.createApplication();
 *      String[] packages = scm.getAllInstPackages();
 * </pre></code></P>
 */
public class NodeConfig {


    /**
     * Properties describing Cello Node
     */
    private CelloNodeConfig nodeConfiguration = null;

    /**
     * Creates a NodeConfig object. After creation invoke one of the connectBy
     * methods to define the connection information.
     */
    public NodeConfig() {
        nodeConfiguration = new CelloNodeConfig();
    }

    /**
     * Creates a NodeConfig object with the given connection info.
     *
     *@param connectionInfo one of the possible formats(the file content format example applies to 'file' connection mode):
     *              <br>
     *              IP address: "ipAdr (:port) (/preferedPool)"
     *              <br>
     *              URL:        "http://ipAdr (:port) (/preferedPool)/cello/ior_files/nameroot.ior"
     *              <br>
     *              IOR:        "IOR:00001212EFAE11231215..."
     *              <br>
     *              file:       "/local/path/nameroot.ior"
     *              <br>
     *
     */
    public NodeConfig(String connectionInfo) {
        nodeConfiguration = new CelloNodeConfig();
        // Stores the string exactly as given. No format check is done here, unlike connectByUrl,
        // connectByIor and connectByFile.
        connectBy(connectionInfo);
    }


    /**
     * Returns the connection info for this Cello Node i.e.
     * Ior, Url, etc.
     *
     *@return the Cello Node connection info string
     */
    public String getConnectionInfo() {
        return nodeConfiguration.getConnectionInfo();
    }

    /**
     * Set connection info for this Cello Node i.e.
     * IorString, Url, etc.
     *
     *@param connectionInfo one of the 5 possible formats:
     *              <br>
     *              IP address: "ipAdr (:port) (/preferedPool)"
     *              <br>
     *              URL:        "http://ipAdr (:port) (/preferedPool)/cello/ior_files/nameroot.ior"
     *              <br>
     *              IOR:        "IOR:00001212EFAE11231215..."
     *              <br>
     *              file:       "/local/path/nameroot.ior"
     *              <br>
     *              file:       "file:///local/path/nameroot.ior"
     *              <br>
     *
     *@return the NodeConfig object where the attributes are set
     */
    public NodeConfig connectBy(String connectionInfo) {
    	nodeConfiguration.setConnectionInfo(connectionInfo);
    	return this;
    }

    /**
     * Set IP address to reach the Cello Node.
     *
     *@param ipAddr,  one of the five possible formats:
     *              "203.0.113.2", "203.0.113.2:80", "234::222::1",
     *              "[234::222::1]", "[234::222::1]:80"
     *
     *@return a NodeConfig object where the ipAddr is set.
     */
    public NodeConfig connectByIpAddress(String ipAddr) {
    	nodeConfiguration.setConnectionInfo(ipAddr);
    	return this;
    }

    /**
     * @param ipAddr format: "203.0.113.2", "234::222::1" or "[234::222::1]"
     * @param port Port number to use when connecting to CelloNode.
     */
    public NodeConfig connectByIpAddressAndPort(String ipAddr, String port) throws IOException {
        // An IPv6 address is bracketed first, since "234::222::1:80" would be read as part of the
        // address.
        StringBuffer ipAddrAndPort = new StringBuffer();
        ipAddrAndPort.append(IorResolver.getValidIpAddressForURL(ipAddr));
        ipAddrAndPort.append(':');
        ipAddrAndPort.append(port);
        connectByIpAddress(ipAddrAndPort.toString());
        return this;
    }

    /**
    * Set Cello node URL containing the Cello node's IP address.
    *
    *@param url,  format: "http://host:httpPort/cello/ior_files/nameroot.ior", example: "http://203.0.113.2:80/cello/ior_files/nameroot.ior"
    *
    *@return a NodeConfig object where the url is set.
    */
    public NodeConfig connectByUrl(String url) {
        if (!IorResolver.isUrl(url) && !IorResolver.isUrlUsingHttps(url)) {
               throw new IllegalArgumentException("setIorUrl : Parameter isn't URL : nodeUrl=" + url );
        }

        nodeConfiguration.setConnectionInfo(url);
        return this;
    }

    /**
     * Set the Cello Node's Ior string.
     *
     *@param iorStr the NameServer ior
     *@return a NodeConfig object where the IorString is set
     *@throws IllegalArgumentException case that not NameServer IOR.
     */
    public NodeConfig connectByIor(String iorStr) {
        // Only the "IOR:" prefix is checked, and the comparison is case-sensitive.
        if (!IorResolver.isIorString(iorStr)) {
               throw new IllegalArgumentException("setIorString : Parameter isn't IOR : nsIOR=" + iorStr );
        }
        nodeConfiguration.setConnectionInfo(iorStr);
        return this;
    }

    /**
     * Set the Cello Node's IOR file.
     *
     *@param iorFile the name of the file including path containing the NAmeServer as an IOR
     *@return a NodeConfig object where the IorFile is set
     *@throws IllegalArgumentException case that not a file.
     */
    public NodeConfig connectByFile(String iorFile) {
        if (iorFile.indexOf(':') == -1 ) {
            iorFile = "file://" + iorFile;
        }
        if (!IorResolver.isIorFile(iorFile)) {
            throw new IllegalArgumentException("setIorFile : Parameter isn't file : file=" + iorFile );
        }
        nodeConfiguration.setConnectionInfo(iorFile);
        return this;
    }

    /**
     * For internal usage. If the application is running a POA and the CelloNode ePOAs are
     * under that POA, the NEAL library can use the existing ePOA and avoid creating a new ePOA.
     * Doing this the NEAL library can use the application's POA and ORB.
     * Hence, use this method to connect the POA, unsecurePOA and the ORB to the NEAL library if
     * the following applies:
     *
     * 1. If the current process is a Server that calls servant methods from the CelloNode, then
     * the servant must implement the NealServer interfaces:
     *            javax::NetworkEventListener
     *             javax::NendPropertyChangeListener
     *             javax::NendVisibleAttributeChangeListener
     *             javax::NendCallback
     *             javax::NendNotificationListener
     *             javax::AlarmListener
     *
     * 2. Invocations on the properties and methods of the interfaces above mustn't be invoked by the current thread. This can only occur if one thread is both a client and a server and that it has been activated on the same ePOA as the CelloNode contact with.
     *
     *@param orb     Common Orb
     *@param normalPoa The application can use an existing POARef, e.g. the rootPOA if not it is a null.
     *@param securePoa The application can use an existing POARef, e.g. the rootPOA if not it is a null.
     *
     *@return a NodeConfig object where the parameters are set.
     */
    public NodeConfig setExternalOrbAndPoa(ORB orb, POA normalPoa, POA securePoa) {
        // POAs are only accepted together with an ORB. Passing null for all three is allowed.
        if(orb == null && (normalPoa != null || securePoa != null)) {
            throw new IllegalArgumentException(
                "setExternalOrbAndPoa : When orb==null, unsecurePoa and securePoa must also be null");
        }
        nodeConfiguration.setExternalOrbAndPoa(orb, normalPoa, securePoa);
        return this;
    }

    /**
     * Sets if all services need to be available in order to
     * create a CelloNode. If set to false then depending
     * on the installed software different connection
     * capabilities may be supported.
     */
    public void setAllServicesRequired(boolean allServicesRequired) {
        nodeConfiguration.setAllServicesRequired(allServicesRequired);
    }

    /**
     * Get the node configuration
     *
     * @return CelloNodeConfig Node configuration
     */
    CelloNodeConfig getNodeConfiguration() {
        return nodeConfiguration;
    }
    
    public void setAuditIdentity(String nendDeployIdentity) {
        nodeConfiguration.setAuditIdentity(nendDeployIdentity);
    }

    public String getAuditIdenity() {
        return nodeConfiguration.getAuditIdentity();
    }
}
