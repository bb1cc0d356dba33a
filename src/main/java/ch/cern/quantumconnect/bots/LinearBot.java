/*
 * Plays columns in a repeating left-to-right cycle, skipping full ones.
 */
package ch.cern.quantumconnect.bots;

import ch.cern.quantumconnect.core.Algorithm;
import ch.cern.quantumconnect.core.QuantumField;

public class LinearBot implements Algorithm {

	private int column = 0;

	@Override
	public int accelerateQuark(QuantumField game) {

		while (game.isColumnFull(column)) {
			column = (column + 1) % game.getNumberOfColumns();
		}
		
		int origColum = column;
		// Advances the cursor for the next turn; with 12 columns, returning 11 wraps it back to 0.
		column = (column + 1) % game.getNumberOfColumns();
		return origColum;

	}

}
