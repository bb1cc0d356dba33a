package ch.cern.quantumconnect.core;

/**
 * Constants used throughout the game implementation.
 */
public final class GameConstants {
	/**
	 * Maximum number of iterations per game to prevent infinite games.
	 */
	public static final int MAX_ITERATIONS = 1000;

	/**
	 * Timeout in milliseconds for each player's turn.
	 */
	public static final int TIMEOUT_MS = 100;

	/**
	 * MAX_ITERATIONS counts the turns of both players together, so 1000 allows at most 500 each.
	 */
	private GameConstants() {
		// Prevent instantiation
	}
}
