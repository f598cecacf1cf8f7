/*
 * Supplies input sequences one per call; ListReader, its implementation here, returns null when
 * none remain.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import de.valvaza.cs.agak.jaguc.Viewable;
import de.valvaza.cs.agak.jaguc.data.InputSequence;

public interface InputSequenceSource extends Viewable {
	InputSequence nextSequence();
}
