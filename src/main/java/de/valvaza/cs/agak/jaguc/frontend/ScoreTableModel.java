package de.valvaza.cs.agak.jaguc.frontend;

import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over the penalties of an {@link AlignmentScore} for every pair of symbols of an
 * alphabet. The table has no header: row 0 and column 0 hold the symbols, and cell (i, j) with
 * i, j &gt; 0 the penalty for aligning symbol i-1 of the first sequence to symbol j-1 of the
 * second. Penalties can be edited while the model is editable; the model remembers the score last
 * set, so {@link #hasChanged()} tells whether the user edited it.
 */
public class ScoreTableModel extends AbstractTableModel {

    private final Alphabet alphabet;
    private final char[] symbols;
    private final short[][] penalties;
    /** The penalties of the score last set. */
    private final short[][] scorePenalties;
    private boolean editable = false;

    /**
     * @throws IllegalArgumentException if the score does not score every symbol of the alphabet
     */
    public ScoreTableModel(Alphabet alphabet, AlignmentScore score) {
        this.alphabet = alphabet;
        this.symbols = alphabet.getAlphabet();
        this.penalties = new short[symbols.length][symbols.length];
        this.scorePenalties = new short[symbols.length][symbols.length];
        readPenalties(score);
    }

    /**
     * Shows the penalties of the given score; afterwards the model counts as unchanged.
     *
     * @throws IllegalArgumentException if the score does not score every symbol of the alphabet
     */
    public void setScore(AlignmentScore score) {
        readPenalties(score);
        fireTableDataChanged();
    }

    private void readPenalties(AlignmentScore score) {
        if (score == null || !score.isCompatible(alphabet)) {
            throw new IllegalArgumentException("Score " + score + " does not fit alphabet " + alphabet);
        }
        for (int i = 0; i < symbols.length; i++) {
            for (int j = 0; j < symbols.length; j++) {
                penalties[i][j] = score.getPenalty(symbols[i], symbols[j]);
                scorePenalties[i][j] = penalties[i][j];
            }
        }
    }

    /**
     * @return a copy of the shown penalties, indexed in the order of the alphabet's symbols
     */
    public short[][] getPenalties() {
        final short[][] copy = new short[symbols.length][];
        for (int i = 0; i < symbols.length; i++) {
            copy[i] = penalties[i].clone();
        }
        return copy;
    }

    /**
     * @return whether a shown penalty differs from the score last set
     */
    public boolean hasChanged() {
        for (int i = 0; i < symbols.length; i++) {
            for (int j = 0; j < symbols.length; j++) {
                if (penalties[i][j] != scorePenalties[i][j]) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public int getRowCount() {
        return symbols.length + 1;
    }

    @Override
    public int getColumnCount() {
        return symbols.length + 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex == 0 && columnIndex == 0) {
            return "";
        }
        if (rowIndex == 0) {
            return String.valueOf(symbols[columnIndex - 1]);
        }
        if (columnIndex == 0) {
            return String.valueOf(symbols[rowIndex - 1]);
        }
        return penalties[rowIndex - 1][columnIndex - 1];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return editable && rowIndex > 0 && columnIndex > 0;
    }

    /**
     * Takes a penalty typed by the user. Anything but a whole number from 0 to Short.MAX_VALUE is
     * ignored, and the cell keeps its value.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (!isCellEditable(rowIndex, columnIndex) || value == null) {
            return;
        }
        final short penalty;
        try {
            penalty = Short.parseShort(value.toString().trim());
        } catch (NumberFormatException ex) {
            return;
        }
        if (penalty < 0 || penalty == penalties[rowIndex - 1][columnIndex - 1]) {
            return;
        }
        penalties[rowIndex - 1][columnIndex - 1] = penalty;
        fireTableCellUpdated(rowIndex, columnIndex);
    }
}
