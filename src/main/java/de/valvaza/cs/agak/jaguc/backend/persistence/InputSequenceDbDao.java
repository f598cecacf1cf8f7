/*
 * Stores the sequences of a sample over JDBC and reads them back. Each distinct sequence gets one
 * internal_sequence row, keyed by sampleId and internalId. The sequence table lists the seqIds
 * that share an internalId, and internal_sequence_to_cluster ties internalIds to the clusters of a
 * sample run. The internalId also serves as the sequence's position in the sample's list, and
 * getSequencesFor checks this on loading.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.data.Cluster;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.Sample;
import de.valvaza.cs.agak.jaguc.data.SampleRun;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class InputSequenceDbDao extends JdbcDaoSupport implements InputSequenceDao {

	private final Logger logger = Logger.getLogger( this.getClass() );
	/**
	 * Marked required and used only at the end of insertSequencesForSample, which rewrites the
	 * sample row after the sequences are stored.
	 */
	private SampleDao sampleDao;

	@Required
	public void setSampleDao(SampleDao sampleDao) {
		this.sampleDao = sampleDao;
	}

	@Override
	public List<? extends InputSequence> getSequencesFor(final Sample sample) {
		logger.info( "<getSequencesFor>\t" );
		List<? extends InputSequence> seqs = getJdbcTemplate()
				.query(	"SELECT internalId, seq, seqId, count FROM internal_sequence WHERE sampleId=? ORDER BY internalId ASC",
						new Object[]{ sample.getSampleId() },
						new RowMapper<InputSequenceImpl>() {
					@Override
					public InputSequenceImpl mapRow( ResultSet rs, int rowNum ) throws SQLException {
						int internalId = rs.getInt( 1 );
						String seq = rs.getString( 2 );
						String seqId = rs.getString( 3 );
						int count = rs.getInt( 4 );

						return new InputSequenceImpl( sample, internalId, seqId, seq, count, false );
					}
				});
		// The callers and the check below use get(index), so the query result is copied to an
		// ArrayList unless it already supports random access.
		List<? extends InputSequence> result = ensureRandomAccess( seqs );
		
		// internalIds are expected to run consecutively from 0 to size-1
		if ( !result.isEmpty() ) {
			int last = result.size() - 1;
			// The rows are sorted ascending, so a first id of 0 and a last id of size-1 count as
			// consecutive; for example, 5 rows must run from 0 to 4. Otherwise an
			// IllegalStateException names the sample and both ids. An empty result is not checked.
			if ( result.get( 0 ).getInternalId() != 0 || result.get( last ).getInternalId() != last )
				throw new IllegalStateException( "We expect InputSequences to have consecutive internalIds, "
						+ "but for Sample with ID " + sample.getSampleId() + " I found a sorted list of size "
						+ result.size() + " whose first entry has ID " + result.get( 0 ).getInternalId()
						+ " and its last entry has ID " + result.get( last ).getInternalId() + ", so something went wrong!" );
		}

		return result;
	}

	@Override
	public void insertSequencesForSample( final Sample sample,
			List<? extends InputSequence> inputSequences, Map<InputSequence, ? extends Collection<String>> seqIds ) {
		logger.info( "<insertSequencesForSample>\t" );
		// A null or empty list is rejected before any statement runs, so nothing is written for
		// the sample.
		if ( inputSequences == null || inputSequences.size() == 0 )
			throw new IllegalArgumentException( "No sequences given." );
		final List<? extends InputSequence> sequences = ensureRandomAccess( inputSequences );
		final int sampleId = sample.getSampleId();

		// Save inputSequences in database
		getJdbcTemplate().batchUpdate(
				"INSERT INTO internal_sequence (sampleId,internalId,seq,seqId,count) VALUES (?,?,?,?,?) ",
				new BatchPreparedStatementSetter() {

					@Override
					public void setValues( PreparedStatement ps, int i )
							throws SQLException {
						// Row i takes the sequence at index i, and every row carries the same
						// sampleId; the batch size equals the list size.
						ps.setInt( 1, sampleId );

						InputSequence seq = sequences.get( i );

						ps.setInt( 2, seq.getInternalId() );
						ps.setCharacterStream( 3, new StringReader( seq.getString() ) );
						ps.setString( 4, seq.getSeqId() );
						ps.setInt( 5, seq.getCount() );
					}

					@Override
					public int getBatchSize() {
						return sequences.size();
					}
				});

		// Write seqIds to the database
		for ( InputSequence seq : sequences ) {
			final int internalId = seq.getInternalId();
			// seqIds needs an entry for every sequence. Each sequence gets its own batch with one
			// row per seqId under its internalId; for example, internalId 3 with ids {a,b} gives
			// (sampleId,3,a) and (sampleId,3,b).
			final List<String> currentSeqIds = ensureRandomAccess( seqIds.get( seq ) );
			getJdbcTemplate().batchUpdate( "INSERT INTO sequence (sampleId,internalId,seqId) VALUES (?,?,?)",
					new BatchPreparedStatementSetter() {

						@Override
						public void setValues( PreparedStatement ps, int i )
								throws SQLException {
							ps.setInt( 1, sampleId );
							ps.setInt( 2, internalId );
							ps.setString( 3, currentSeqIds.get( i ) );
						}

						@Override
						public int getBatchSize() {
							return currentSeqIds.size();
						}
					});
		}

		// update sample
		sampleDao.editSample( sample );
	}

	@Override
	public void storeAssignmentOfSequencesToCluster( final SampleRun sampleRun ) {
		logger.info( "<storeAssignmentOfSequencesToCluster>\t" );
		final int sampleId = sampleRun.getSampleId();
		final int sampleRunId = sampleRun.getSampleRunId();
		for ( Cluster cluster : sampleRun.getClusters() ) {
			final int clusterId = cluster.getClusterId();
			// There is one batch per cluster and one row per sequence, in its sorted order,
			// linking that sequence's internalId to this cluster and run.
			final List<InputSequence> sequences = ensureRandomAccess( cluster.getSortedSequences() );
			getJdbcTemplate().batchUpdate(
					"INSERT INTO internal_sequence_to_cluster (sampleId,sampleRunId,internalId,clusterId) VALUES (?,?,?,?)",
					new BatchPreparedStatementSetter() {

						@Override
						public void setValues( PreparedStatement ps, int i )
								throws SQLException {
							ps.setInt( 1, sampleId );
							ps.setInt( 2, sampleRunId );
							ps.setInt( 3, sequences.get( i ).getInternalId() );
							ps.setInt( 4, clusterId );
						}

						@Override
						public int getBatchSize() {
							return sequences.size();
						}});
		}
	}

	@Override
	public Set<String> getSeqIdsFor( InputSequence sequence ) {
		logger.info( "<getSeqIdsFor>\t" );
		// Copying into a HashSet drops duplicate seqIds and does not keep their order.
		return new HashSet<>( getJdbcTemplate().queryForList( "SELECT seqId FROM sequence " +
				"WHERE sampleId=? AND internalId=?",
				new Object[]{ sequence.getSample().getSampleId(), sequence.getInternalId() }, String.class ) );
	}

	@Override
	public List<InputSequence> getAllSequenceForUniques( List<? extends InputSequence> uniques ) {
		logger.info( "<getAllSequenceForUniques>\t" );
		// The first pass makes one query per unique and sums the set sizes, so the result list is
		// allocated once at its final size.
		List<Set<String>> seqIds = new ArrayList<>( uniques.size() );
		int total = 0;
		for ( InputSequence unique : uniques ) {
			Set<String> curSeqIds = getSeqIdsFor( unique );
			seqIds.add( curSeqIds );
			total += curSeqIds.size();
		}
		// no point in pre-allocating more than is needed
		List<InputSequence> result = new ArrayList<>( total );
		Iterator<Set<String>> seqIdIter = seqIds.iterator();
		for ( InputSequence unique : uniques ) {
			String seq = unique.getString();
			int internalId = unique.getInternalId();
			Sample sample = unique.getSample();
			boolean reversed = unique.isReversed();

			// The iterator walks seqIds in the order the first loop filled it, so each set lines
			// up with its own unique.
			Set<String> curSeqIds = seqIdIter.next();
			for ( String seqId : curSeqIds ) {
				// Each seqId becomes its own sequence with count 1, keeping the unique's text,
				// internalId, sample and reversed flag; for example, uniques with {x,y,z} and {w}
				// expand into 4 entries.
				result.add( new InputSequenceImpl( sample, internalId, seqId, seq, 1, reversed ) );
			}
		}
		return result;
	}



	private <T> List<T> ensureRandomAccess( Collection<T> list ) {
		// Collections that implement RandomAccess are returned as they are; anything else is
		// copied into an ArrayList so the index lookups in the batch setters stay constant time.
		return (list instanceof RandomAccess) ? (List<T>) list : new ArrayList<>( list );
	}


}
