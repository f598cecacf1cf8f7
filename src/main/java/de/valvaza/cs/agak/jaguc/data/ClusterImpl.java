package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A {@link MutableCluster}. Its representative is always its most abundant sequence (the highest
 * count, of equal counts the lowest internal id). It depends only on the members, not on the
 * order they were added in, so a cluster reloaded from the database has the same representative
 * as the cluster the clusterer built.
 */
public class ClusterImpl implements MutableCluster {

	/** The representative first, then by falling count and rising internal id. */
	private static final Comparator<InputSequence>	ABUNDANCE_ORDER	= new Comparator<InputSequence>() {
		public int compare( InputSequence a, InputSequence b ) {
			if ( a.getCount() != b.getCount() ) {
				return a.getCount() > b.getCount() ? -1 : 1;
			}
			return a.getInternalId() < b.getInternalId() ? -1
					: a.getInternalId() == b.getInternalId() ? 0 : 1;
		}
	};

	private final MutableBlastParamsSampleRun		sampleRun;
	private int										clusterId;
	private final List<InputSequence>				sequences		= new ArrayList<InputSequence>();
	/** sorted copy of sequences, null when it must be rebuilt */
	private List<InputSequence>						sortedSequences;
	private final Map<BlastHit.Type, BlastHit>		blastHits		=
			new EnumMap<BlastHit.Type, BlastHit>( BlastHit.Type.class );

	/**
	 * @param sampleRun the run of the cluster, may be null
	 * @param firstSequence the first member, or null for a cluster to be filled by
	 *        {@link #addSequence(InputSequence)}
	 */
	public ClusterImpl( MutableBlastParamsSampleRun sampleRun, InputSequence firstSequence ) {
		this.sampleRun = sampleRun;
		if ( firstSequence != null ) {
			addSequence( firstSequence );
		}
	}

	/** {@inheritDoc} */
	public void addSequence( InputSequence sequence ) {
		if ( sequence == null ) {
			throw new IllegalArgumentException( "Cannot add null to a cluster" );
		}
		sequences.add( sequence );
		sortedSequences = null;
	}

	public int getClusterId() {
		return clusterId;
	}

	public void setClusterId( int clusterId ) {
		this.clusterId = clusterId;
	}

	public MutableBlastParamsSampleRun getSampleRun() {
		return sampleRun;
	}

	public InputSequence getRepresentative() {
		return sequences.isEmpty() ? null : getSortedSequences().get( 0 );
	}

	public List<InputSequence> getSequences() {
		return Collections.unmodifiableList( sequences );
	}

	public List<InputSequence> getSortedSequences() {
		if ( sortedSequences == null ) {
			final List<InputSequence> sorted = new ArrayList<InputSequence>( sequences );
			Collections.sort( sorted, ABUNDANCE_ORDER );
			sortedSequences = Collections.unmodifiableList( sorted );
		}
		return sortedSequences;
	}

	public int getNumberOfUniqueSequences() {
		return sequences.size();
	}

	public int getNumberOfAllSequences() {
		int result = 0;
		for ( InputSequence seq : sequences ) {
			result += seq.getCount();
		}
		return result;
	}

	public Map<String, Integer> getNumberOfUniquesSequencesPerBarcode() {
		return countPerBarcode( false );
	}

	public Map<String, Integer> getNumberOfAllSequencesPerBarcode() {
		return countPerBarcode( true );
	}

	/** Barcode (or {@link Cluster#NO_BARCODE}) -> number of uniques, or the sum of their counts. */
	private Map<String, Integer> countPerBarcode( boolean sumOfCounts ) {
		final Map<String, Integer> result = new TreeMap<String, Integer>();
		for ( InputSequence seq : sequences ) {
			final String barcode = seq.getBarcodeSequence() == null ? NO_BARCODE : seq.getBarcodeSequence();
			final Integer old = result.get( barcode );
			final int add = sumOfCounts ? seq.getCount() : 1;
			result.put( barcode, old == null ? add : old + add );
		}
		return result;
	}

	public BlastHit getBlastHit( BlastHit.Type type ) {
		return blastHits.get( type );
	}

	/** {@inheritDoc} */
	public void storeBlastHit( BlastHit hit ) {
		blastHits.put( hit.getType(), hit );
	}

	/** {@inheritDoc} */
	public String getShortView( ToStringMode mode ) {
		final StringBuilder result = new StringBuilder( 100 );
		result.append( mode.strong( "Cluster " + clusterId ) ).append( " (" ).append( sequences.size() )
				.append( " unique, " ).append( getNumberOfAllSequences() ).append( " sequences)" );
		final BlastHit hit = blastHits.get( BlastHit.Type.BEST_FIT );
		if ( hit != null ) {
			result.append( mode.dash ).append( hit.getShortView( mode ) );
		}
		return result.toString();
	}

	/** {@inheritDoc} */
	public String getView( ToStringMode mode ) {
		final Map<String, Object> map = new LinkedHashMap<String, Object>( 7 );
		map.put( "Unique sequences", sequences.size() );
		map.put( "All sequences", getNumberOfAllSequences() );
		if ( !sequences.isEmpty() ) {
			map.put( "Representative", getRepresentative().getSeqId() );
		}
		final StringBuilder result = new StringBuilder( 300 );
		result.append( mode.heading( "Cluster " + clusterId ) ).append( mode.description( map ) );
		for ( BlastHit.Type type : BlastHit.Type.values() ) {
			final BlastHit hit = blastHits.get( type );
			if ( hit != null ) {
				result.append( mode.littleHead( type == BlastHit.Type.BEST_FIT ? "Best fit" : "Max hit" ) )
						.append( hit.getView( mode ) );
			}
		}
		return result.toString();
	}

	@Override
	public String toString() {
		return getView( ToStringMode.ASCII );
	}
}
