package se.elnolia.cello.neal;

/**
 * Reads the security state of a node.
 */
public interface NodeSecurityReader {
}
