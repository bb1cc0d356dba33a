package ch.cern.quantumconnect.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * This class controls the simulation of the experiment. It is responsible for
 * starting the simulation, making experiment collapse, and restarting the
 * simulation if needed.
 */
@Slf4j
public final class Experiment {

	/**
	 * The counter is reset to 0 and then incremented in the same turn. So after a special move it
	 * reads 1, and nine more moves reach 10.
	 */
	public static final int MOVES_BETWEEN_SPECIAL_MOVES = 10; // Number of regular moves between special moves

	private final Algorithm firstPlayer;
	private final Algorithm secondPlayer;
	private final boolean printMessagesToConsole;
	private QuantumField quantumField;
	private final QuantumFieldPainter quantumFieldPainter;

	private final boolean paintQuantumField; // GUI
	/**
	 * An 8 by 12 field with a six-in-a-row rule: a vertical line must fill at least six of the
	 * eight rows.
	 */
	private final int rows = 8;
	private final int columns = 12;
	private final AtomicInteger iterations = new AtomicInteger(0);
	
	// Special move tracking
	private int movesSinceLastSpecialFirstPlayer = 0;
	private int movesSinceLastSpecialSecondPlayer = 0;

	private volatile boolean isRunning = false; // Flag to track if experiment thread is running
	private Thread experimentThread;

	public Experiment(Algorithm firstPlayer, Algorithm secondPlayer) {
		// Defaults to painting the field and printing to the console.
		this(firstPlayer, secondPlayer, true, true); // Default to painting and printing
	}

	public Experiment(Algorithm firstPlayer, Algorithm secondPlayer, boolean paintQuantumField,
			boolean printMessagesToConsole) {
		this.firstPlayer = firstPlayer;
		this.secondPlayer = secondPlayer;
		this.quantumField = new QuantumField(rows, columns, firstPlayer, secondPlayer); // Initialize with firstPlayer
		this.quantumFieldPainter = new QuantumFieldPainter(quantumField, paintQuantumField);
		this.paintQuantumField = paintQuantumField;
		this.printMessagesToConsole = printMessagesToConsole;
		// The restart hook is only wired when a painter is actually shown.
		if (paintQuantumField)
			quantumFieldPainter.setFireRestartEvent(this::restart);
	}

	/**
	 * Restarts the experiment by resetting the field and starting a new experiment
	 * thread
	 */
	public void restart() {
		// Stops the previous game thread, waking it from its sleeps, and waits for it to end
		// before the field is replaced.
		if (isRunning && experimentThread != null) {
			isRunning = false;
			experimentThread.interrupt();
			try {
				experimentThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		// Reset special move tracking
		movesSinceLastSpecialFirstPlayer = 0;
		movesSinceLastSpecialSecondPlayer = 0;
		
		// Reset counters and field
		iterations.set(0);
		// A fresh field also discards the old move history and current player, so the first player
		// starts again.
		quantumField = new QuantumField(rows, columns, firstPlayer, secondPlayer);
		quantumFieldPainter.resetBoard(quantumField, paintQuantumField);

		// Start a new thread
		quantumFieldPainter.setFireRestartEvent(this::restart);
		try {
			runExperiment();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * This function orchestrates the synchronous experiment, drawing the GUI if
	 * enabled Must call restart in case of resetting the game
	 * 
	 * @throws InterruptedException
	 */
	public void runExperiment() throws InterruptedException {
		if (paintQuantumField) {
			// With the GUI, the game loop runs off the calling thread and this method returns at
			// once. Without it, the caller blocks until the game ends.
			isRunning = true;
			experimentThread = new Thread(() -> { // Method runs in a background thread to support GUI repaint events
				try {
					startExperiment();
					// A game stopped by restart ends without a result.
					if (isRunning)
						endExperiment();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} finally {
					isRunning = false;
				}
			});
			experimentThread.start();
		} else {
			startExperiment();
			endExperiment();
		}
	}

	private void printMessageIfNeeded(String message) {
		if (printMessagesToConsole)
			System.out.println(message);
	}

	/**
	 * Executes a supplier with a timeout and returns its result.
	 * 
	 * @param <T>       The type of the result
	 * @param task      The supplier to execute
	 * @param timeoutMs The timeout in milliseconds
	 * @return The result of the supplier
	 * @throws SecurityException if the operation times out or an exception occurs
	 */
	private static <T> T executeWithTimeout(Supplier<T> task, long timeoutMs) {
		// Each call gets its own executor. shutdownNow interrupts a task still running after the
		// timeout. Any failure, whether a timeout, an exception from the algorithm or an
		// interruption, surfaces as SecurityException.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<T> future = executor.submit(task::get);
			return future.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new SecurityException("Operation timed out: exceeded " + timeoutMs + "ms limit");
		} finally {
			executor.shutdownNow();
		}
	}

	private void startExperiment() throws InterruptedException {
		while (ExperimentStatus.INCOMPLETE.equals(quantumField.getExperimentStatus())
				&& iterations.get() < GameConstants.MAX_ITERATIONS && (isRunning || !paintQuantumField)) {

			if (paintQuantumField && quantumFieldPainter.isPaused()) {
				quantumFieldPainter.paintBoard(); // Keep painting the UI even when paused
				Thread.sleep(100); // Check pause state every 100ms
				continue;
			}
			
			Algorithm currentPlayer = quantumField.getCurrentPlayer();
			printMessageIfNeeded("Turn of " + currentPlayer.getClass().getName());
			
			// First, determine which column to use
			int column = -1;
			try {
				// On timeout or exception the column stays -1. produceCollision logs it and places
				// nothing, yet the turn still counts and the player still changes.
				column = executeWithTimeout(() -> currentPlayer.accelerateQuark(quantumField), GameConstants.TIMEOUT_MS);
			} catch (SecurityException e) {
				log.error("Operation timed out: exceeded 100ms limit");
			}
			
			// Check if we can use a special move based on moves since last special for the current player
			int movesSinceLastSpecial = currentPlayer == firstPlayer ? 
				movesSinceLastSpecialFirstPlayer : movesSinceLastSpecialSecondPlayer;
				
			// Check if the algorithm wants to use a special move
			boolean useSpecialMove = false;
			try {
				// The algorithm is asked every turn, even when not yet eligible. A timeout here
				// means no special move.
				useSpecialMove = executeWithTimeout(() -> currentPlayer.useSpecialMove(quantumField), GameConstants.TIMEOUT_MS);
			} catch (SecurityException e) {
				log.error("Operation timed out: exceeded 100ms limit");
			}
			
			// Only allow special moves if enough regular moves have been made by this player
			useSpecialMove = useSpecialMove && movesSinceLastSpecial >= MOVES_BETWEEN_SPECIAL_MOVES;
			
			if (useSpecialMove) {
				printMessageIfNeeded("Using special move that destroys surrounding discs!");
				// Find the row where the disc will land (only for a valid column)
				int specialMoveRow = -1;
				// specialMoveRow stays -1 for an invalid or full column. Then no effect is shown,
				// produceSpecialCollision only logs, and the counter is still reset.
				if (column >= 0 && column < quantumField.getNumberOfColumns()) {
					for (int row = quantumField.getNumberOfRows() - 1; row >= 0; row--) {
						if (quantumField.isSpaceEmpty(row, column)) {
							specialMoveRow = row;
							break;
						}
					}
				}
				
				// Show explosion effect before the move
				if (paintQuantumField && specialMoveRow != -1) {
					quantumFieldPainter.showElectricalEffect(specialMoveRow, column);
					// Wait for effect to be visible
					Thread.sleep(quantumFieldPainter.getGameSpeed() + 300);
				}
				
				quantumField.produceSpecialCollision(column);
				// Reset the special move counter for the current player
				if (currentPlayer == firstPlayer) {
					// Reset before the shared increment below.
					movesSinceLastSpecialFirstPlayer = 0;
				} else {
					movesSinceLastSpecialSecondPlayer = 0;
				}
			} else {
				// Regular move - either algorithm didn't want to use a special move or not enough regular moves have been made
				quantumField.produceCollision(column);
			}
			
			// Increment the counter for the current player
			if (currentPlayer == firstPlayer) {
				// Incremented after every turn, including special moves and turns where nothing
				// was placed.
				movesSinceLastSpecialFirstPlayer++; // Increase by 1
			} else {
				movesSinceLastSpecialSecondPlayer++; // Increase by 1
			}
			
			// Print the field in the current turn if needed only in console mode (GUI will have its own view)
			if (printMessagesToConsole)
				quantumField.observeQuantumField();
			
			// Paint The field in case GUI turned on
			if (paintQuantumField) {
				quantumFieldPainter.paintBoard();
				Thread.sleep(quantumFieldPainter.getGameSpeed());
			}
			
			// Always swaps after a turn, so when the loop exits the current player is the one who
			// did not make the last move.
			quantumField.changeCurrentPlayer();

			iterations.incrementAndGet();
		}

	}

	private void endExperiment() {
		// Everything except COLLAPSED is reported as uncertain, including a game stopped at
		// MAX_ITERATIONS.
		if (ExperimentStatus.COLLAPSED.equals(quantumField.getExperimentStatus()))
			experimentCollapsed();
		else
			experimentUncertain();
	}

	private void experimentCollapsed() {
		// Swaps back to the player who made the last move, because the loop switched after that
		// move. The line's owner wins, and after a special move's gravity that can be the other player.
		quantumField.changeCurrentPlayer();
		WinningPosition lineStart = quantumField.getWinningPositions().get(0);
		if (!quantumField.belongsToMe(lineStart.row(), lineStart.column()))
			quantumField.changeCurrentPlayer();
		SpaceOwnership winner = getCurrentPlayer();

		printMessageIfNeeded("Experiment over! " + winner.name() + " wins!");
		if (printMessagesToConsole)
			quantumField.observeQuantumField();

		if (paintQuantumField) {
			// Get the winning positions and pass them to the painter
			List<WinningPosition> winningPositions = quantumField.getWinningPositions();
			quantumFieldPainter.showWinner(winner, winningPositions);
		}
	}

	public SpaceOwnership getCurrentPlayer() {
		// Compares by identity. If one instance plays both sides, this always reports
		// FIRST_PLAYER.
		return quantumField.getCurrentPlayer() == firstPlayer
				? SpaceOwnership.FIRST_PLAYER
				: SpaceOwnership.SECOND_PLAYER;
	}

	public List<Move> getHistory() {
		return quantumField.getMoveHistory();
	}

	public ExperimentStatus getExperimentStatus() {
		return quantumField.getExperimentStatus();
	}

	private void experimentUncertain() {
		printMessageIfNeeded("Experiment over! The result is uncertain.");
		if (printMessagesToConsole)
			quantumField.observeQuantumField();
		if (paintQuantumField) {
			// Pass null as winner and an empty list of winning positions when no winner
			quantumFieldPainter.showWinner(null, new ArrayList<>());
		}
	}

}
