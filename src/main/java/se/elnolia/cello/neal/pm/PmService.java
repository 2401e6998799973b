package se.elnolia.cello.neal.pm;

import se.elnolia.cello.neal.internal.OamService;

/**
 * The node's PM service.
 */
public class PmService extends OamService {
}
