/*
 * Plays whole games through Experiment on the calling thread and checks the finish state, the move
 * history and what reached the console. Each test swaps System.out and System.err for byte buffers
 * before it runs and puts the real streams back afterwards, so assertions can search the printed
 * text. Scripted bots are written as lambdas or anonymous Algorithms that return fixed columns.
 * Out-of-range columns make a player pass a turn without placing anything.
 */
package ch.cern.quantumconnect.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ch.cern.quantumconnect.bots.CheatingBot;
import ch.cern.quantumconnect.bots.LinearBot;

/**
 * Games with painting off, run on the calling thread.
 */
class ExperimentTest {

	/**
	 * The real streams are kept so restore can put them back after every test, even one that
	 * failed.
	 */
	private final PrintStream console = System.out;
	private final PrintStream errors = System.err;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	@BeforeEach
	void capture() {
		// Autoflush makes each println reach the buffer at once, so the text is complete when the
		// assertions read it.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@AfterEach
	void restore() {
		System.setOut(console);
		System.setErr(errors);
	}

	@Test
	void linearBotsPlayAWholeGameAndPrintOnlyWhenAsked() throws InterruptedException {
		// The fourth argument turns console output on; the second game below has it off and must
		// print nothing.
		Experiment experiment = new Experiment(new LinearBot(), new LinearBot(), false, true);
		experiment.runExperiment();

		// Both fill the columns left to right, so the first player's bottom row wins.
		assertEquals(ExperimentStatus.COLLAPSED, experiment.getExperimentStatus());
		// After a win, getCurrentPlayer still names the winner.
		assertEquals(SpaceOwnership.FIRST_PLAYER, experiment.getCurrentPlayer());
		List<Move> history = experiment.getHistory();
		// Moves alternate between the players and each one lands in column i / 2, so the first
		// player's sixth quark, in column 5, is move index 10 and ends the game after 11 moves.
		assertEquals(11, history.size());
		for (int i = 0; i < history.size(); i++)
			assertEquals(new Move(false, i / 2, i % 2 == 0 ? SpaceOwnership.FIRST_PLAYER : SpaceOwnership.SECOND_PLAYER),
					history.get(i));
		assertTrue(out.toString().contains("Turn of ch.cern.quantumconnect.bots.LinearBot"));
		assertTrue(out.toString().contains("Experiment over! FIRST_PLAYER wins!"));

		out.reset();
		new Experiment(new LinearBot(), new LinearBot(), false, false).runExperiment();
		assertEquals("", out.toString());
	}

	@Test
	void gameWithoutALineEndsUncertainAfterMaxIterations() throws InterruptedException {
		// Columns -1 and 12 lie outside 0 to 11, so neither player ever places a quark and only
		// the iteration cap ends the game.
		Experiment experiment = new Experiment(field -> -1, field -> 12, false, true);
		experiment.runExperiment();

		assertTrue(experiment.getHistory().isEmpty());
		// A limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
		// number of "Turn of " lines: one per iteration, even when nothing is placed.
		assertEquals(GameConstants.MAX_ITERATIONS, out.toString().split("Turn of ", -1).length - 1);
		assertTrue(out.toString().contains("Experiment over! The result is uncertain."));
		assertTrue(err.toString().contains("Invalid column selected: -1"));
		assertTrue(err.toString().contains("Invalid column selected: 12"));
	}

	@Test
	void cheatingBotLosesEveryTurnToTheTimeLimit() throws InterruptedException {
		// Each CheatingBot turn runs past the time limit and places nothing, so the first player
		// fills six bottom cells in six moves.
		Experiment experiment = new Experiment(new LinearBot(), new CheatingBot(), false, false);
		experiment.runExperiment();

		assertEquals(SpaceOwnership.FIRST_PLAYER, experiment.getCurrentPlayer());
		assertEquals(6, experiment.getHistory().size());
		assertTrue(experiment.getHistory().stream().allMatch(move -> move.player() == SpaceOwnership.FIRST_PLAYER));
		assertTrue(err.toString().contains("Operation timed out: exceeded 100ms limit"));
	}

	@Test
	void specialMoveIsGrantedAfterTenTurnsOfThePlayer() throws InterruptedException {
		// Alternates between columns 0 and 2 and asks for a special move every time, while the
		// second player always passes.
		Algorithm asksEveryTurn = new Algorithm() {
			private int turn = 0;

			@Override
			public int accelerateQuark(QuantumField quantumField) {
				return turn++ % 2 == 0 ? 0 : 2;
			}

			@Override
			public boolean useSpecialMove(QuantumField quantumField) {
				return true;
			}
		};
		Experiment experiment = new Experiment(asksEveryTurn, field -> -1, false, false);
		experiment.runExperiment();

		// Five quarks stand in each column when the eleventh turn's special move lands in column 0.
		// The twelfth makes six in column 2.
		List<Move> history = experiment.getHistory();
		assertEquals(12, history.size());
		assertEquals(new Move(true, 0, SpaceOwnership.FIRST_PLAYER), history.get(10));
		// Only one of the twelve requests is granted.
		assertEquals(1, history.stream().filter(Move::isSpecialMove).count());
		assertEquals(ExperimentStatus.COLLAPSED, experiment.getExperimentStatus());
	}

	@Test
	void specialMoveThatCompletesTheOtherPlayersLineMakesThatPlayerWin() throws InterruptedException {
		// Entry k is the column for that player's k-th turn; the -1 entries pass turns so that the
		// first player reaches its eleventh turn, when the special move is granted.
		int[] firstColumns = { 5, 5, 5, 4, -1, -1, -1, -1, -1, -1, 4 };
		int[] secondColumns = { 6, 7, 8, 9, 10, 5, -1, -1, -1, -1 };
		// One array holds both turn counters because the lambdas may only capture effectively
		// final variables.
		int[] turns = new int[2];
		Algorithm first = new Algorithm() {
			@Override
			public int accelerateQuark(QuantumField quantumField) {
				return firstColumns[turns[0]++];
			}

			@Override
			public boolean useSpecialMove(QuantumField quantumField) {
				return true;
			}
		};
		Experiment experiment = new Experiment(first, field -> secondColumns[turns[1]++], false, true);
		experiment.runExperiment();

		// The special move in column 4 clears the first player's quarks under the second player's one
		// in column 5, which falls beside the second player's five in the bottom row.
		assertEquals(ExperimentStatus.COLLAPSED, experiment.getExperimentStatus());
		// getCurrentPlayer names the winner even though the first player made the deciding move.
		assertEquals(SpaceOwnership.SECOND_PLAYER, experiment.getCurrentPlayer());
		assertTrue(out.toString().contains("Experiment over! SECOND_PLAYER wins!"));
	}
}
