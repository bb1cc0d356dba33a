/*
 * Runs a game of RandomBot against CheatingBot with painting and console messages turned on,
 * printing two banner lines before play starts.
 */
package ch.cern.quantumconnect;

import ch.cern.quantumconnect.bots.CheatingBot;
import ch.cern.quantumconnect.bots.RandomBot;
import ch.cern.quantumconnect.core.Experiment;

public class Main {

	public static void main(String[] args) throws InterruptedException {

		Experiment experiment = new Experiment(new RandomBot(), new CheatingBot(), true, true); // Boolean arguments are (paintQuantumField, printMessagesToConsole)
		System.out.println("Starting Quantum Connect game with special moves!");
		System.out.println("Player 1 (SpecialMoveBot) has a 30% chance of using a special move that destroys surrounding discs.");
		// With painting on, this returns at once while the game carries on in its own background
		// thread.
		experiment.runExperiment();

	}
}
