/*
 * Returns columns in round-robin order after sleeping for one second, skipping any that are full.
 */
package ch.cern.quantumconnect.bots;

import ch.cern.quantumconnect.core.Algorithm;
import ch.cern.quantumconnect.core.QuantumField;

public class CheatingBot implements Algorithm {

	private int column = 0;

	@Override
	public int accelerateQuark(QuantumField game) {

		// in case of thread timeout, exception will occur, just skip it
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		// Skips full columns, wrapping from the last column back to 0; if every column were full,
		// this loop would never end.
		while (game.isColumnFull(column)) {
			column = (column + 1) % game.getNumberOfColumns();
		}

		int origColum = column;
		column = (column + 1) % game.getNumberOfColumns();
		return origColum;

	}

}
