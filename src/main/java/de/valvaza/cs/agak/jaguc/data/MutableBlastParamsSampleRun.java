package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.backend.evaluation.BlastLookupParameters;

import org.joda.time.DateTime;

/**
 * A {@link SampleRun} whose BLAST lookup data can be updated.
 */
public interface MutableBlastParamsSampleRun extends SampleRun {

	void setDate( DateTime date );

	void setBlastLookupParameters( BlastLookupParameters blastLookupParameters );
}
