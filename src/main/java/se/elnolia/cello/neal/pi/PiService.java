package se.elnolia.cello.neal.pi;

import se.elnolia.cello.neal.internal.OamService;

/**
 * The node's PI service.
 */
public class PiService extends OamService {
}
