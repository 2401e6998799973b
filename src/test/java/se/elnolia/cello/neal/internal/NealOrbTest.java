package se.elnolia.cello.neal.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class NealOrbTest {

    @Test
    void readsTheHostAndAnSslComponentFromAnIor() {
	// IIOP 1.2 profile: host, port 2809, a one-byte object key and one TAG_SSL_SEC_TRANS (20) component
	ByteBuffer profile = ByteBuffer.allocate(40).put(new byte[] { 0, 1, 2, 0 }).putInt(10)
	    .put("127.0.0.1\0".getBytes(StandardCharsets.ISO_8859_1)).putShort((short) 2809)
	    .putInt(1).put((byte) 'k').position(28).putInt(1).putInt(20).putInt(0);
	// big endian, empty type id, one profile with tag TAG_INTERNET_IOP (0)
	ByteBuffer ior = ByteBuffer.allocate(64).putInt(0).putInt(1).putInt(0).putInt(1).putInt(0).putInt(40)
	    .put(profile.array());
	// The 64-byte IOR is 24 header bytes plus the 40-byte profile. In the profile, position(28)
	// pads after the key byte at 24 so the component count starts on a four-byte boundary, as CDR
	// aligns ulongs.
	String iorString = "IOR:" + HexFormat.of().formatHex(ior.array());
	NealOrb orb = NealOrb.createDefaultNealOrb();
	assertEquals("127.0.0.1", orb.getHostname(iorString));
	assertTrue(orb.hasSecureTransport(orb.string_to_object(iorString)));
    }
}
