/*
 * Row and column of one cell on a winning line, used by showWinner to highlight it.
 */
package ch.cern.quantumconnect.core;

public record WinningPosition(int row, int column) {
}
