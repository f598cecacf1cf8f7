/*
 * Holds the BLAST database path, its checksum and the scoring and threshold numbers of one lookup,
 * and renders them as text. BlastLookup builds one per batch from the current settings and stores
 * it on each cluster's sample run. No setters exist, so values are fixed at construction.
 */
package de.valvaza.cs.agak.jaguc.backend.evaluation;

import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.Settings;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

public class BlastLookupParametersImpl implements BlastLookupParameters {
	private String filenameOfBlastDb, checksumOfBlastDb;
	private int matchReward, dismatchPenalty, gapOpenCost, gapExtensionCost,
			hitsToEvaluate, taxonSpecifiedThreshold;

	/**
	 * Leaves both strings null and every int zero.
	 */
	public BlastLookupParametersImpl() {
	}

	/**
	 * BlastLookup passes the threshold as the setting times 100, the same percent-times-100 scale
	 * as its fit values, and passes a null checksum when the database's first header lacks one or
	 * the file cannot be read.
	 */
	public BlastLookupParametersImpl(String filenameOfBlastDb,
			String checksumOfBlastDb, int matchReward, int dismatchPenalty,
			int gapOpenCost, int gapExtensionCost, int hitsToEvaluate,
			int taxonSpecifiedThreshold) {
		super();
		this.filenameOfBlastDb = filenameOfBlastDb;
		this.checksumOfBlastDb = checksumOfBlastDb;
		this.matchReward = matchReward;
		this.dismatchPenalty = dismatchPenalty;
		this.gapOpenCost = gapOpenCost;
		this.gapExtensionCost = gapExtensionCost;
		this.hitsToEvaluate = hitsToEvaluate;
		this.taxonSpecifiedThreshold = taxonSpecifiedThreshold;
	}

	public static BlastLookupParametersImpl fromSettings(Settings settings,
			String checksumOfBlastDb) {
		String db = settings.getString(Key.BLAST_DATABASE_FILE);
		int matchReward = settings.getInteger(Key.BLAST_MATCH_REWARD);
		int dismatchPenalty = settings.getInteger(Key.BLAST_DISMATCH_PENALTY);
		int gapOpenCost = settings.getInteger(Key.BLAST_GAP_OPEN_COST);
		int gapExtensionCost = settings.getInteger(Key.BLAST_GAP_EXTENSION_COST);
		int hitsToEvaluate = settings.getInteger(Key.BLAST_HITS_TO_EVALUATE);
		// The threshold setting goes in exactly as read, with no scaling.
		int specThres = settings.getInteger(Key.CRITTER_SPECIFIED_THRESHOLD);
		return new BlastLookupParametersImpl(db, checksumOfBlastDb, matchReward,
				dismatchPenalty, gapOpenCost, gapExtensionCost, hitsToEvaluate,
				specThres);
	}

	@Override
	public String getFilenameOfBlastDb() {
		return filenameOfBlastDb;
	}

	@Override
	public String getChecksumOfBlastDb() {
		return checksumOfBlastDb;
	}

	@Override
	public int getMatchReward() {
		return matchReward;
	}

	@Override
	public int getDismatchPenalty() {
		return dismatchPenalty;
	}

	@Override
	public int getGapOpenCost() {
		return gapOpenCost;
	}

	@Override
	public int getGapExtensionCost() {
		return gapExtensionCost;
	}

	@Override
	public int getHitsToEvaluate() {
		return hitsToEvaluate;
	}

	@Override
	public int getTaxonSpecifiedThreshold() {
		return taxonSpecifiedThreshold;
	}

	@Override
	public String toString() {
		// Uses the full ASCII view rather than the short one.
		return getView(ToStringMode.ASCII);
	}

	@Override
	public String getShortView(ToStringMode mode) {
		// Names only the database file; the checksum and scoring numbers appear only in getView.
		StringBuilder r = new StringBuilder(50);
		r.append("Blasting against").append(mode.endl);
		r.append("Blast DB ").append(filenameOfBlastDb);
		return r.toString();
	}

	@Override
	public String getView(ToStringMode mode) {
		StringBuilder r = new StringBuilder(200);
		// The label and value arrays are parallel, so each label sits at the index of its value; a
		// new field must be added to both at the same position.
		r.append(mode.description(new String[] { "Blast DB file",
				"Blast DB checksum", "match reward", "dismatch penalty",
				"gap open cost", "gap extension cost", "hits to evaluate",
				"specified threshold" }, new String[] {
				filenameOfBlastDb,
				checksumOfBlastDb,
				Integer.toString(matchReward),
				Integer.toString(dismatchPenalty),
				Integer.toString(gapOpenCost),
				Integer.toString(gapExtensionCost),
				Integer.toString(hitsToEvaluate),
				Integer.toString(taxonSpecifiedThreshold) }));
		return r.toString();
	}

}
