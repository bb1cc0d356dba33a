/*
 * Builds and drives a Swing window that shows a QuantumField board as a grid of labels, with
 * pause, restart and speed controls. resetBoard must run first, because it creates the frame and
 * the cellLabels grid that every painting method writes into. The grid is sized from the field's
 * row and column counts. paintBoard redraws each cell from the field's ownership array, and
 * showElectricalEffect flashes a cell's neighbourhood on a background timer before calling
 * paintBoard to restore it. showWinner highlights winning cells and sets the result text; the
 * paused flag and gameSpeed are only recorded and exposed through getters.
 */
package ch.cern.quantumconnect.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import lombok.Getter;
import lombok.Setter;

public final class QuantumFieldPainter {

    /**
     * Symbols paintBoard writes into cells: the filled dot marks a cell owned by either player and
     * the middle dot an empty one, so the owner is told apart only by colour.
     */
    public static final String CIRCLE_OCCUPIED = "●";
    public static final String CIRCLE_EMPTY = "·";
    public static final Color SECOND_PLAYER_BACKGROUND_COLOR = new Color(255, 215, 0);
    public static final Color EMPTY_BACKGROUND_COLOR = new Color(240, 240, 255);
    public static final Color FIRST_PLAYER_BACKGROUND_COLOR = new Color(65, 105, 225);
    public static final Color ELECTRICAL_EFFECT_COLOR = new Color(255, 140, 0);
    private QuantumField quantumField;
    private JFrame frame;
    /**
     * Indexed [row][column] with the shape the field had when resetBoard last ran; a new array
     * replaces it on each reset.
     */
    @Getter
    private JLabel[][] cellLabels;

    /**
     * Flipped only by togglePause and set back to false on every reset; nothing here waits on it,
     * so callers read it through the getter.
     */
    @Getter
    private boolean paused = false;
    private JButton pauseResumeButton;
    private JPanel winnerPanel;
    /**
     * Not reset by resetBoard, so a rebuilt slider starts at the last chosen value; the slider's
     * change listener keeps it current.
     */
    @Getter
    private int gameSpeed = 500;
    private JSlider speedSlider;

    /**
     * Run by the Restart button; a reset of a visible frame sets it to null, so it must be set
     * again after each such reset.
     */
    @Setter
    public Runnable fireRestartEvent;


    /**
     * When paintQuantumField is false nothing is built and every field stays null, so resetBoard
     * must be called before any painting method.
     */
    public QuantumFieldPainter(QuantumField quantumField, boolean paintQuantumField) {
        if (paintQuantumField) {
            resetBoard(quantumField, paintQuantumField);
        }
    }


    /**
     * Should be called after quantumField and field is prepare.
     */
    public void resetBoard(QuantumField quantumField, boolean paintQuantumField) {
        // The old frame is disposed only when it is visible; a frame that was built hidden is
        // simply replaced by the assignments below.
        if (frame != null && frame.isVisible()) {
            frame.setVisible(false);
            frame.dispose();
            // Cleaning memory
            frame = null;
            cellLabels = null;
            pauseResumeButton = null;
            speedSlider = null;
            fireRestartEvent = null;
            winnerPanel = null;
        }

        this.quantumField = quantumField;
        frame = new JFrame("Quantum Connect");
        // Closing the window ends the whole JVM, not just this view.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 700);
        frame.setLayout(new BorderLayout());

        // Define el numero de filas y columnas.
        int rows = quantumField.getNumberOfRows();
        int columns = quantumField.getNumberOfColumns();

        // Creando los paneles principales
        JPanel boardPanel = new JPanel(new GridLayout(rows, columns));
        boardPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        JPanel titlePanel = new JPanel(new BorderLayout());

        JPanel titleContainer = new JPanel(new GridLayout(2, 1));

        JLabel titleLabel = new JLabel("Quantum Connect", SwingConstants.CENTER);
        titleLabel.setFont(new Font("Helvetica", Font.BOLD, 24));
        titleLabel.setForeground(new Color(50, 50, 150));
        titleLabel.setBorder(new EmptyBorder(10, 0, 10, 0));

        JLabel winnerLabel = new JLabel("", SwingConstants.CENTER);
        winnerLabel.setFont(new Font("Helvetica", Font.BOLD, 20));
        winnerLabel.setBorder(new EmptyBorder(5, 0, 5, 0));

        titleContainer.add(titleLabel);
        titleContainer.add(winnerLabel);


        JPanel playerPanel = new JPanel(new GridLayout(1, 2, 20, 0));
        JLabel player1Label = new JLabel("Player 1", SwingConstants.CENTER);
        player1Label.setForeground(FIRST_PLAYER_BACKGROUND_COLOR);
        player1Label.setFont(new Font("Helvetica", Font.BOLD, 16));

        JLabel player2Label = new JLabel("Player 2", SwingConstants.CENTER);
        player2Label.setForeground(SECOND_PLAYER_BACKGROUND_COLOR);
        player2Label.setFont(new Font("Helvetica", Font.BOLD, 16));

        playerPanel.add(player1Label);
        playerPanel.add(player2Label);

        titlePanel.add(titleLabel, BorderLayout.NORTH);
        titlePanel.add(playerPanel, BorderLayout.CENTER);

        // Labels are added to the grid layout in row-major order, so cellLabels[row][col] appears
        // at that row and column on screen.
        cellLabels = new JLabel[rows][columns];

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                cellLabels[row][col] = new JLabel(".", SwingConstants.CENTER);
                cellLabels[row][col].setOpaque(true);
                cellLabels[row][col].setBackground(EMPTY_BACKGROUND_COLOR);
                cellLabels[row][col].setBorder(BorderFactory.createLineBorder(new Color(100, 100, 200), 1));
                cellLabels[row][col].setFont(new Font("Helvetica", Font.BOLD, 18));
                cellLabels[row][col].setPreferredSize(new Dimension(50, 50));
                boardPanel.add(cellLabels[row][col]);
            }
        }


        JPanel controlPanel = new JPanel();
        controlPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // A new board always starts unpaused, which matches the fresh button's "Pause" text.
        paused = false;
        pauseResumeButton = new JButton("Pause");
        pauseResumeButton.setFont(new Font("Helvetica", Font.BOLD, 14));
        pauseResumeButton.setBackground(new Color(100, 150, 255));
        pauseResumeButton.setForeground(Color.WHITE);
        pauseResumeButton.setFocusPainted(false);
        pauseResumeButton.addActionListener(e -> togglePause());

        JButton restartButton = new JButton("Restart");
        restartButton.setFont(new Font("Helvetica", Font.BOLD, 14));
        restartButton.setBackground(new Color(255, 100, 100));
        restartButton.setForeground(Color.WHITE);
        restartButton.setFocusPainted(false);
        restartButton.addActionListener(e -> fireRestartEvent());

        // Configurando el slider de velocidad
        JLabel speedLabel = new JLabel("Game Speed: ", SwingConstants.RIGHT);
        speedLabel.setFont(new Font("Helvetica", Font.PLAIN, 14));

        // The range is 100 to 1000, starting at gameSpeed. Inverted puts the high end on the left,
        // so dragging right lowers the value.
        speedSlider = new JSlider(JSlider.HORIZONTAL, 100, 1000, gameSpeed);
        speedSlider.setInverted(true);
        speedSlider.setMajorTickSpacing(300);
        speedSlider.setMinorTickSpacing(100);
        speedSlider.setPaintTicks(true);
        speedSlider.setPreferredSize(new Dimension(200, 50));

        speedSlider.addChangeListener(e -> gameSpeed = (speedSlider.getValue()));

        // Agregando componentes al panel de control
        controlPanel.add(pauseResumeButton);
        controlPanel.add(restartButton);
        controlPanel.add(speedLabel);
        controlPanel.add(speedSlider);

        // Agregando paneles principales al frame
        frame.add(titlePanel, BorderLayout.NORTH);
        frame.add(boardPanel, BorderLayout.CENTER);
        frame.add(controlPanel, BorderLayout.SOUTH);

        //Draw the board if it is necessary
        frame.setVisible(paintQuantumField);
    } // END resetBoard


    /**
     * Does nothing when no callback has been set.
     */
    public void fireRestartEvent() {
        if (fireRestartEvent != null) {
            fireRestartEvent.run();
        }
    }

    /**
     * Needs the button built by resetBoard.
     */
    public void togglePause() {
        paused = !paused;
        pauseResumeButton.setText(paused ? "Resume" : "Pause");
    }

    /**
     * Función para mostrar el efecto eléctrico en tiempo real
     */
    public void showElectricalEffect(final int row, final int column) {
        // A java.util.Timer runs the task on its own thread, so each tick passes its label updates
        // to the Swing event thread through invokeLater.
        final Timer timer = new Timer();
        // A one-element array lets the anonymous task change the count; it is read and written
        // only inside the invokeLater block.
        final int[] flashCount = {0};
        final int maxFlashes = 5;

        final int rows = quantumField.getNumberOfRows();
        final int columns = quantumField.getNumberOfColumns();

        TimerTask flashTask = new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> {
                    // Mostrar chispas eléctricas alrededor de la celda indicada
                    for (int deltaRow = -1; deltaRow <= 1; deltaRow++) {
                        for (int deltaCol = -1; deltaCol <= 1; deltaCol++) {
                            // Offsets from -1 to 1 cover the cell and up to eight neighbours, and
                            // the bounds check drops any that fall off the board; for example, a
                            // corner cell lights only 4 labels.
                            int newRow = row + deltaRow;
                            int newCol = column + deltaCol;

                            if (newRow >= 0 && newRow < rows && newCol >= 0 && newCol < columns) {
                                // Even ticks show orange with a lightning glyph and a yellow
                                // border, and odd ticks show gold with a sparkle and a red border,
                                // which makes the cells flicker.
                                if (flashCount[0] % 2 == 0) {
                                    cellLabels[newRow][newCol].setBackground(ELECTRICAL_EFFECT_COLOR);
                                    cellLabels[newRow][newCol].setBorder(BorderFactory.createLineBorder(Color.YELLOW, 2));
                                    cellLabels[newRow][newCol].setText("⚡");
                                    cellLabels[newRow][newCol].setForeground(Color.WHITE);
                                } else {
                                    cellLabels[newRow][newCol].setBackground(new Color(255, 200, 0));
                                    cellLabels[newRow][newCol].setBorder(BorderFactory.createLineBorder(Color.RED, 2));
                                    cellLabels[newRow][newCol].setText("✧");
                                    cellLabels[newRow][newCol].setForeground(Color.WHITE);
                                }
                            }
                        }
                    }

                    flashCount[0]++;
                    // With maxFlashes at 5 the timer stops after 10 ticks, about one second at a
                    // 100 ms period, and paintBoard then redraws every cell from the field.
                    if (flashCount[0] >= maxFlashes * 2) {
                        timer.cancel();
                        paintBoard();
                    }
                });
            }
        };

        // The first tick runs at once and later ticks follow every 100 milliseconds.
        timer.schedule(flashTask, 0, 100);
    }

    public void paintBoard() {
        final int rows = quantumField.getNumberOfRows();
        final int columns = quantumField.getNumberOfColumns();

        // The array must have at least rows by columns entries; any value other than the two
        // players, null included, is drawn as empty.
        SpaceOwnership[][] field = quantumField.getField();

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if (field[row][col] == SpaceOwnership.FIRST_PLAYER) {
                    cellLabels[row][col].setText(CIRCLE_OCCUPIED);
                    cellLabels[row][col].setForeground(Color.WHITE);
                    cellLabels[row][col].setBackground(FIRST_PLAYER_BACKGROUND_COLOR);
                    cellLabels[row][col].setBorder(BorderFactory.createLineBorder(new Color(30, 70, 190), 2));
                } else if (field[row][col] == SpaceOwnership.SECOND_PLAYER) {
                    cellLabels[row][col].setText(CIRCLE_OCCUPIED);
                    cellLabels[row][col].setForeground(Color.BLACK);
                    cellLabels[row][col].setBackground(SECOND_PLAYER_BACKGROUND_COLOR);
                    cellLabels[row][col].setBorder(BorderFactory.createLineBorder(new Color(218, 165, 32), 2));
                } else {
                    cellLabels[row][col].setText(CIRCLE_EMPTY);
                    cellLabels[row][col].setForeground(new Color(150, 150, 200));
                    cellLabels[row][col].setBackground(EMPTY_BACKGROUND_COLOR);
                    cellLabels[row][col].setBorder(BorderFactory.createLineBorder(new Color(100, 100, 200), 1));
                }
            }
        }

        // Actualizar el panel de ganador si es necesario
        if (winnerPanel != null && winnerPanel.isVisible()) {
            frame.getContentPane().setComponentZOrder(winnerPanel, 0);
            frame.revalidate();
            frame.repaint();
        }
    }


    /**
     * Border colour drawn around cells on the winning line.
     */
    public static final Color WINNING_CELL_BORDER_COLOR = new Color(16, 185, 129);
    public static final Color WINNING_CELL_GLOW_COLOR = new Color(16, 185, 129, 128);

    /**
     * Highlighting is skipped when the list is null or empty or winner is null, but the result
     * text is set in every case.
     */
    public void showWinner(SpaceOwnership winner, List<WinningPosition> winningPositions) {

        if (winningPositions != null && !winningPositions.isEmpty() && winner != null) {
            for (WinningPosition position : winningPositions) {
                int row = position.row();
                int col = position.column();
                // Positions outside the board are skipped instead of causing an index error.
                if (row >= 0 && row < quantumField.getNumberOfRows() && col >= 0 && col < quantumField.getNumberOfColumns()) {
                    // Resaltar las celdas del movimiento ganador
                    cellLabels[row][col].setBorder(BorderFactory.createLineBorder(WINNING_CELL_BORDER_COLOR, 3));
                    // Hacer las celdas más brillantes
                    Color currentBg = cellLabels[row][col].getBackground();
                    // Adds 30 to each channel of the current background, capped at 255; a
                    // first-player cell (65,105,225) becomes (95,135,255). Because it starts from
                    // the current colour, a second call brightens the cell again.
                    cellLabels[row][col].setBackground(new Color(
                            Math.min(255, currentBg.getRed() + 30),
                            Math.min(255, currentBg.getGreen() + 30),
                            Math.min(255, currentBg.getBlue() + 30)));
                }
            }
        }

        // Finds the label by position: the first component added to the content pane is
        // titlePanel, and its first child is the label placed at NORTH, so this depends on the add
        // order in resetBoard.
        JLabel winnerLabel = (JLabel) ((JPanel) frame.getContentPane().getComponent(0)).getComponent(0);
        if (winner == SpaceOwnership.FIRST_PLAYER) {
            winnerLabel.setText("PLAYER 1 WINS!");
            winnerLabel.setForeground(FIRST_PLAYER_BACKGROUND_COLOR);
        } else if (winner == SpaceOwnership.SECOND_PLAYER) {
            winnerLabel.setText("PLAYER 2 WINS!");
            winnerLabel.setForeground(SECOND_PLAYER_BACKGROUND_COLOR);
        } else {
            // Any other value, including null or EMPTY, is shown as a draw.
            winnerLabel.setText("DRAW!");
            winnerLabel.setForeground(Color.GRAY);
        }

        // Revalidate and repaint make the text and border changes appear at once.
        frame.revalidate();
        frame.repaint();
    }

    /**
     * Sets only the result text and highlights no cells.
     */
    public void showWinner(SpaceOwnership winner) {
        showWinner(winner, new ArrayList<>());
    }

}
