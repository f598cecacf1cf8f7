/*
 * Exercises the table model that shows a score's penalty matrix for an alphabet, with a header row
 * and a header column of symbols. It covers which inputs are accepted as edits, the change flag,
 * the events fired, and that setScore rejects a score for another alphabet. A listener attached in
 * setUp counts table events, so each test can check how many edits took effect. The last test
 * looks up a sample run's path in the sample tree model.
 */
package de.valvaza.cs.agak.jaguc.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.valvaza.cs.agak.jaguc.backend.persistence.SampleDao;
import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.SampleImpl;
import de.valvaza.cs.agak.jaguc.data.SampleRunImpl;
import de.valvaza.cs.agak.jaguc.data.aligning.GenericScore;
import de.valvaza.cs.agak.jaguc.data.aligning.IUBScore;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Before;
import org.junit.Test;

public class ScoreTableModelTest {

    private final AlphabetImpl dna = new AlphabetImpl("ACGT");
    private ScoreTableModel model;
    /**
     * JUnit makes a new test instance per method, so this count starts at zero in each test.
     */
    private final AtomicInteger events = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        model = new ScoreTableModel(dna, new IUBScore('T'));
        // Edits are ignored while the model is not editable, as the last table test shows.
        model.setEditable(true);
        model.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                events.incrementAndGet();
            }
        });
    }

    @Test
    public void showsSymbolsAroundThePenaltiesOfTheScore() {
        // Four symbols plus one header row and column give 5 by 5. Penalty cells are shifted by
        // one, so cell (1,2) is penalty [0][1], A against C, which is 1 under IUBScore('T'), and
        // (2,2) is C against C, which is 0.
        assertEquals(5, model.getRowCount());
        assertEquals(5, model.getColumnCount());
        assertEquals("G", model.getValueAt(0, 3));
        assertEquals("T", model.getValueAt(4, 0));
        assertEquals((short) 0, model.getValueAt(2, 2));
        assertEquals((short) 1, model.getValueAt(1, 2));
        // Header cells are never editable.
        assertFalse(model.isCellEditable(0, 1));
        assertFalse(model.isCellEditable(1, 0));
    }

    @Test
    public void setScoreRejectsAnUnfittingScoreAndKeepsThePenalties() throws Exception {
        // The AC alphabet lacks G and T, so setScore must throw, and the old penalty at (1,2) must
        // stay.
        final GenericScore acOnly = new GenericScore((short) 1, (short) 0, (short) 1, (short) 0,
                new AlphabetImpl("AC"), new short[2][2]);
        try {
            model.setScore(acOnly);
        } catch (IllegalArgumentException expected) {
            assertEquals((short) 1, model.getValueAt(1, 2));
            return;
        }
        // Reached only if setScore accepted the unfitting score.
        throw new AssertionError("a score without G and T must not fit ACGT");
    }

    @Test
    public void anEditChangesOnlyItsCellAndASetScoreResetsTheChange() throws Exception {
        final short[][] before = model.getPenalties();
        // Surrounding spaces are accepted and the value is 7. It fires exactly one event and sets
        // only [0][1]; the matrix is not mirrored to [1][0].
        model.setValueAt(" 7 ", 1, 2);
        assertTrue(model.hasChanged());
        assertEquals(1, events.get());
        final short[][] after = model.getPenalties();
        assertEquals(7, after[0][1]);
        assertEquals("the mirrored cell stays", before[1][0], after[1][0]);
        after[0][1] = 9;
        assertEquals("getPenalties hands out a copy", (short) 7, model.getValueAt(1, 2));

        // A score built from the edited penalties makes them the new baseline, so hasChanged goes
        // back to false while 7 remains.
        model.setScore(new GenericScore((short) 1, (short) 0, (short) 1, (short) 0, dna, model.getPenalties()));
        assertFalse(model.hasChanged());
        assertEquals((short) 7, model.getValueAt(1, 2));
    }

    @Test
    public void ignoresInputThatIsNoPenaltyAndEditsWhileLocked() {
        // Non-numeric text and a negative number are rejected. Setting the current value 1 is not
        // a change, and an edit while locked is dropped, so no event fires at all.
        model.setValueAt("abc", 1, 2);
        model.setValueAt("-2", 1, 2);
        model.setValueAt("1", 1, 2); // the value it has
        model.setEditable(false);
        model.setValueAt("5", 1, 2);
        assertFalse(model.hasChanged());
        assertEquals(0, events.get());
        assertFalse(model.isCellEditable(1, 2));
    }

    /** The sample tree model sits beside the score table model; a sample without runs shows its sequences. */
    @Test
    public void runPathSkipsASampleShownWithItsSequences() {
        // plain has only sequences and no runs, while analysed has run 7, so the path must reach
        // the run through the analysed sample.
        final SampleImpl plain = new SampleImpl(), analysed = new SampleImpl();
        plain.setSampleId(1);
        plain.setSequences(Arrays.asList(new InputSequenceImpl(plain, "s1", "ACGT")));
        analysed.setSampleId(2);
        SampleRunImpl run = new SampleRunImpl();
        run.setSample(analysed);
        run.setSampleRunId(7);
        analysed.setSampleRuns(Arrays.asList(run));
        SampleTreeModel tree = new SampleTreeModel();
        // The display proxy answers every call with null.
        tree.setStatusDisplay((StatusDisplay) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { StatusDisplay.class }, (p, m, a) -> null));
        tree.setSampleDao((SampleDao) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SampleDao.class }, (p, m, a) -> (Integer) a[0] == 1 ? plain : analysed));
        tree.setData(Arrays.asList(plain, analysed));
        assertEquals(run, ((SampleTree) tree.getPathToSampleRun(run).getLastPathComponent()).getContent());
    }
}
