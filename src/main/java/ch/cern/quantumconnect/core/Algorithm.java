package ch.cern.quantumconnect.core;

/**
 * This interface must be implemented by all algorithms to describe the game
 * strategy of how to accelerate quarks.
 * 
 */
public interface Algorithm {

	/**
	 * This method is called when the algorithm is asked to accelerate a quark.
	 * 
	 * @param quantumField The current state of the quantum field
	 * @return The column index where the quark should be accelerated
	 */
	public int accelerateQuark(QuantumField quantumField);
	
	/**
	 * This method is called to determine if the algorithm wants to use the special move.
	 * The special move destroys a 3x3 area of discs centered at the landing position in the selected column.
	 * Only available every 10 regular moves.
	 * 
	 * @param quantumField The current state of the quantum field
	 * @return True if the algorithm wants to use the special move, false otherwise
	 */
	public default boolean useSpecialMove(QuantumField quantumField) {
		// Experiment grants the request only after this player has made
		// MOVES_BETWEEN_SPECIAL_MOVES moves since its last special move. Otherwise a regular move
		// goes to the returned column.
		return false; // By default, don't use special moves
	}

}
