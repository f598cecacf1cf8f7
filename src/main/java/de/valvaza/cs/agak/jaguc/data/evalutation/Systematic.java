package de.valvaza.cs.agak.jaguc.data.evalutation;

/**
 * A place in the systematics: a name below an optional parent, e.g. the
 * species epithet "cerevisiae" below the genus "Saccharomyces".
 */
public class Systematic {

	private final Systematic parent;
	private final String name;

	/**
	 * @param parent
	 *            the next higher systematic, or null for a top one
	 */
	public Systematic(Systematic parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	/**
	 * The own name, without those of the parents.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The names from the top systematic down to this one, joined by the
	 * separator: with " " the organism name "Saccharomyces cerevisiae", with
	 * " / " "Saccharomyces / cerevisiae".
	 */
	public String getFullName(String separator) {
		return parent == null ? name : parent.getFullName(separator)
				+ separator + name;
	}

	@Override
	public String toString() {
		return getFullName(" ");
	}
}
