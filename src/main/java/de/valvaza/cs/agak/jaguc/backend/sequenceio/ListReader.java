/*
 * Serves a list as a sequence source that runs each element through a filter, returning the first
 * one the filter accepts and null once the list is exhausted.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.util.List;
import java.util.ListIterator;

public class ListReader implements InputSequenceSource {
    private ListIterator<? extends InputSequence> iter;
    private SequenceFilter filter;

    public ListReader(final List<? extends InputSequence> sequences, final SequenceFilter filter) {
        assert sequences != null && filter != null;

        iter = sequences.listIterator();
        this.filter = filter;
    }

    @Override
    public InputSequence nextSequence() {
        InputSequence filteredSequence = null;
        InputSequence sequence;

        // Rejected elements (null from the filter) are consumed and skipped, so each list element
        // is looked at once and the reader cannot be rewound.
        while (filteredSequence == null && iter.hasNext()) {
            sequence = iter.next();

            filteredSequence = filter.applyTo(sequence);
        }

        return filteredSequence;
    }

    @Override
    public String getShortView(ToStringMode mode) {
        return "List Reader";
    }

    @Override
    public String getView(ToStringMode mode) {
        return "List Reader";
    }
}
