package de.valvaza.cs.agak.jaguc;

import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

/**
 * Something that can show itself to the user, shortly (tree node labels) or at length.
 */
public interface Viewable {
	String getShortView(ToStringMode mode);

	String getView(ToStringMode mode);
}
