/*
 * Game state: still running, won by a line of six, or full without one.
 */
package ch.cern.quantumconnect.core;

public enum ExperimentStatus {
	INCOMPLETE, COLLAPSED, UNCERTAIN
}
