package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A hit of a BLAST lookup: its kind, its quality and the properties of the
 * database entry hit, as read from that entry's FASTA header. Holds no
 * reference to a cluster or run, so it can be serialized on its own.
 */
public class BlastHitImpl implements BlastHit {

	private static final long serialVersionUID = 1L;

	/** The property the organism of a database entry is stored under. */
	public static final String ORGANISM = "GenebankOrganism";

	/**
	 * A property name at the start of the line or after whitespace, followed by
	 * "=". The value of a property runs up to the next such name.
	 */
	private static final Pattern PROPERTY_NAME = Pattern
			.compile("(?:^|\\s)([A-Za-z_][\\w-]*)=");

	private final Type type;
	private final short score;
	private final boolean belowThreshold;
	private final String subject;
	private final LinkedHashMap<String, String> properties;

	private BlastHitImpl(Type type, short score, boolean belowThreshold,
			String subject, LinkedHashMap<String, String> properties) {
		this.type = type;
		this.score = score;
		this.belowThreshold = belowThreshold;
		this.subject = subject;
		this.properties = properties;
	}

	/**
	 * Builds a hit from the header line of the database entry hit, e.g.
	 * <code>&gt;AB001 GenebankAccessionNumber=AB001 GenebankOrganism=Homo sapiens</code>.
	 * The text before the first property (without a leading "&gt;") is the
	 * subject; each value runs to the next " Name=" and is trimmed; a name
	 * given twice keeps its last value.
	 * 
	 * @param score
	 *            the identity in percent times 100
	 * @param belowThreshold
	 *            whether the score is below the threshold for a specified
	 *            organism
	 */
	public static BlastHitImpl fromBlastDbCommentLine(Type type, short score,
			String commentLine, boolean belowThreshold) {
		String line = commentLine == null ? "" : commentLine.trim();
		if (line.startsWith(">")) {
			line = line.substring(1);
		}
		final LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
		final Matcher matcher = PROPERTY_NAME.matcher(line);
		String subject = null;
		String name = null;
		int valueStart = 0;
		while (matcher.find()) {
			if (name == null) {
				subject = line.substring(0, matcher.start()).trim();
			} else {
				properties.put(name, line.substring(valueStart, matcher.start())
						.trim());
			}
			name = matcher.group(1);
			valueStart = matcher.end();
		}
		if (name == null) {
			subject = line;
		} else {
			properties.put(name, line.substring(valueStart).trim());
		}
		return new BlastHitImpl(type, score, belowThreshold, subject,
				properties);
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public short getScore() {
		return score;
	}

	@Override
	public boolean isBelowThreshold() {
		return belowThreshold;
	}

	/**
	 * The properties in the order of the header line; unmodifiable.
	 */
	@Override
	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	@Override
	public String toString() {
		return getView(ToStringMode.ASCII);
	}

	private String typeName() {
		return type == Type.BEST_FIT ? "Best fit" : "Max hit";
	}

	private String scoreText() {
		return (score / 100f) + "%";
	}

	/**
	 * The organism (or, without one, the subject) and the score.
	 */
	@Override
	public String getShortView(ToStringMode mode) {
		final String organism = properties.get(ORGANISM);
		final String name = organism != null ? organism : subject;
		final StringBuilder r = new StringBuilder(60);
		r.append(typeName()).append(": ").append(mode.emph(name)).append(" (")
				.append(scoreText());
		if (belowThreshold) {
			r.append(", below threshold");
		}
		return r.append(')').toString();
	}

	/**
	 * Score, subject and properties (the kind of hit is left to the caller's
	 * heading).
	 */
	@Override
	public String getView(ToStringMode mode) {
		final Map<Object, Object> description = new LinkedHashMap<Object, Object>();
		description.put("score", scoreText()
				+ (belowThreshold ? " (below threshold)" : ""));
		description.put("subject", subject);
		description.putAll(properties);
		return mode.description(description);
	}
}
