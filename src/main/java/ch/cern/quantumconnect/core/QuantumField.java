package ch.cern.quantumconnect.core;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * QuantumField holds the quarks of both players and implements the different
 * actions on its field, such as collisions and the detection of a winner.
 */
@Slf4j
public final class QuantumField {
	/**
	 * Used as both the run length checked and the number of positions returned for a win.
	 */
	static final int CONNECTED_QUARKS_REQUIRED_TO_WIN = 6;

	private final int rows;
	private final int columns;
	private final Algorithm firstPlayer;
	private final Algorithm secondPlayer;
	private Algorithm currentPlayer;
	/**
	 * Indexed as field[row][column] with row 0 at the top. Discs land at the largest empty row
	 * index, and a column is full once row 0 is occupied.
	 */
	private final SpaceOwnership[][] field;
	private final List<Move> moveHistory;

	QuantumField(int rows, int columns, Algorithm firstPlayer, Algorithm secondPlayer) {
		this.rows = rows;
		this.columns = columns;
		this.firstPlayer = firstPlayer;
		this.secondPlayer = secondPlayer;
		this.currentPlayer = firstPlayer;
		this.field = new SpaceOwnership[rows][columns];
		this.moveHistory = new ArrayList<>();
		initializeField();
	}

	private void initializeField() {
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				field[row][column] = SpaceOwnership.EMPTY;
			}
		}
	}

	/**
	 * The winner is checked first, so a full field that contains a line is COLLAPSED. Each call
	 * rescans the whole field and refreshes winningPositions.
	 */
	protected ExperimentStatus getExperimentStatus() {
		if (hasWinner())
			return ExperimentStatus.COLLAPSED;
		else if (isFieldFull())
			return ExperimentStatus.UNCERTAIN;
		else
			return ExperimentStatus.INCOMPLETE;
	}

	protected Algorithm getCurrentPlayer() {
		return currentPlayer;
	}

	protected void changeCurrentPlayer() {
		currentPlayer = currentPlayer == firstPlayer ? secondPlayer : firstPlayer;
	}

	/**
	 * An invalid or full column is only logged. No disc is placed and no move is recorded, but the
	 * caller still ends the turn.
	 */
	protected void produceCollision(int column) {
		if (column < 0 || column >= this.columns) {
			log.error("Invalid column selected: {}", column);
			return;
		}

		// Find the lowest empty position in the column
		for (int row = this.rows - 1; row >= 0; row--) {
			if (field[row][column] == SpaceOwnership.EMPTY) {
				field[row][column] = currentPlayer == firstPlayer ? SpaceOwnership.FIRST_PLAYER : SpaceOwnership.SECOND_PLAYER;
				moveHistory.add(new Move(false, column, getOwnershipOfCurrentPlayer())); // Record the move
				return;
			}
		}

		log.error("Column is full");
	}
	
	/**
	 * Produces a special collision that destroys a 3x3 area around the landing position in the selected column.
	 * @param column The column where the quark should be added
	 */
	protected void produceSpecialCollision(int column) {
		if (column < 0 || column >= this.columns) {
			// Error case: invalid column
			log.error("Invalid column selected for special collision: {} (must be in range 0-{})!", column, this.columns - 1);
			return;
		}
		
		// Find the row where the disc will land
		int row = this.rows - 1;
		for (int r = this.rows - 1; r >= 0; r--) {
			if (field[r][column] == SpaceOwnership.EMPTY) {
				row = r;
				break;
			}
		}
		
		if (field[row][column] != SpaceOwnership.EMPTY) {
			// Error case: column is full
			log.error("Column is full");
			return;
		}
		
		// Place the quark
		field[row][column] = currentPlayer == firstPlayer ? SpaceOwnership.FIRST_PLAYER : SpaceOwnership.SECOND_PLAYER;
		
		// Destroy all discs in a 3x3 area around the disc
		destroySurroundingDiscs(row, column);
		
		// Apply gravity to make discs fall down
		applyGravity();
		
		// The placed quark lies inside the destroyed 3x3 area, so a special move leaves no quark
		// of its own. The history still records the column.
		moveHistory.add(new Move(true, column, getOwnershipOfCurrentPlayer())); // Record the special move
	}
	
	/**
	 * Destroys all discs in a 3x3 area centered at the specified position.
	 * @param centerRow The row of the center position
	 * @param centerCol The column of the center position
	 */
	private void destroySurroundingDiscs(int centerRow, int centerCol) {
		// The area is clipped at the edges. For example, a landing at the bottom-left corner (7,
		// 0) clears only four cells.
		for (int r = -1; r <= 1; r++) {
			for (int c = -1; c <= 1; c++) {
				int targetRow = centerRow + r;
				int targetCol = centerCol + c;
				
				// Check if the position is within the field
				if (targetRow < 0 || targetRow >= rows || targetCol < 0 || targetCol >= columns) {
					continue; // Position is outside the field, skip it
				}
				
				// Destroy the disc
				field[targetRow][targetCol] = SpaceOwnership.EMPTY;
			}
		}
	}
	
	/**
	 * Applies gravity to make discs fall down to the bottom of their columns.
	 */
	private void applyGravity() {
		// Compacts every column, not only the hit ones, bottom-up. Each empty cell pulls down the
		// nearest disc above it, so the stacking order is kept. For example, a column reading 1,
		// empty, 2 from top to bottom becomes empty, 1, 2.
		for (int col = 0; col < columns; col++) {
			// Start from the bottom and move up
			for (int row = rows - 1; row >= 0; row--) {
				if (field[row][col] == SpaceOwnership.EMPTY) {
					// Find the first non-empty cell above
					for (int above = row - 1; above >= 0; above--) {
						if (field[above][col] != SpaceOwnership.EMPTY) {
							// Move the disc down
							field[row][col] = field[above][col];
							field[above][col] = SpaceOwnership.EMPTY;
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only row 0 needs checking, because gravity keeps columns filled from the bottom.
	 */
	private boolean isFieldFull() {
		for (int column = 0; column < this.columns; column++) {
			if (field[0][column] == SpaceOwnership.EMPTY) {
				return false;
			}
		}
		return true;
	}

	private List<WinningPosition> winningPositions = new ArrayList<>();

	/**
	 * Scans row by row from the top left, and the first line found wins. The pairs are (row step,
	 * column step). Only four forward directions are needed because every occupied cell is tried
	 * as a start. The line may belong to either player.
	 */
	private boolean hasWinner() {
		// Reset winning positions
		winningPositions.clear();

		// Check every occupied cell as a possible start of a winning line
		for (int row = 0; row < this.rows; row++) {
			for (int column = 0; column < this.columns; column++) {
				if (field[row][column] != SpaceOwnership.EMPTY) {
					// Check all four directions for six-in-a-row
					List<WinningPosition> verticalWin = checkDirection(row, column, 1, 0); // Down
					List<WinningPosition> horizontalWin = checkDirection(row, column, 0, 1); // Right
					List<WinningPosition> diagonalWin1 = checkDirection(row, column, 1, 1); // Diagonal
																							// Down-Right
					List<WinningPosition> diagonalWin2 = checkDirection(row, column, 1, -1); // Diagonal Down
																								// Left

					if (!verticalWin.isEmpty()) {
						winningPositions = verticalWin;
						return true;
					}
					if (!horizontalWin.isEmpty()) {
						winningPositions = horizontalWin;
						return true;
					}
					if (!diagonalWin1.isEmpty()) {
						winningPositions = diagonalWin1;
						return true;
					}
					if (!diagonalWin2.isEmpty()) {
						winningPositions = diagonalWin2;
						return true;
					}
				}
			}
		}
		return false;
	}

	// Method to get the winning positions
	public List<WinningPosition> getWinningPositions() {
		// A copy, so callers cannot alter the stored list.
		return new ArrayList<>(winningPositions); // Return a copy to prevent modification
	}

	/**
	 * Checks whether six quarks of the same owner are connected in the specified
	 * direction, starting at the given cell.
	 *
	 * @param row          Starting row
	 * @param column       Starting column
	 * @param rowIncrement  Number of rows to increment in the loop
	 * @param colIncrement  Number of columns to increment in the loop
	 * @return List of winning positions if a winner is found, empty list otherwise
	 */
	private List<WinningPosition> checkDirection(int row, int column, int rowIncrement, int colIncrement) {
		// hasWinner only calls this on occupied cells, so cellOwner is never EMPTY here.
		SpaceOwnership cellOwner = field[row][column];
		int count = 0;
		List<WinningPosition> positions = new ArrayList<>();

		// Stops after six cells, so a longer run reports only the six cells from its start.
		for (int i = 0; i < CONNECTED_QUARKS_REQUIRED_TO_WIN; i++) {
			int newRow = row + i * rowIncrement;
			int newColumn = column + i * colIncrement;

			// Check if we're out of bounds
			if (newRow < 0 || newRow >= rows || newColumn < 0 || newColumn >= columns) {
				break;
			}

			// Check if the cell contains the same owner
			if (field[newRow][newColumn] == cellOwner) {
				count++;
				positions.add(new WinningPosition(newRow, newColumn));
			} else {
				break;
			}
		}

		// Return the positions if we have enough connected quarks, otherwise return an
		// empty list
		return count >= CONNECTED_QUARKS_REQUIRED_TO_WIN ? positions : new ArrayList<>();
	}

	/**
	 * Returns the number of rows in the quantum field.
	 * @return the number of rows
	 */
	public int getNumberOfRows() {
		return rows;
	}

	/**
	 * Returns the number of columns in the quantum field.
	 * @return the number of columns
	 */
	public int getNumberOfColumns() {
		return columns;
	}

	/**
	 * Returns a defensive copy of the current field state.
	 * @return a copy of the current field
	 */
	public SpaceOwnership[][] getField() {
		// Copying each row is enough, since the elements are enum constants.
		SpaceOwnership[][] copy = new SpaceOwnership[field.length][];
		for (int i = 0; i < field.length; i++) {
			copy[i] = field[i].clone();
		}
		return copy;
	}

	/**
	 * Checks that a given row and column is not occupied by a quark.
	 * @param row row
	 * @param column column
	 * @return true if the space is empty, false otherwise
	 */
	public boolean isSpaceEmpty(int row, int column) {
		// No bounds check: an index outside the field throws ArrayIndexOutOfBoundsException.
		return field[row][column] == SpaceOwnership.EMPTY;
	}
	
	public boolean isColumnFull(int column) {
		// No bounds check on column. Full means the top cell, row 0, is occupied.
		return field[0][column] != SpaceOwnership.EMPTY;
	}

	/**
	 * Checks if the space at the given row and column belongs to the current
	 * player.
	 * 
	 * @param row row
	 * @param column column
	 * @return true if the space belongs to the player, false otherwise
	 */
	public boolean belongsToMe(int row, int column) {
		// Relative to the player whose turn it is when called, which during accelerateQuark is the
		// asking algorithm.
		return field[row][column] == getOwnershipOfCurrentPlayer();
	}

	private SpaceOwnership getOwnershipOfCurrentPlayer() {
		return currentPlayer == firstPlayer ? SpaceOwnership.FIRST_PLAYER : SpaceOwnership.SECOND_PLAYER;
	}

	/**
	 * Prints the quantum field, with one point for a non-occupied place, 1
	 * for the first player's quark, 2 for the second player's quark.
	 */
	public void observeQuantumField() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				if (field[row][col] == SpaceOwnership.EMPTY) {
					System.out.print(". ");
				} else if (field[row][col] == SpaceOwnership.FIRST_PLAYER) {
					System.out.print("1 ");
				} else {
					System.out.print("2 ");
				}
			}
			System.out.println();
		}
	}

	/**
	 * Returns the history of moves in the game.
	 * @return a list of moves made during the game
	 */
	public List<Move> getMoveHistory() {
		return new ArrayList<>(moveHistory); // Return a copy to prevent modification
	}

	/**
	 * Clears the move history.
	 */
	public void clearMoveHistory() {
		// Only the history is cleared, while the quarks stay on the field.
		moveHistory.clear();
	}
}
