/*
 * Opens the real Swing window and drives it the way a user would, looking up labels, buttons and
 * the slider by type and text in every visible window. Clicks run on the event dispatch thread
 * through invokeAndWait, while the games run on their own threads, so the tests use fixed sleeps
 * to let turns finish before they check anything. Live game threads are counted through their
 * stack frames to check that a restart leaves exactly one game running. Windows are disposed after
 * each test, so each lookup sees only the window from the current test.
 */
package ch.cern.quantumconnect.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ch.cern.quantumconnect.Main;
import ch.cern.quantumconnect.bots.LinearBot;

/**
 * The window under a display (xvfb-run where there is none).
 */
class QuantumFieldPainterTest {

    @AfterEach
    void closeWindows() {
        // Disposing each window, including the one opened by Main, stops the next test from
        // finding stale buttons and labels.
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
    }

    /**
     * Walks each visible window's component tree depth first and returns every component of the
     * given type, in tree order.
     */
    private static <T extends Component> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            // Window.getWindows still lists windows that were disposed in earlier tests; those are
            // no longer visible, so this check skips them.
            if (window.isVisible()) {
                collect(window, type, found);
            }
        }
        return found;
    }

    /**
     * Recurses through containers. Every Swing component is a Container, so the walk also enters
     * labels and buttons.
     */
    private static <T extends Component> void collect(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                collect(child, type, found);
            }
        }
    }

    private static boolean shows(String text) {
        // Calling equals on the argument copes with labels whose text is null.
        return find(JLabel.class).stream().anyMatch(label -> text.equals(label.getText()));
    }

    private static List<JButton> buttons(String text) {
        return find(JButton.class).stream().filter(button -> text.equals(button.getText())).toList();
    }

    private static void click(String text) throws Exception {
        // invokeAndWait returns only after the click's listeners have run on the event thread;
        // get(0) throws if no button has that text.
        SwingUtilities.invokeAndWait(buttons(text).get(0)::doClick);
    }

    /**
     * A game loop is recognised by the Experiment.startExperiment frame in its stack trace.
     * Joining the frames' strings lets one contains test search them all.
     */
    private static long gameThreads() {
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> List.of(stack).toString().contains("Experiment.startExperiment")).count();
    }

    @Test
    void mainOpensTheWindowAndPlaysRandomBotAgainstCheatingBot() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[0]);
            // Waits at most 50 × 100 ms = 5 s for CheatingBot's first turn, so both bots have
            // played before the game is paused.
            for (int wait = 0; wait < 50 && !out.toString().contains("Turn of ch.cern.quantumconnect.bots.CheatingBot"); wait++) {
                Thread.sleep(100);
            }
            click("Pause");
            // Lets the turn in progress end before the output is restored.
            Thread.sleep(1200);
        } finally {
            System.setOut(console);
        }

        // Main prints this banner before the first turn.
        assertTrue(out.toString().startsWith("Starting Quantum Connect game with special moves!"));
        assertTrue(out.toString().contains("Turn of ch.cern.quantumconnect.bots.RandomBot"));
        assertTrue(out.toString().contains("Turn of ch.cern.quantumconnect.bots.CheatingBot"));
        assertEquals("Quantum Connect", find(JFrame.class).get(0).getTitle());
        assertTrue(shows("Quantum Connect") && shows("Player 1") && shows("Player 2"));
        assertEquals(1, buttons("Restart").size());
        assertEquals(1, find(JSlider.class).size());
        // An 8 × 12 board gives 96 one-character cell labels; the other labels checked here have
        // longer text.
        assertEquals(8 * 12, find(JLabel.class).stream().filter(label -> label.getText().length() == 1).count());
    }

    @Test
    void boardShowsMarksAndColoursThenTheWinningLine() {
        // produceCollision drops a quark for the current player and does not switch turns, so the
        // first player fills bottom cells 0 to 5 and wins; the second player then drops one quark
        // on top of column 0.
        QuantumField field = new QuantumField(8, 12, new LinearBot(), new LinearBot());
        for (int column = 0; column < 6; column++) {
            field.produceCollision(column);
        }
        field.changeCurrentPlayer();
        field.produceCollision(0);
        QuantumFieldPainter painter = new QuantumFieldPainter(field, true);
        painter.paintBoard();

        JLabel[][] cells = painter.getCellLabels();
        assertEquals(QuantumFieldPainter.CIRCLE_OCCUPIED, cells[7][0].getText());
        assertEquals(QuantumFieldPainter.FIRST_PLAYER_BACKGROUND_COLOR, cells[7][0].getBackground());
        assertEquals(QuantumFieldPainter.SECOND_PLAYER_BACKGROUND_COLOR, cells[6][0].getBackground());
        assertEquals(QuantumFieldPainter.CIRCLE_EMPTY, cells[7][6].getText());
        assertEquals(QuantumFieldPainter.EMPTY_BACKGROUND_COLOR, cells[7][6].getBackground());

        assertEquals(ExperimentStatus.COLLAPSED, field.getExperimentStatus());
        // The winning line runs along the bottom row from column 0 to column 5, so cell (7, 5)
        // gets the highlight border and cell (7, 6) does not.
        painter.showWinner(SpaceOwnership.FIRST_PLAYER, field.getWinningPositions());
        assertTrue(shows("PLAYER 1 WINS!"));
        assertEquals(QuantumFieldPainter.WINNING_CELL_BORDER_COLOR, ((LineBorder) cells[7][5].getBorder()).getLineColor());
        assertEquals(95, cells[7][5].getBackground().getRed());
        assertFalse(QuantumFieldPainter.WINNING_CELL_BORDER_COLOR.equals(((LineBorder) cells[7][6].getBorder()).getLineColor()));

        // The one-argument overload with null shows a draw.
        painter.showWinner(null);
        assertTrue(shows("DRAW!"));
    }

    @Test
    void specialMoveFlashesTheAreaThenShowsTheBoardAgain() throws InterruptedException {
        QuantumField field = new QuantumField(8, 12, new LinearBot(), new LinearBot());
        QuantumFieldPainter painter = new QuantumFieldPainter(field, true);
        painter.paintBoard();
        JLabel[][] cells = painter.getCellLabels();

        // The effect is centred on cell (7, 0). Cell (6, 1) lies in the 3 × 3 area around it and
        // shows one of the animation symbols; cell (5, 0) is two rows up, outside the area, and
        // stays empty.
        painter.showElectricalEffect(7, 0);
        Thread.sleep(250);
        assertTrue(Set.of("⚡", "✧").contains(cells[6][1].getText()));
        assertEquals(QuantumFieldPainter.CIRCLE_EMPTY, cells[5][0].getText());

        // By this point the animation has ended and the cells show the board again.
        Thread.sleep(1500);
        assertEquals(QuantumFieldPainter.CIRCLE_EMPTY, cells[6][1].getText());
    }

    @Test
    void pauseStopsTheGameAndResumeGoesOn() throws Exception {
        // The third argument opens the window, which this test needs for its Pause and Resume
        // buttons.
        Experiment experiment = new Experiment(new LinearBot(), new LinearBot(), true, false);
        experiment.runExperiment();
        click("Pause");
        // 700 ms lets a turn that is already running finish before the move count is taken.
        Thread.sleep(700);
        int moves = experiment.getHistory().size();
        Thread.sleep(1000);

        assertEquals(moves, experiment.getHistory().size());
        click("Resume");
        Thread.sleep(1200);
        // Resuming turns the button back into Pause.
        assertTrue(experiment.getHistory().size() > moves);
        assertEquals(1, buttons("Pause").size());
    }

    @Test
    void restartOfAPausedGameLeavesOnlyTheNewGamePlaying() throws Exception {
        // Games from earlier tests may still have threads alive, so only the increase over this
        // baseline is checked.
        long gamesBefore = gameThreads();
        Experiment experiment = new Experiment(new LinearBot(), new LinearBot(), true, false);
        experiment.runExperiment();
        Thread.sleep(800);
        click("Pause");
        click("Restart");
        Thread.sleep(1200);

        // One more thread than before means the paused game's thread has ended and only the new
        // game is running.
        assertEquals(gamesBefore + 1, gameThreads());
        List<Move> history = experiment.getHistory();
        assertFalse(history.isEmpty());
        // The players alternate through the whole history, so no turn was dropped or doubled
        // across the restart.
        for (int i = 0; i < history.size(); i++) {
            assertEquals(i % 2 == 0 ? SpaceOwnership.FIRST_PLAYER : SpaceOwnership.SECOND_PLAYER, history.get(i).player());
        }
        assertEquals(1, buttons("Pause").size());
    }

    @Test
    void speedSliderRightEndShortensThePauseBetweenTurns() throws Exception {
        Experiment experiment = new Experiment(new LinearBot(), new LinearBot(), true, false);
        // The window, and its slider, already exists once the Experiment is constructed, before
        // runExperiment is called.
        JSlider slider = find(JSlider.class).get(0);
        // The slider is inverted: its right end is the smallest pause.
        SwingUtilities.invokeAndWait(() -> slider.setValue(slider.getMinimum()));
        long start = System.currentTimeMillis();
        experiment.runExperiment();
        // Polls for up to 4 s, less than eleven turns take at the default pause, so reaching 11
        // moves proves that the shorter pause is in effect.
        while (experiment.getHistory().size() < 11 && System.currentTimeMillis() - start < 4000) {
            Thread.sleep(50);
        }

        // Eleven turns take 5.5 s at the default 500 ms.
        assertEquals(11, experiment.getHistory().size());
        assertTrue(slider.getInverted());
    }
}
