package se.elnolia.cello.neal.fm;

import se.elnolia.cello.neal.internal.OamService;

/**
 * The node's FM service.
 */
public class FmService extends OamService {
}
