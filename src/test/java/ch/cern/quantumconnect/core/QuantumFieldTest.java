/*
 * Checks QuantumField's rules directly on an 8 × 12 board: where quarks land, which columns are
 * refused, six-in-a-row detection in each direction, the full-board result and the special
 * collision. It also checks that the two bots pick only columns that are not full. Quarks are
 * dropped without an Experiment; dropAs switches the current player only when needed, so one
 * player can drop several times in a row.
 */
package ch.cern.quantumconnect.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ch.cern.quantumconnect.bots.LinearBot;
import ch.cern.quantumconnect.bots.RandomBot;

class QuantumFieldTest {

	/**
	 * Two separate lambda objects, so the two players can be told apart by identity even though
	 * both return column 0.
	 */
	private final Algorithm first = field -> 0;
	private final Algorithm second = field -> 0;
	private final QuantumField field = new QuantumField(8, 12, first, second);

	private void dropAs(SpaceOwnership player, int column) {
		// getCurrentPlayer returns the Algorithm object, and this compares it by reference to pick
		// the side.
		if (field.getCurrentPlayer() != (player == SpaceOwnership.FIRST_PLAYER ? first : second))
			field.changeCurrentPlayer();
		field.produceCollision(column);
	}

	@Test
	void quarkDropsToLowestEmptyRowForThePlayerInTurn() {
		dropAs(SpaceOwnership.FIRST_PLAYER, 3);
		dropAs(SpaceOwnership.SECOND_PLAYER, 3);

		assertEquals(SpaceOwnership.FIRST_PLAYER, field.getField()[7][3]);
		assertEquals(SpaceOwnership.SECOND_PLAYER, field.getField()[6][3]);
		// belongsToMe is judged against the current player, which is the second player after the
		// last drop.
		assertTrue(field.belongsToMe(6, 3));
		assertFalse(field.belongsToMe(7, 3));
		assertTrue(field.isSpaceEmpty(5, 3));
		assertEquals(List.of(new Move(false, 3, SpaceOwnership.FIRST_PLAYER), new Move(false, 3, SpaceOwnership.SECOND_PLAYER)),
				field.getMoveHistory());
	}

	@Test
	void invalidAndFullColumnsPlaceNothing() {
		// produceCollision does not switch players, so these eight drops fill all eight rows of
		// column 0 for one player.
		for (int i = 0; i < 8; i++)
			field.produceCollision(0);
		assertTrue(field.isColumnFull(0));
		// Clearing the history means that only the refused moves below could add entries.
		field.clearMoveHistory();

		field.produceCollision(-1);
		field.produceCollision(12);
		field.produceCollision(0);
		field.produceSpecialCollision(-1);
		field.produceSpecialCollision(0);

		assertTrue(field.getMoveHistory().isEmpty());
	}

	/**
	 * Each column gets its number of second-player fillers, then one first-player quark.
	 */
	@ParameterizedTest
	@CsvSource({
			"'0,0,0,0,0,0', '0,0,0,0,0,0', 2, 0", // down
			"'0,1,2,3,4,5', '0,0,0,0,0,0', 7, 0", // right
			"'0,1,2,3,4,5', '5,4,3,2,1,0', 2, 0", // down-right
			"'0,1,2,3,4,5', '0,1,2,3,4,5', 2, 5" }) // down-left
	void sixInARowWinsInEveryDirection(String columns, String fillers, int startRow, int startColumn) {
		// Down-right example: column 0 gets five fillers, so the first player's quark lands in row
		// 2; column 5 gets none, so it lands in row 7. The line is reported from (2, 0).
		int[] column = Arrays.stream(columns.split(",")).mapToInt(Integer::parseInt).toArray();
		int[] filler = Arrays.stream(fillers.split(",")).mapToInt(Integer::parseInt).toArray();
		for (int i = 0; i < column.length; i++) {
			// The game must still be open before each column, so only the sixth first-player quark
			// completes the line.
			assertEquals(ExperimentStatus.INCOMPLETE, field.getExperimentStatus());
			for (int f = 0; f < filler[i]; f++)
				dropAs(SpaceOwnership.SECOND_PLAYER, column[i]);
			dropAs(SpaceOwnership.FIRST_PLAYER, column[i]);
		}

		assertEquals(ExperimentStatus.COLLAPSED, field.getExperimentStatus());
		List<WinningPosition> line = field.getWinningPositions();
		assertEquals(6, line.size());
		assertEquals(new WinningPosition(startRow, startColumn), line.get(0));
	}

	@Test
	void fullFieldWithoutSixInARowIsUncertain() {
		// Runs of two in every direction.
		for (int column = 0; column < 12; column++)
			for (int row = 7; row >= 0; row--)
				dropAs((column / 2 + row) % 2 == 0 ? SpaceOwnership.FIRST_PLAYER : SpaceOwnership.SECOND_PLAYER, column);

		assertEquals(ExperimentStatus.UNCERTAIN, field.getExperimentStatus());
	}

	@Test
	void specialCollisionClearsTheAreaAroundTheLandingCellAndDiscsFall() {
		// Column 0 gets five first-player quarks in rows 7 to 3 and second-player quarks in rows 2
		// and 1. Column 1 gets three second-player quarks, and column 2 gets two.
		for (int i = 0; i < 7; i++)
			dropAs(i < 5 ? SpaceOwnership.FIRST_PLAYER : SpaceOwnership.SECOND_PLAYER, 0);
		for (int i = 0; i < 3; i++)
			dropAs(SpaceOwnership.SECOND_PLAYER, 1);
		dropAs(SpaceOwnership.SECOND_PLAYER, 2);
		dropAs(SpaceOwnership.SECOND_PLAYER, 2);

		// Lands at (4, 1) and clears rows 3 to 5 of columns 0 to 2.
		field.changeCurrentPlayer();
		// The first player's quarks in rows 3 to 5 of column 0 are cleared, and the two
		// second-player quarks above them fall to rows 5 and 4.
		field.produceSpecialCollision(1);

		SpaceOwnership[][] after = field.getField();
		SpaceOwnership[] column0 = { after[4][0], after[5][0], after[6][0], after[7][0] };
		assertTrue(field.isSpaceEmpty(3, 0));
		assertEquals(List.of(SpaceOwnership.SECOND_PLAYER, SpaceOwnership.SECOND_PLAYER, SpaceOwnership.FIRST_PLAYER,
				SpaceOwnership.FIRST_PLAYER), List.of(column0));
		assertTrue(field.isSpaceEmpty(5, 1));
		assertEquals(SpaceOwnership.SECOND_PLAYER, after[6][1]);
		assertEquals(SpaceOwnership.SECOND_PLAYER, after[6][2]);
		List<Move> history = field.getMoveHistory();
		assertEquals(new Move(true, 1, SpaceOwnership.FIRST_PLAYER), history.get(history.size() - 1));
	}

	@Test
	void botsPickOnlyColumnsThatAreNotFull() {
		// Filling columns 0 to 10 leaves column 11 as the only one that is not full.
		for (int column = 0; column < 11; column++)
			for (int row = 0; row < 8; row++)
				field.produceCollision(column);

		assertEquals(11, new RandomBot().accelerateQuark(field));
		assertEquals(11, new LinearBot().accelerateQuark(field));

		RandomBot randomBot = new RandomBot();
		// At probability 0.3, 10000 draws average 3000 with a standard deviation of about 46, so
		// ±300 is about 6.5 standard deviations.
		long asked = IntStream.range(0, 10000).filter(i -> randomBot.useSpecialMove(field)).count();
		assertTrue(asked > 2700 && asked < 3300, "asked " + asked + " of 10000 times");
	}
}
