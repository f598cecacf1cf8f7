package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import de.valvaza.cs.agak.jaguc.Viewable;
import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.InputSequence;

import java.io.Serializable;

/**
 * Filters are Serializable and compared with equals, so any two filters with the same settings
 * should compare equal.
 */
public interface SequenceFilter extends Viewable, Serializable {
    /**
     * Returns sequence if it passes the filters constraints and null
     * otherwise.
     * If the sequence's Alphabet is null then it will be set to the filter's alphabet.
     * If it is not null then it will be checked for compatibility (tag alphabet has to
     * extend the filter's alphabet).
     */
    public InputSequence applyTo(final InputSequence sequence);
    /**
     * This alphabet is given to sequences that have none, and compatibility is checked against it.
     */
    public Alphabet getAlphabet();
    public boolean doesTryReversed();
    public boolean isUsingBarcodes();
    @Override
    public boolean equals(Object obj);
}
