/*
 * Ownership states of one board cell: unclaimed, or held by one of two players.
 */
package ch.cern.quantumconnect.core;

public enum SpaceOwnership {
    EMPTY,
    FIRST_PLAYER,
    SECOND_PLAYER
}
