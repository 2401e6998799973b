package se.elnolia.cello.neal.cm;

import se.elnolia.cello.neal.internal.OamService;

/**
 * The node's CM service.
 */
public class CmService extends OamService {
}
