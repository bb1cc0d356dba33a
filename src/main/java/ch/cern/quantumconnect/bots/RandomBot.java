package ch.cern.quantumconnect.bots;

import java.util.Random;

import ch.cern.quantumconnect.core.Algorithm;
import ch.cern.quantumconnect.core.QuantumField;

public class RandomBot implements Algorithm {

	private final Random random = new Random();

	@Override
	public int accelerateQuark(QuantumField game) {

		// Draws again until a column that is not full comes up. It never ends if every column is
		// full.
		int column;
		do {
			column = random.nextInt(game.getNumberOfColumns());
		} while (game.isColumnFull(column));
		return column;

	}

	@Override
	public boolean useSpecialMove(QuantumField game) {
		return random.nextDouble() < 0.3;
	}

}
