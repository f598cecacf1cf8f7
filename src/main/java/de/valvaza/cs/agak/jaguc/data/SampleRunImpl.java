/*
 * Holds one analysis run's settings, its clusters and the parameters of its BLAST lookup, and
 * renders them as a one-line summary or a full description. The six-argument constructor fills a
 * fresh run, leaving the id at 0, the BLAST parameters null and the cluster list empty. The sample
 * id is not stored but read from the linked sample, so setSample must come before getSampleId. The
 * clusters field never holds null, which both views rely on when they call size.
 */
package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.backend.clustering.Clusterers;
import de.valvaza.cs.agak.jaguc.backend.clustering.ClusteringParameters;
import de.valvaza.cs.agak.jaguc.backend.evaluation.BlastLookupParameters;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * A {@link MutableSampleRun}; a bean mapped on the columns of the sample_run table (sampleRunId,
 * date, clusteringMethod, clusteringParameters, alignmentScore, filter, blastLookupParameters;
 * sampleId comes from the sample). The field types pick the converters of the DAOs.
 */
public class SampleRunImpl implements MutableSampleRun {

	private Sample						sample;
	private int							sampleRunId;
	private DateTime					date;
	private Clusterers					clusteringMethod;
	private ClusteringParameters		clusteringParameters;
	private AlignmentScore				alignmentScore;
	private SequenceFilter				filter;
	private BlastLookupParameters		blastLookupParameters;
	/**
	 * Starts empty so a run that has not been clustered reports 0 clusters instead of failing.
	 */
	private List<? extends MutableCluster>	clusters	= Collections.emptyList();

	/** For the DAOs: the properties are set one by one. */
	public SampleRunImpl() {
	}

	/** A new run, not yet clustered, BLASTed or stored. */
	public SampleRunImpl( Sample sample, DateTime date, Clusterers clusteringMethod,
			ClusteringParameters clusteringParameters, SequenceFilter filter,
			AlignmentScore alignmentScore ) {
		this.sample = sample;
		this.date = date;
		this.clusteringMethod = clusteringMethod;
		this.clusteringParameters = clusteringParameters;
		this.filter = filter;
		this.alignmentScore = alignmentScore;
	}

	public Sample getSample() {
		return sample;
	}

	public void setSample( Sample sample ) {
		this.sample = sample;
	}

	/** {@inheritDoc} Fails with an IllegalStateException while the run has no sample. */
	public int getSampleId() {
		// The id is derived from the sample object; without this check a missing sample would
		// surface as a NullPointerException instead of a message naming the run.
		if ( sample == null ) {
			throw new IllegalStateException( "Sample run " + sampleRunId + " has no sample" );
		}
		return sample.getSampleId();
	}

	public int getSampleRunId() {
		return sampleRunId;
	}

	public void setSampleRunId( int sampleRunId ) {
		this.sampleRunId = sampleRunId;
	}

	public DateTime getDate() {
		return date;
	}

	public void setDate( DateTime date ) {
		this.date = date;
	}

	public Clusterers getClusteringMethod() {
		return clusteringMethod;
	}

	public void setClusteringMethod( Clusterers clusteringMethod ) {
		this.clusteringMethod = clusteringMethod;
	}

	public ClusteringParameters getClusteringParameters() {
		return clusteringParameters;
	}

	public void setClusteringParameters( ClusteringParameters clusteringParameters ) {
		this.clusteringParameters = clusteringParameters;
	}

	public AlignmentScore getAlignmentScore() {
		return alignmentScore;
	}

	public void setAlignmentScore( AlignmentScore alignmentScore ) {
		this.alignmentScore = alignmentScore;
	}

	public SequenceFilter getFilter() {
		return filter;
	}

	public void setFilter( SequenceFilter filter ) {
		this.filter = filter;
	}

	public BlastLookupParameters getBlastLookupParameters() {
		return blastLookupParameters;
	}

	public void setBlastLookupParameters( BlastLookupParameters blastLookupParameters ) {
		this.blastLookupParameters = blastLookupParameters;
	}

	/** {@inheritDoc} False while the run has no filter. */
	public boolean isUsingBarcodes() {
		// Asks the filter, since barcode handling belongs to the filter rather than to the run
		// itself.
		return filter != null && filter.isUsingBarcodes();
	}

	public List<? extends MutableCluster> getClusters() {
		return clusters;
	}

	public void setClusters( List<? extends MutableCluster> clusters ) {
		// Copied first and then wrapped read-only, so neither the caller's list nor users of
		// getClusters can change the run's clusters afterwards.
		this.clusters = clusters == null ? Collections.<MutableCluster>emptyList()
				: Collections.unmodifiableList( new ArrayList<MutableCluster>( clusters ) );
	}

	/** {@inheritDoc} */
	public String getShortView( ToStringMode mode ) {
		final StringBuilder result = new StringBuilder( 80 );
		// Example: run 3 with clustering parameters and 12 clusters after a lookup gives "Run 3",
		// the mode's dash, the parameters' short view, then " (12 clusters, BLASTed)"; without
		// parameters the dash part is skipped.
		result.append( mode.strong( "Run " + sampleRunId ) );
		if ( clusteringParameters != null ) {
			result.append( mode.dash ).append( clusteringParameters.getShortView( mode ) );
		}
		result.append( " (" ).append( clusters.size() ).append( " clusters" );
		if ( blastLookupParameters != null ) {
			result.append( ", BLASTed" );
		}
		return result.append( ')' ).toString();
	}

	/** {@inheritDoc} */
	public String getView( ToStringMode mode ) {
		// Key order is fixed by the linked map: Sample (only when set), Date (empty text when
		// null, otherwise year-month-day hour:minute), Clusters, then Clustering method when set.
		final Map<String, Object> map = new LinkedHashMap<String, Object>( 9 );
		if ( sample != null ) {
			map.put( "Sample", sample.getName() );
		}
		map.put( "Date", date == null ? "" : date.toString( "yyyy-MM-dd HH:mm" ) );
		map.put( "Clusters", clusters.size() );
		if ( clusteringMethod != null ) {
			map.put( "Clustering method", clusteringMethod );
		}
		final StringBuilder result = new StringBuilder( 500 );
		result.append( mode.heading( "Analysis run " + sampleRunId ) ).append( mode.description( map ) );
		// Each section is added only when its value is set; the clustering and score parts are
		// followed by the mode's line end, while the filter and BLAST parts end with whatever
		// their own views produce.
		if ( clusteringParameters != null ) {
			result.append( mode.littleHead( "Clustering" ) ).append( clusteringParameters.getView( mode ) )
					.append( mode.endl );
		}
		if ( filter != null ) {
			result.append( mode.littleHead( "Filter" ) ).append( filter.getView( mode ) );
		}
		if ( alignmentScore != null ) {
			result.append( mode.littleHead( "Alignment score" ) ).append( alignmentScore.getShortView( mode ) )
					.append( mode.endl );
		}
		if ( blastLookupParameters != null ) {
			result.append( mode.littleHead( "BLAST lookup" ) ).append( blastLookupParameters.getView( mode ) );
		}
		return result.toString();
	}

	@Override
	public String toString() {
		// Gives the full multi-section view in ASCII mode, not the short one.
		return getView( ToStringMode.ASCII );
	}
}
