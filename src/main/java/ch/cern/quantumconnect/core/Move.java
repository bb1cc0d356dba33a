package ch.cern.quantumconnect.core;

/**
 * Represents a move in the game.
 * @param isSpecialMove true if the move is a special move, false if it is a regular move
 * @param column The column to which the quark was added
 * @param player The player who made the move
 */
public record Move(boolean isSpecialMove, int column, SpaceOwnership player) {
	
}
