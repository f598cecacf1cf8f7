/*
 * Checks a sequence against length bounds, the alphabet and the primers, and through applyTo
 * produces the sequence to keep. That result may be reversed, have its barcode cut off and
 * recorded, have primer sites removed and be truncated. Instances are immutable and built through
 * the nested Builder, which turns unset optional values into -1 or 0 before calling the
 * constructor. The constructor also clears options that cannot apply with the given primers. The
 * compiled alphabet pattern is transient, so readObject recompiles it after deserialization.
 * equals and hashCode cover every configured field but not that derived pattern.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.Primer;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.regex.Pattern;

/**
 * <p>
 * A sequence filter checking length range, alphabet and primers of sequences.
 * Optionally removes primer sites and barcodes, truncates sequences
 * and tries reversed sequences if the forward sequence does not match.
 * </p><p>
 * Create using {@link Builder}.
 * </p>
 * @see Builder
 */
public final class DefaultSequenceFilter implements SequenceFilter {
	/**
	 * Explicit serial version id, which is checked when serialized filters are read back.
	 */
	static final long serialVersionUID = 2365;

	private final Alphabet alphabet;
	/**
	 * Derived from the alphabet in the constructor and in readObject, and never serialized.
	 */
	private transient Pattern alphabetPattern;
	private final Primer primerA;
	private final Primer primerB;
	private final boolean tryReversed;
	/**
	 * A value of -1 means unset; doIsValid compares length >= minimumLength directly, so -1 lets
	 * every length pass.
	 */
	private final int minimumLength;
	/**
	 * A value of -1 means there is no upper bound.
	 */
	private final int maximumLength;
	/**
	 * A value of -1 means no truncation.
	 */
	private final int truncateAfterLength;
	/**
	 * True only if it was requested and both primers are present.
	 */
	private final boolean requireBothPrimers;
	/**
	 * True only if it was requested and at least one primer is present.
	 */
	private final boolean removePrimerSites;
	/**
	 * Never negative, because the constructor maps any value below 1 to 0, which means no barcode.
	 */
	private final int barcodeLength;
	private final boolean barcodeBeforeStartPrimer;

    /**
     * Generates Instances of the more complex {@link DefaultSequenceFilter}.
     */
    public static final class Builder {

        // optional fields - allowed to be null
        private Integer truncateAfterLength = null;
        /**
         * null means unset; build turns null into -1 for the minimum, the maximum and the
         * truncation length.
         */
        private Integer minimumLength = null;
        private Integer maximumLength = null;

        // mandatory fields - not allowed to be null
        private Alphabet alphabet  = null;

        private Primer primerA = null;
        private Primer primerB = null;

        private boolean requireBothPrimers = false;

        private boolean removePrimerSites = false;

        /**
         * build turns null into 0, and the constructor also maps values below 1 to 0.
         */
        private Integer barcodeLength = null;
        private boolean barcodeBeforeStartPrimer = false;

        // default boolean values
        private boolean tryReversed = false;

        public Builder withMaximumLength(Integer maximumLength) {
            this.maximumLength = maximumLength;
            return this;
        }

        public Builder withMinimumLength(Integer minimumLength) {
            this.minimumLength = minimumLength;
            return this;
        }

        public Builder withTruncateAfterLength(Integer truncateAfterLength) {
            this.truncateAfterLength = truncateAfterLength;
            return this;
        }

        public Builder withAlphabet(Alphabet alphabet) {
            this.alphabet = alphabet;
            return this;
        }

        public Builder withPrimerA(Primer primerA) {
            this.primerA = primerA;
            return this;
        }

        public Builder withPrimerB(Primer primerB) {
            this.primerB = primerB;
            return this;
        }

        public Builder withRemovePrimerSites(boolean removePrimerSites) {
            this.removePrimerSites = removePrimerSites;
            return this;
        }

        public Builder withBarcodeOfLength(Integer barcodeLength) {
            this.barcodeLength = barcodeLength;
            return this;
        }

        public Builder withBarcodeBeforeStartPrimer(boolean before) {
            this.barcodeBeforeStartPrimer = before;
            return this;
        }

        public Builder withRequireBothPrimers(boolean requireBothPrimers) {
            this.requireBothPrimers = requireBothPrimers;
            return this;
        }

        public Builder withTryReversed(boolean tryReversed) {
            this.tryReversed = tryReversed;
            return this;
        }

        public Integer getMaximumLength() {
            return maximumLength;
        }

        public Integer getMinimumLength() {
            return minimumLength;
        }

        public Integer getTruncateAfterLength() {
            return truncateAfterLength;
        }

        public Alphabet getAlphabet() {
            return alphabet;
        }

        public Primer getPrimerA() {
            return primerA;
        }

        public Primer getPrimerB() {
            return primerB;
        }

        public boolean isTryReversed() {
            return tryReversed;
        }

        public boolean isRemovePrimerSites() {
            return removePrimerSites;
        }

        public Integer getBarcodeLength() {
            return barcodeLength;
        }

        public boolean isBarcodeBeforeStartPrimer() {
            return barcodeBeforeStartPrimer;
        }

        public boolean isRequireBothPrimers() {
            return requireBothPrimers;
        }

        /**
         * Only the alphabet is required. A builder given just an alphabet yields a filter with no
         * length bounds, no primers, no barcode and no truncation, which accepts any string made
         * of alphabet symbols.
         */
        public DefaultSequenceFilter build() {

            if(alphabet == null) {
                throw new IllegalStateException("Alphabet is required");
            }
            // The constructor takes the maximum before the minimum, so the argument order here
            // must match it.
            return new DefaultSequenceFilter(alphabet,
                    maximumLength == null ? -1 : maximumLength,
                    minimumLength == null ? -1 : minimumLength,
                    primerA,
                    primerB,
                    removePrimerSites,
                    barcodeLength == null ? 0 : barcodeLength,
                    barcodeBeforeStartPrimer,
                    requireBothPrimers,
                    truncateAfterLength == null ? -1 : truncateAfterLength,
                    tryReversed);
        }
    }

	public DefaultSequenceFilter(Alphabet alphabet,
								 int maximumLength,
								 int minimumLength,
								 Primer primerA,
								 Primer primerB,
								 boolean removePrimerSites,
								 int barcodeLength,
								 boolean barcodeBeforeStartPrimer,
								 boolean requireBothPrimers,
								 int truncateAfterLength,
								 boolean tryReversed) {
		this.alphabet = alphabet;
		// Possessive star over a character class: for example, symbols ACGT give a pattern that
		// matches AGGT and the empty string but not AGNT.
		this.alphabetPattern = Pattern.compile("[" + new String(this.alphabet.getAlphabet()) + "]*+");

		this.maximumLength = maximumLength;
		this.minimumLength = minimumLength;

		this.primerA = primerA;
		this.primerB = primerB;
		// Removing sites without any primer would do nothing, so the flag is cleared.
		this.removePrimerSites = removePrimerSites && (primerA != null || primerB != null);
		// For example, -3 becomes 0, and is then treated the same as no barcode.
		this.barcodeLength = barcodeLength < 1 ? 0 : barcodeLength;
		this.barcodeBeforeStartPrimer = barcodeBeforeStartPrimer;
		// With only one primer, a request to require both falls back to requiring either primer.
		this.requireBothPrimers = requireBothPrimers && primerA != null && primerB != null;

		this.truncateAfterLength = truncateAfterLength;

		this.tryReversed = tryReversed;
	}

	/**
	 * Default deserialization leaves the transient pattern null, and doIsValid would then fail on
	 * its first call.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.alphabetPattern = Pattern.compile("[" + new String(this.alphabet.getAlphabet()) + "]*+");
	}

	/**
	 * Validates the string; checks the length range, that it conforms to {@link #alphabet}
	 * and that the primers match. Considers a barcode before the start primer.
	 * @param s the sequence string
	 * @return whether the string passes the filter
	 */
	private boolean doIsValid(String s) {
		// With minimumLength -1 this is always true.
		boolean result = s.length() >= minimumLength;

		if (maximumLength != -1) {
			result = result && s.length() <= maximumLength;
		}

		// The alphabet check covers the whole string, including barcode and primer sites.
		result = result && alphabetPattern.matcher(s).matches();

		// a sequence too short to hold its barcode cannot pass
		if (barcodeBeforeStartPrimer && barcodeLength > s.length()) {
			return false;
		}

		// with the barcode before the start primer, the start primer is matched behind the barcode
		String primerASite = (barcodeBeforeStartPrimer && barcodeLength > 0) ? s.substring(barcodeLength) : s;

		// Primer A is tested on the part after any leading barcode, while primer B is always
		// tested on the full string.
		if (requireBothPrimers) {
			assert primerA != null && primerB != null;
			result = result && primerA.matches(primerASite, true);
			result = result && primerB.matches(s, false);
		} else {
			// Without primers this condition holds; otherwise one matching primer is enough. For
			// example, with A set, B null and A not matching, the sequence is rejected.
			result = result && (
					(primerA == null && primerB == null) ||
							(primerA != null && primerA.matches(primerASite, true)) ||
							(primerB != null && primerB.matches(s, false))
			);
		}

		// Results are combined with &&, so every check must pass; only the short-barcode case
		// returns early.
		return result;
	}

	/**
	 * Runs the full applyTo transformation, so a sequence whose barcode cannot be cut also counts
	 * as invalid.
	 */
	public boolean isValid(InputSequence s) {
		return applyTo(s) != null;
	}

	/**
	 * Filters the sequence, trying the reversed sequence if allowed, and
	 * removes barcode and primer sites and truncates as configured.
	 * @param s the sequence to filter
	 * @return the resulting sequence, or null if the sequence does not pass the filter
	 */
	@Override
	public InputSequence applyTo(InputSequence s) {
		// The forward string is tried first; the character-reversed string is tried only if that
		// fails and tryReversed is set.
		boolean valid = doIsValid(s.getString());
		String reversedSeq = null;
		if (!valid) {
			if (!tryReversed) {
				return null;
			}
			reversedSeq = new StringBuilder(s.getString()).reverse().toString();
			if (!doIsValid(reversedSeq)) {
				return null;
			}
		}
		// here, s is valid, either as forward sequence or as reverse sequence

		boolean reversed = !valid;
		// Uses the original length, which is the same for the forward and the reversed string.
		boolean noTruncation = (truncateAfterLength == -1 || s.getLength() <= truncateAfterLength);
		boolean barcode = barcodeLength > 0;

		// if nothing needs to be changed, return the argument
		if (!removePrimerSites && !reversed && noTruncation && !barcode) {
			// Returns the very same object, so callers can get back the instance they passed in.
			return s;
		}

		// otherwise, create a new object
		String seq = reversed ? reversedSeq : s.getString();
		String barcodeSeq = null;
		if (barcode) {
			// The barcode follows primer A: cutting A's match gives the remainder, and l - m is
			// the length removed, used as the barcode's start offset. For example, l = 30 and m =
			// 22 with barcode length 4 take characters 8 to 11 as the barcode and delete them,
			// keeping the primer.
			if (primerA != null && !barcodeBeforeStartPrimer) {
				StringBuilder seqBuilder = new StringBuilder(seq);
				String seqWithoutAPrimer = primerA.cutOffMatchFrom(seq, true);
				int l = seq.length();
				int m = seqWithoutAPrimer.length();
				// Too few bases after the primer hold the barcode, so the sequence is rejected
				// even though doIsValid passed.
				if (barcodeLength > m) {
					return null;
				}

				barcodeSeq = seqWithoutAPrimer.substring(0, barcodeLength);
				seq = seqBuilder.delete(l - m, l - m + barcodeLength).toString();
			} else {
				// Here there is no primer A, or the barcode precedes it, so the barcode is the
				// leading bases.
				if (barcodeLength > seq.length()) {
					return null;
				}
				barcodeSeq = seq.substring(0, barcodeLength);
				seq = seq.substring(barcodeLength);
			}
		}
		// Runs after barcode removal, so with the barcode before the start primer, primer A now
		// sits at the front of seq.
		if (removePrimerSites) {
			if (primerA != null) {
				seq = primerA.cutOffMatchFrom(seq, true);
			}
			if (primerB != null) {
				seq = primerB.cutOffMatchFrom(seq, false);
			}
		}
		// Truncation comes after all cuts, so the limit applies to the remaining bases;
		// noTruncation above was judged on the original length.
		if (truncateAfterLength != -1 && seq.length() > truncateAfterLength) {
			seq = seq.substring(0, truncateAfterLength);
		}
		// Keeps the sample, ids and count, and records whether the string was reversed and the
		// barcode, which is null when none was cut.
		return new InputSequenceImpl(s.getSample(),
				s.getInternalId(),
				s.getSeqId(),
				seq,
				s.getCount(),
				reversed,
				barcodeSeq);
	}

	public int getMinimumLength() {
		return minimumLength;
	}

	@Override
	public String getShortView(ToStringMode mode) {
		return "length range, symbols, primers";
	}

	@Override
	public String getView(ToStringMode mode) {
		// Each item below is null when its option is unset or does not apply.
		String minLen = minimumLength != -1 ? "Minimum length " + minimumLength : null;
		String maxLen = maximumLength != -1 ? "Maximum length " + maximumLength : null;

		String primerA = this.primerA != null ? "Start primer " + mode.emph(this.primerA.getName()) + " (" + this.primerA
				.getPattern() + ")" : null;
		String primerB = this.primerB != null ? "End primer " + mode.emph(this.primerB.getName()) + " (" + this.primerB
				.getPattern() + ")" : null;

		// Shown only when both primers are set; it states "both primers" or "one primer" from the
		// cleared flag.
		String both = (this.primerA != null && this.primerB != null) ? "Required " + (requireBothPrimers ? "both " +
				"primers" : "one primer") + " to match" : null;

		String truncLen = truncateAfterLength != -1 ? "Sequences truncated at base " + truncateAfterLength + "." : null;

		// null without primers; otherwise states whether sites are removed.
		String removed = (this.primerA == null && this.primerB == null) ? null : removePrimerSites ?
				"Primer matching sites " + mode.strong("removed") + "." :
				"Primer matching sites " + mode.strong("not") + " removed.";

		String reverse = tryReversed ? "Also tried reverse sequences if forward did not match." : null;

		String barcode = barcodeLength > 0 ? "The first " + barcodeLength + " bases were cut off as barcode sequence" : null;
		// The barcode position is stated only when a barcode is used and at least one primer
		// exists.
		String barcodePosition = (barcodeLength > 0 && (this.primerA != null || this.primerB != null)) ? "Barcodes are expected " + (barcodeBeforeStartPrimer ? "before" : "after") + " the start primer." : null;

		return "Sequence filter settings:" + mode.unorderedList(
				"Allowed symbols " + alphabet.getView(mode),
				minLen,
				maxLen,
				primerA,
				primerB,
				both,
				truncLen,
				removed,
				barcode,
				barcodePosition,
				reverse
		);
	}

	@Override
	public String toString() {
		return getView(ToStringMode.ASCII);
	}

	@Override
	public Alphabet getAlphabet() {
		return alphabet;
	}

	public Primer getStartPrimer() {
		return primerA;
	}

	public Primer getEndPrimer() {
		return primerB;
	}

	public boolean isRemovingPrimerSites() {
		return removePrimerSites;
	}

	public boolean isRequireBothPrimers() {
		return requireBothPrimers;
	}

	public int getMaximumLength() {
		return maximumLength; // -1 if no maximum length is set
	}

	public int getTruncateAfterLength() {
		return truncateAfterLength; // -1 if no truncation is done
	}

	public int getBarcodeLength() {
		return barcodeLength; // 0 if no barcode read
	}

	public boolean isBarcodeBeforeStartPrimer() {
		return barcodeBeforeStartPrimer;
	}

	@Override
	public boolean doesTryReversed() {
		return tryReversed;
	}

	@Override
	public boolean isUsingBarcodes() {
		return barcodeLength > 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// An exact class comparison rather than instanceof, so only two DefaultSequenceFilter
		// objects can be equal.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		DefaultSequenceFilter that = (DefaultSequenceFilter) o;

		if (maximumLength != that.maximumLength) {
			return false;
		}
		if (minimumLength != that.minimumLength) {
			return false;
		}
		if (removePrimerSites != that.removePrimerSites) {
			return false;
		}
		if (requireBothPrimers != that.requireBothPrimers) {
			return false;
		}
		if (truncateAfterLength != that.truncateAfterLength) {
			return false;
		}
		if (tryReversed != that.tryReversed) {
			return false;
		}
		if (barcodeLength != that.barcodeLength) {
			return false;
		}
		if (barcodeBeforeStartPrimer != that.barcodeBeforeStartPrimer) {
			return false;
		}
		// The pattern is not compared, since it follows from the alphabet.
		if (!alphabet.equals(that.alphabet)) {
			return false;
		}
		if (primerA != null ? !primerA.equals(that.primerA) : that.primerA != null) {
			return false;
		}
		if (primerB != null ? !primerB.equals(that.primerB) : that.primerB != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal filters hash equally.
		int result = alphabet.hashCode();
		result = 31 * result + (primerA != null ? primerA.hashCode() : 0);
		result = 31 * result + (primerB != null ? primerB.hashCode() : 0);
		result = 31 * result + (tryReversed ? 1 : 0);
		result = 31 * result + minimumLength;
		result = 31 * result + maximumLength;
		result = 31 * result + truncateAfterLength;
		result = 31 * result + (requireBothPrimers ? 1 : 0);
		result = 31 * result + (removePrimerSites ? 1 : 0);
		result = 31 * result + barcodeLength;
		result = 31 * result + (barcodeBeforeStartPrimer ? 1 : 0);
		return result;
	}
}
