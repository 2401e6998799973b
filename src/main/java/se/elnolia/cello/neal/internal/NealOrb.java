package se.elnolia.cello.neal.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import se.elnolia.cello.neal.CppOamException;
import se.elnolia.cello.neal.internal.orb_version.NealOrbDefaultFactory;

/**
 * The ORB that reaches the nodes, with a secure and an unsecure POA.
 */
public class NealOrb {

    /**
     * Profile tags (0, 1) and component tags (20, 36) of the CORBA IOR format; each kind of tag
     * has its own numbering.
     */
    private static final int TAG_INTERNET_IOP = 0;
    private static final int TAG_MULTIPLE_COMPONENTS = 1;
    private static final int TAG_SSL_SEC_TRANS = 20;
    private static final int TAG_TLS_SEC_TRANS = 36;

    // the application's ORB and POAs, when it has set them as default
    private static ORB defaultOrb;
    private static POA defaultSecurePoa;
    private static POA defaultUnsecurePoa;

    private final ORB orb;
    private final POA securePoa;
    private final POA unsecurePoa;
    // the POA in use, see useSecure
    private POA poa;
    private String auditIdentity;

    public NealOrb(ORB orb, POA securePoa, POA unsecurePoa) {
	this.orb = orb;
	this.securePoa = securePoa;
	this.unsecurePoa = unsecurePoa;
	// Starts on the unsecure POA until useSecure(true) is called.
	this.poa = unsecurePoa;
    }

    /**
     * Only newDefaultNealOrb reads these; NealOrbs made earlier keep their ORB. A null ORB makes
     * later calls build an ORB of their own.
     */
    public static synchronized void setDefaultOrbAndPoa(ORB orb, POA securePoa, POA unsecurePoa) {
	defaultOrb = orb;
	defaultSecurePoa = securePoa;
	defaultUnsecurePoa = unsecurePoa;
    }

    /**
     * @return the process-wide default NealOrb, see {@link NealOrbDefaultFactory}
     */
    public static NealOrb createDefaultNealOrb() {
	return NealOrbDefaultFactory.instance().getNealOrb();
    }

    /**
     * Makes a NealOrb on the default ORB and POAs when they are set, else on a new ORB whose
     * RootPOA is activated as the unsecure POA. This ORB has no SSL IIOP: it has no secure POA.
     *
     * @param securityOn true when the nodes ask for CORBA security
     */
    public static synchronized NealOrb newDefaultNealOrb(boolean securityOn) {
	// With a default ORB set, securityOn is not looked at, and the default secure POA may be null.
	if (defaultOrb != null) {
	    return new NealOrb(defaultOrb, defaultSecurePoa, defaultUnsecurePoa);
	}
	if (securityOn) {
	    NealLog.warning("CorbaSecurity is ON, but this ORB has no SSL IIOP: it runs unsecure");
	}
	// Each call without a default ORB initialises a new ORB; shutdown() is its cleanup.
	ORB orb = ORB.init(new String[0], null);
	try {
	    POA rootPoa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
	    // Requests to this POA's objects are held until its manager is active.
	    rootPoa.the_POAManager().activate();
	    return new NealOrb(orb, null, rootPoa);
	} catch (UserException e) {
	    // InvalidName from resolve_initial_references and AdapterInactive from activate become
	    // unchecked.
	    throw new CppOamException(e);
	}
    }

    public org.omg.CORBA.Object string_to_object(String ior) {
	return orb.string_to_object(ior);
    }

    /**
     * @return the host in the IIOP profile of the IOR, or null when it has none
     */
    public String getHostname(String ior) {
	// Parses the IOR text here: non-hex input throws IllegalArgumentException, truncated input
	// BufferUnderflowException.
	return new IorReader(ior).host;
    }

    boolean hasSecureTransport(org.omg.CORBA.Object reference) {
	// The IOR checked is the reference as this ORB stringifies it.
	return new IorReader(orb.object_to_string(reference)).secureTransport;
    }

    public boolean isOrbSecure() {
	return securePoa != null;
    }

    /**
     * Chooses the secure or the unsecure POA; without a secure POA the unsecure one stays.
     */
    public synchronized void useSecure(boolean secure) {
	if (secure && securePoa == null) {
	    NealLog.warning("A secure POA is asked for, but the ORB has none: it stays unsecure");
	}
	// Falls back to the unsecure POA when no secure POA exists, after the warning above.
	poa = secure && securePoa != null ? securePoa : unsecurePoa;
    }

    public synchronized void setAuditIdenity(String auditIdentity) {
	this.auditIdentity = auditIdentity;
    }

    /**
     * Shuts the ORB down and destroys it.
     */
    public void shutdown() {
	// shutdown(true) waits for requests in progress; called from a thread serving a request on
	// this ORB it raises BAD_INV_ORDER. After destroy, any use throws a SystemException.
	orb.shutdown(true);
	orb.destroy();
    }

    /**
     * Reads a stringified IOR (CDR encapsulations, CORBA 2.3 chapter 15): the host of its
     * IIOP profile and whether a profile has an SSL or TLS component.
     */
    private static final class IorReader {

	String host;
	boolean secureTransport;

	IorReader(String ior) {
	    // Expects exactly the four characters "IOR:" in front of the hex text; the case is not
	    // checked.
	    ByteBuffer in = encapsulation(HexFormat.of().parseHex(ior.substring("IOR:".length())));
	    octets(in); // type id
	    // Each profile is a tag followed by an octet sequence holding its own encapsulation.
	    for (int profiles = ulong(in); profiles > 0; profiles--) {
		int tag = ulong(in);
		ByteBuffer profile = encapsulation(octets(in));
		// With several IIOP profiles, the host of the last one is kept.
		if (tag == TAG_INTERNET_IOP) {
		    // IIOP profile body: byte 0 is the byte-order flag, bytes 1 and 2 the major and minor
		    // version; the host follows from byte 3, aligned by ulong.
		    byte minor = profile.get(2);
		    profile.position(3);
		    byte[] hostBytes = octets(profile);
		    // CDR strings count their terminating NUL, which is dropped here; a length of 0 throws
		    // IndexOutOfBoundsException.
		    host = new String(hostBytes, 0, hostBytes.length - 1, StandardCharsets.ISO_8859_1);
		    // The port is aligned to 2 within the profile, e.g. position 13 becomes 14.
		    profile.position((profile.position() + 1) & ~1);
		    profile.getShort(); // port
		    octets(profile); // object key
		    // IIOP 1.0 profiles carry no tagged components.
		    if (minor >= 1) {
			readComponents(profile);
		    }
		} else if (tag == TAG_MULTIPLE_COMPONENTS) {
		    readComponents(profile);
		}
	    }
	}

	private void readComponents(ByteBuffer in) {
	    for (int components = ulong(in); components > 0; components--) {
		int tag = ulong(in);
		// ORed over all profiles and components: one SSL or TLS component anywhere makes the IOR
		// count as secure.
		secureTransport |= tag == TAG_SSL_SEC_TRANS || tag == TAG_TLS_SEC_TRANS;
		octets(in);
	    }
	}

	private static ByteBuffer encapsulation(byte[] data) {
	    ByteBuffer in = ByteBuffer.wrap(data);
	    // Byte 0 of every encapsulation is its byte-order flag: 0 means big-endian, anything else
	    // little-endian.
	    in.order(data[0] == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
	    in.position(1);
	    return in;
	}

	private static int ulong(ByteBuffer in) {
	    // Alignment counts from the start of the encapsulation, as CDR requires, e.g. position 1
	    // becomes 4 and 9 becomes 12.
	    in.position((in.position() + 3) & ~3);
	    return in.getInt();
	}

	private static byte[] octets(ByteBuffer in) {
	    // A length past the remaining bytes throws BufferUnderflowException; one of 2^31 or more
	    // reads as negative and throws NegativeArraySizeException.
	    byte[] data = new byte[ulong(in)];
	    in.get(data);
	    return data;
	}
    }
}
