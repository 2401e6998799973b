package se.elnolia.cello.neal;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

import se.elnolia.cello.neal.cm.CmService;
import se.elnolia.cello.neal.cm.CmServiceFactory;
import se.elnolia.cello.neal.fm.FmService;
import se.elnolia.cello.neal.fm.FmServiceFactory;
import se.elnolia.cello.neal.internal.NealLog;
import se.elnolia.cello.neal.internal.NealOrb;
import se.elnolia.cello.neal.internal.OamServiceFactory;
import se.elnolia.cello.neal.internal.ServiceContext;
import se.elnolia.cello.neal.internal.ServiceContextImpl;
import se.elnolia.cello.neal.internal.orb_version.NealOrbDefaultFactory;
import se.elnolia.cello.neal.pi.PiService;
import se.elnolia.cello.neal.pi.PiServiceFactory;
import se.elnolia.cello.neal.pm.PmService;
import se.elnolia.cello.neal.pm.PmServiceFactory;

/**
 * Connection to one node, identified by its name service IOR string. Equality, hash code and
 * ordering all go by that string.
 */
class CelloNode implements Node {

    private static final String SECURITY_FILE = "/cello/corbasecurity";

    //Variable to store old security state: 0 = unknown, 1 = off, 2 = on
    private int oldSecurityState = 0;

    //  ********************************************************************
    //   Security file constants,
    //    used to determine if CORBA security is on or off.
    private static final String SECURITY_PROPERTY = "CorbaSecurity";

    private static final String CELLO_SECURITY_STATE = "CelloSecurityState";

    private static final String NEAL_ORB_REUSE = "neal.orb.reuse";

    private static final String NEAL_ORB_SHUTDOWN = "neal.orb.shutdown";


    //  ********************************************************************
    //   Connection information
    private ServiceContext serviceContext;
    private String nodeNsIorString;
    private String webServerUrl;
    private String hostname;
    Boolean isOrbSecure;
    //Indicates if the node is secure or not.
    Boolean isNodeSecure;


    //  ********************************************************************
    //   Cello Node Services
    private OamServiceFactory cmServiceFactory = new CmServiceFactory();
    private OamServiceFactory piServiceFactory = new PiServiceFactory();
    private OamServiceFactory pmServiceFactory = new PmServiceFactory();
    private OamServiceFactory fmServiceFactory = new FmServiceFactory();
    private OamServiceFactory[] oamServiceFactories = new OamServiceFactory[] {
	cmServiceFactory, pmServiceFactory, piServiceFactory, fmServiceFactory
    };


    //  ********************************************************************
    //   Cello Node Watchdog
    private Thread pollerThread;
    List connectionListeners;


    //  ********************************************************************
    //   to track the on and off state of a node
    private boolean nodeAccessable = true; //true if shelf is up, false otherwise

    /**
     * indicates if all Oam services must be started correctly when setting up node services
     */
    private boolean allServicesRequired = true;


    //	the CelloNodeConfig enables several variations to init a CelloNode
    CelloNode(CelloNodeConfig config) throws IOException {

	serviceContext = ServiceContextImpl.create();
	nodeNsIorString = config.getNsIorString();
	webServerUrl = config.getWebServerUrl();
	hostname = config.getHostname();
	allServicesRequired = config.isAllServicesRequired();
	connectionListeners = new ArrayList(5);

	// initial (status independent) value of isNodeSecure
	NealLog.fine("Reading security state from the node");
	// Security is first read from the node over plain HTTP. A null result means the property could
	// not be read, and that triggers the HTTPS attempt.
	isNodeSecure = readSecurityStateFromNode(getWebServerURL(false));
	//If connection fails use https
	if ( isNodeSecure == null ) {
		NealLog.fine("HTTP Connection Failed. Trying HTTPS Connection");
		isNodeSecure = readSecurityStateFromNodeUsingHttps(getWebServerURL(true));
	}

	// Reads the CelloSecurityState value, logs this and returns the value.
	setSecurity( isCorbaSecurityPropertyOn() );

	// Creating or reusing a Corba Object Request Broker
	NealOrb orb = null;
	// A config that carries an ORB uses it and its POAs as given. No audit identity is applied on
	// this path.
	if ( config.getOrb() != null ) {
		// The default ORB and the default POAs are set.
		NealOrb.setDefaultOrbAndPoa( config.getOrb(),
				config.getSecurePoa(), config.getUnsecurePoa() );
		// The Neal Orb with Secure and UnSecure POA is created.
		orb = new NealOrb(
				config.getOrb(), config.getSecurePoa(), config.getUnsecurePoa() );
		// The external NealOrb is registered in NealOrbDefaultFactory.
		NealLog.fine("Setting external ORB and POA as default NealOrb");
		NealOrbDefaultFactory.setExternalNealOrb( orb );
	} else {
		orb = NealOrb.createDefaultNealOrb();
        // Create audit identity
 	    String auditIdentity = config.getAuditIdentity();
		// The audit identity is applied only to a self-created ORB that is secure. In every other
		// case it is dropped with a log entry.
		if ( auditIdentity == null ){
			NealLog.finest("Auditidenity is null. Failed to set auditidentity");
    	} else if ( ! orb.isOrbSecure()) {
    		NealLog.finest("Orb is not secure. Failed to set auditidentity.");
		} else {
    		orb.setAuditIdenity( auditIdentity );
    	}
	}

	// init needs nodeNsIorString, hostname and isOrbSecure to be set first.
	init(orb);
    }


    CelloNode() {
    }


    /**
     * Null leaves the factory's security state untouched, and init then falls back to isSecure().
     */
    void setSecurity( Boolean isOrbSecure ) {
	this.isOrbSecure = isOrbSecure;
	if ( isOrbSecure != null )
	    NealOrbDefaultFactory.setSecurityState(isOrbSecure.booleanValue());
    }

    private void init(NealOrb orb) {
	// step names the stage in progress so a failure log says what was being attempted. Every
	// exception is logged and rethrown, and CORBA user exceptions are wrapped in CppOamException.
	String step = "resolve the Remote Naming Service from IOR";
	try {
	    // establish a connection to the corba name service on the node
	    NamingContext rootContext = NamingContextHelper.narrow(
								   orb.string_to_object(nodeNsIorString) );

	    // initialize the services by fetching the references from the CPP node
	    step = "initialize the interfaces to the O&M Services on the CPP node";
	    serviceContext.init(this, orb, rootContext, allServicesRequired);
	    // Services are created only after the context is initialised, in the order cm, pm, pi, fm.
	    for (int i=0; i<oamServiceFactories.length; i++) {
		oamServiceFactories[i].create( serviceContext );
	    }

	    // check the hostname
	    if (hostname == null) {
		// The hostname is derived from the IOR only when the config gave none. getWebServerURL
		// needs it to build URLs from the host.
		step = "extract hostname from NameService IOR";
		hostname = orb.getHostname(nodeNsIorString);
	    }
	    // check security state
	    step = "determine the security state of the connected node";
            // An explicit security setting wins over the state detected from the node.
            orb.useSecure( isOrbSecure!=null ? isOrbSecure.booleanValue() : isSecure() );

	    NealLog.fine( "Node "
			  + (hostname==null
			     ?""
			     :hostname+" ")
			  + "is "+ (isSecure()?"":"Not ") + "Secure" );

	} catch (UserException userException) {
	    CppOamException ce = new CppOamException(userException);
	    NealLog.fine("Failed initializing Node!"
			 + "\n  Failed to " + step + ".", ce );
	    throw ce;
	} catch (RuntimeException re) {
	    NealLog.fine("Failed initializing Node!"
			 + "\n  Failed to " + step + ".", re );
	    throw re;
	} catch (Error error) {
	    NealLog.fine("Failed initializing Node!"
			 + "\n  Failed to " + step + ".", error );
	    throw error;
	}
    }

	/**
	 * Re-runs initialisation on the ORB already held by the service context. Fails once free() has
	 * run, because serviceContext is then null.
	 */
	public void init() {
		init(serviceContext.getNealOrb());
    }


    public synchronized void free() {
		// Services are freed before the context that holds them. Both references are nulled, so a
		// second call skips this block.
		if (serviceContext != null) {
			//dereference the oamServices
			for (int i=0; i<oamServiceFactories.length; i++) {
				oamServiceFactories[i].get().free();
			}

			// delete service data structure after destroying all managed references
			serviceContext.free();
			serviceContext = null;
		}

		// stop poller thread
		if (pollerThread != null) {
			// The field is cleared before the interrupt so getPollerThread() stops returning the
			// thread.
			Thread pt = pollerThread;
			pollerThread=null;
			pt.interrupt();
		}

		if (System.getProperty(NEAL_ORB_SHUTDOWN, "false").equalsIgnoreCase("true")) {
	    NealOrbDefaultFactory.instance().shutdownOrb();
		}

		// The ORB instance is kept only when reuse is true and shutdown is not. For example,
		// reuse=true with shutdown=true still resets it.
		if (!System.getProperty(NEAL_ORB_REUSE, "false").equalsIgnoreCase(
									"true")
			|| System.getProperty(NEAL_ORB_SHUTDOWN, "false").equalsIgnoreCase(
												   "true")) {
	    NealLog.fine("Resetting neal ORB instance");
	    NealOrbDefaultFactory.free();
		} else {
	    NealLog.fine("Keeping neal ORB instance");
		}
    }


    /**
     * Releases the node at garbage collection if free() was never called.
     */
    protected void finalize() throws Throwable {
	free();
	super.finalize();
    }

    String getHostname() {
	return hostname;
    }

    /**
     * Resolution order is: cached value, CM service IOR, HTTP then HTTPS property file, a
     * non-secure ORB meaning off, and finally an assumed off. The result is cached, so this never
     * returns from a null state twice.
     */
    public boolean isSecure() {
	if (isNodeSecure==null) isNodeSecure = serviceContext.isCmServiceSecure();
	if (isNodeSecure==null) {
	    NealLog.fine("Unable to determin CorbaSecurity state for CmService on Node using IOR.\n   Resorting to unreliable download of CorbaSecurity property from\n   Node web server at "
			 + getWebServerURL(false));

	    if ( (isNodeSecure=readSecurityStateFromNode(getWebServerURL(false)))==null ){
	    	NealLog.fine("HTTP Connection Failed. Trying HTTPS Connection");
	    	isNodeSecure = readSecurityStateFromNodeUsingHttps(getWebServerURL(true));
	    }
	}
	if (isNodeSecure==null) {
	    NealLog.fine("Unable to determin CorbaSecurity state for CmService on Node using file on web server.\n   Examining Secure POA.");
	    NealOrb orb = serviceContext.getNealOrb();
	    if (!orb.isOrbSecure())
		isNodeSecure = Boolean.FALSE;
	}
	if (isNodeSecure==null) {
	    NealLog.warning("Unable to determin CorbaSecurityState of connected Node"
			    + (hostname!=null
			       ?" "+hostname
			       :"")
			    +".\n   Assuming CorbaSecurity=OFF.");
	    isNodeSecure = Boolean.FALSE;
	}
	return isNodeSecure.booleanValue();
    }

    /**
     * Returns null when the URL is null, the file cannot be fetched, or the property is missing.
     * Otherwise it returns TRUE only for ON in any case, so "on" gives TRUE and "OFF" or "yes"
     * gives FALSE.
     */
    Boolean readSecurityStateFromNode(String nodeWebServerUrl) {
	Boolean nodeSecure = null;
	if (nodeWebServerUrl==null)
	    return nodeSecure;
	HttpClient hc = null;
	InputStream in = null;
	try {
	    URL url2read = new URL(nodeWebServerUrl + SECURITY_FILE);
	    Properties props = new Properties();
	    hc = new HttpClient(url2read);
	    in = hc.getInputStream();
	    props.load(in);
	    String state = props.getProperty(SECURITY_PROPERTY);
	    if (state == null) {
		NealLog.fine("Failed to read property "
			     + SECURITY_PROPERTY
			     + "\n   from URL=" + url2read + "!");
		nodeSecure = null;
	    } else {
		NealLog.fine(CELLO_SECURITY_STATE + " on the node is " + state);
		nodeSecure = Boolean.valueOf("ON".equalsIgnoreCase(state));
	    }
	} catch (MalformedURLException e) {
	    NealLog.warning("Failed to construct URL to read the property "
			    + SECURITY_PROPERTY
			    + "\n   from \"" + nodeWebServerUrl + SECURITY_FILE);
	} catch (IOException e) {
	    NealLog.fine(e.getMessage());
	} finally {
	    if ( hc != null )
		hc.close();

	}
	return nodeSecure;
    }




    /**
     * Gives the state of the Corba Security Property, user defined or from the node
     * = null if the state could not be found
     * = TRUE	if security is ON
     * = FALSE if security is OFF.
     */
    Boolean isCorbaSecurityPropertyOn() {
	// The user defined level of CORBA security defines the level on
	// the managed node. Check if the user has request CORBA security.
	if (System.getProperty(CELLO_SECURITY_STATE) != null) {
	    //uses the user set level of CORBA security on the managed node
	    NealLog.info("Using Orb security state defined by user");
	    // This check is case-sensitive, unlike the node file, so a system property of "on" gives
	    // FALSE.
	    return Boolean.valueOf("ON".equals(System.getProperty(CELLO_SECURITY_STATE)));
	} else {
	    //uses the default level of CORBA security determined from the managed node
	    NealLog.info("Using Orb security state from the node ");
	}
	// Without the system property this is null when neither the HTTP nor the HTTPS read succeeded.
	return isNodeSecure;
    }


    public synchronized FmService getFmService() {
	return (FmService) fmServiceFactory.get();
    }

    public synchronized PmService getPmService() {
	return (PmService) pmServiceFactory.get();
    }

    public synchronized PiService getPiService() {
	return (PiService) piServiceFactory.get();
    }

    public synchronized CmService getCmService() {
	return (CmService) cmServiceFactory.get();
    }

    /**
     * Without a hostname, the configured URL is returned unchanged. With one, the URL is rebuilt
     * on every call and stored in webServerUrl, so the scheme of the last call is what remains.
     * SIM=true swaps the IorResolver default ports for 8080 and 8443.
     */
    public synchronized String getWebServerURL(boolean useHttps) {
    if ( !useHttps ) {
    	if (hostname != null) {
            if (System.getProperty("SIM", "false")
                .equalsIgnoreCase("true")) {
                webServerUrl = "http://" + IorResolver.getValidIpAddressForURL(hostname) + ":8080";
            } else {
                webServerUrl = "http://" + IorResolver.getValidIpAddressForURL(hostname) + ":" + IorResolver.DEFAULT_HTTP_PORT;
            }
        }
    }
    else {
    	if (hostname != null) {
            if (System.getProperty("SIM", "false")
                .equalsIgnoreCase("true")) {
                webServerUrl = "https://" + IorResolver.getValidIpAddressForURL(hostname) + ":8443";
            } else {
                webServerUrl = "https://" + IorResolver.getValidIpAddressForURL(hostname) + ":" + IorResolver.DEFAULT_HTTPS_PORT;
            }
        }
    }
	return webServerUrl;
    }


    public synchronized void addConnectionListener(NodeConnectionListener l) {
	connectionListeners.add(l);
	// The poller starts only with the first listener, and later listeners share it.
	if (connectionListeners.size()==1) {
	    pollerThread = new Thread(new Poller(this),
				      "NodePoller"+this);
	    pollerThread.setDaemon(true);
	    pollerThread.start();
	}
    }

    public synchronized void removeConnectionListener(NodeConnectionListener l) {
	connectionListeners.remove(l);
	// The reference is cleared when the list empties, so the next add starts a new poller.
	if (connectionListeners.size()==0)
	    pollerThread = null;
    }

    /**
     * Gives access to the NealOrb used by this CelloNode to communicate with the node.
     *
     * @return the NealOrb
     */
    public NealOrb getNealOrb() {
	return serviceContext.getNealOrb();
    }

    // type: 1 = connection lost, 2 = connection restored, 3 = connection restart
    private synchronized void fireNealConnectionEvent( int type ) {
	NealLog.fine("fireNealConnectionEvent " + type);
	NodeConnectionEvent ne = new NodeConnectionEvent( this, type );
	// Listeners are copied first so a callback can add or remove listeners without disturbing the
	// iteration.
	NodeConnectionListener[] listeners
	    = new NodeConnectionListener[ connectionListeners.size() ];
	Iterator iter = connectionListeners.iterator();
	int i = 0;
	while (iter.hasNext()) {
	    listeners[i] = (NodeConnectionListener) iter.next();
	    i++;
	}
	for (int k=0; k<listeners.length; k++) {
	    if (type==1) {
		listeners[k].connectionLost(ne);
	    } else if (type==2) {
		listeners[k].connectionRestored(ne);
	    } else if (type == 3) {
			// A restart uses the same callback as a restore.
			listeners[k].connectionRestored(ne);
	    }
	}
    }

    /**
     * Informs the Node object about the nodes
     * connection status.
     *
     * @param accessable true is shelf is accessable, false otherwise
     * @param prevState  indicates previous security state
     **/
    synchronized void setNodeAccessable(boolean accessable, int prevState) {
	try {
	    // Transitions: up to down fires lost and records the security state, and down to up fires
	    // restored. Down to down fires restart only when prevState is known and differs from the
	    // recorded state; prevState uses the same 0/1/2 codes. A failing listener leaves the node
	    // marked inaccessible.
	    if (nodeAccessable) {
		//no matter what we send connectionLost to the listeners
		if (!accessable) {
		    fireNealConnectionEvent(1);
		    // The state is recorded at the moment of loss, so the restart check has a baseline to
		    // compare against.
		    saveOldSecState();
		    nodeAccessable = accessable;
		}
	    } else if (accessable) {
		fireNealConnectionEvent(2);
		nodeAccessable =  accessable;
	    } else if (prevState != 0 && prevState != oldSecurityState) {
		//Security state has changed. We send connectionRestart
		fireNealConnectionEvent(3);
		nodeAccessable =  accessable;
	    }
	}catch(Exception e){
	    NealLog.fine("Failed to set node Accessibility"+e);
	    nodeAccessable = false;
	}
    }

    //Method used for storing security state of node
    void saveOldSecState() {
	if (isNodeSecure == null) {
	    oldSecurityState = 0;
	    return;
	} else if (isNodeSecure.booleanValue()) {
	    oldSecurityState = 2;
	    return;
	} else {
	    oldSecurityState = 1;
	    return;
	}
    }

    //  ********************************************************************
    //  *** Getters for properties

    String getIOR() {
	return nodeNsIorString;
    }

    Thread getPollerThread() {
	return pollerThread;
    }


    //  ********************************************************************
    //  *** implementation of standard Java interfaces

		public String toString() {
    	return nodeNsIorString;
		}

		/**
		 * The class must match exactly, so a subclass instance never equals a CelloNode. getIOR()
		 * must be non-null for these methods.
		 */
		public boolean equals(Object o) {
			if (this==o)
	    	return true;
			if (o!=null && o.getClass().equals(this.getClass())) {
	    	CelloNode n = (CelloNode) o;
	    	return this.getIOR().equals(n.getIOR());
			}
			return false;
		}

		public int hashCode() {
			return this.getIOR().hashCode();
		}

		public int compareTo(Object o) {
			// Throws ClassCastException for anything other than a CelloNode.
			CelloNode n = (CelloNode) o;
			if (this==o)
	    	return 0;
			if (this.getIOR().equals(n.getIOR()))
	    	return 0;
			return this.getIOR().compareTo(n.getIOR());
		}

     /**
      * Same as readSecurityStateFromNode, but over HttpsClient, which rejects any URL that is not
      * https.
      */
     Boolean readSecurityStateFromNodeUsingHttps(String nodeHttpsWebServerUrl) {
		Boolean nodeSecure = null;
		if (nodeHttpsWebServerUrl==null)
		    return nodeSecure;
		HttpsClient hc = null;
		InputStream in = null;
		try {
		    URL url2read = new URL(nodeHttpsWebServerUrl + SECURITY_FILE);
		    Properties props = new Properties();
		    hc = new HttpsClient(url2read);
		    in = hc.getInputStream();
		    props.load(in);
		    String state = props.getProperty(SECURITY_PROPERTY);
		    if (state == null) {
			NealLog.fine("Failed to read property "
				     + SECURITY_PROPERTY
				     + "\n   from URL=" + url2read + "!");
			nodeSecure = null;
		    } else {
			NealLog.fine(CELLO_SECURITY_STATE + " on the node is " + state);
			nodeSecure = Boolean.valueOf("ON".equalsIgnoreCase(state));
		    }
		} catch (MalformedURLException e) {
		    NealLog.warning("Failed to construct URL to read the property "
				    + SECURITY_PROPERTY
				    + "\n   from \"" + nodeHttpsWebServerUrl + SECURITY_FILE);
		} catch (IOException e) {
		    NealLog.fine(e.getMessage());
		} finally {
		    if ( hc != null )
			hc.close();

		}
		return nodeSecure;
    }

}
