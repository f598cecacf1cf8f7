/*
 * Loads, stores, updates and deletes rows of the sample table, and hands row mapping and parameter
 * binding to the injected bean util. getSampleIncludingDependencies builds the whole object graph
 * through the input-sequence, sample-run and cluster DAOs. It loads the sequences first, then the
 * runs, and then fills each run's clusters with that run's filtered sequences.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.MutableCluster;
import de.valvaza.cs.agak.jaguc.data.MutableSample;
import de.valvaza.cs.agak.jaguc.data.MutableSampleRun;
import de.valvaza.cs.agak.jaguc.data.Sample;
import de.valvaza.cs.agak.jaguc.data.SampleImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class SampleDbDao extends NamedParameterJdbcDaoSupport implements SampleDao {

	private final Logger logger = Logger.getLogger( this.getClass() );

	private SqlBeanWrapperUtil beanUtil;
	private SampleRunDao sampleRunDao;
	private ClusterDao clusterDao;
	private InputSequenceDao inputSequenceDao;

	@Required
	public void setSampleRunDao(SampleRunDao sampleRunDao) {
		this.sampleRunDao = sampleRunDao;
	}
	@Required
	public void setClusterDao(ClusterDao clusterDao) {
		this.clusterDao = clusterDao;
	}
	@Required
	public void setInputSequenceDao(InputSequenceDao inputSequenceDao) {
		this.inputSequenceDao = inputSequenceDao;
	}
	@Required
	public void setBeanUtil(SqlBeanWrapperUtil beanUtil) {
		this.beanUtil = beanUtil;
	}

	@Override
	public List<? extends MutableSample> getSamples() {
		logger.info( "<getSamples>\t" );
		// There is no ORDER BY, so samples come back in whatever order the database returns them.
		return getNamedParameterJdbcTemplate().query(
				"SELECT sampleId,name,description,created,checksum FROM sample",
				Collections.<String,Object>emptyMap(),
				beanUtil.getRowMapper( SampleImpl.class ) );
	}

	@Override
	public MutableSample getSample( int sampleId ) {
		logger.info( "<getSample>\t" );
		// queryForObject expects exactly one row, so an unknown sampleId raises Spring's
		// EmptyResultDataAccessException instead of returning null.
		return getNamedParameterJdbcTemplate().queryForObject(
				"SELECT sampleId,name,description,created,checksum FROM sample " +
				"WHERE sampleId=:sampleId",
				new MapSqlParameterSource( "sampleId", sampleId ),
				beanUtil.getRowMapper( SampleImpl.class ) );
	}

	@Override
	public List<Integer> getSampleIds() {
		logger.info( "<getSampleIds>\t" );
		return getJdbcTemplate().queryForList(
				"SELECT sampleId FROM sample",
				Integer.class );
	}

	@Override
	public MutableSample getSampleIncludingDependencies( int sampleId ) {
		logger.info( "<getSampleIncludingDependencies>\t" );
		MutableSample result = getSample( sampleId );
		// The list comes back with each sequence at the index equal to its internalId, and the
		// cluster lookup further down relies on that.
		List<? extends InputSequence> sequences = inputSequenceDao.getSequencesFor( result );
		result.setSequences( sequences );
		List<? extends MutableSampleRun> sampleRuns = sampleRunDao.getSampleRuns( result );
		result.setSampleRuns( sampleRuns );
		for ( MutableSampleRun sampleRun : sampleRuns ) {
			SequenceFilter filter = sampleRun.getFilter();
			// Filtering once per run gives a list with the same positions as sequences, so each
			// internalId of a cluster indexes straight into it without filtering again.
			List<InputSequence> filteredSequences = new ArrayList<>( sequences.size() );
			// Apply the filter one time for all sequences:
			for ( InputSequence original : sequences )
				filteredSequences.add( filter.applyTo( original ) );

			// assign input sequences to their clusters
			List<? extends MutableCluster> clusters = clusterDao.getClusters( sampleRun );
			sampleRun.setClusters( clusters );
			for ( MutableCluster cluster : clusters ) {
				// get internalIds assigned to this cluster
				Set<Integer> internalIds = clusterDao.getInternalIds( cluster );
				// add filtered InputSequences to cluster
				for ( int id : internalIds ) {
					// For example, internalId 7 picks filteredSequences.get(7). A null there means
					// the run's filter returned null for that sequence, so it is left out of the
					// cluster.
					InputSequence filteredSeq = filteredSequences.get( id );
					if ( filteredSeq != null )
						cluster.addSequence( filteredSeq );
				}
			}
		}

		return result;
	}

	@Override
	public void insertSample( MutableSample sample ) {
		logger.info( "<insertSample>\t" );
		KeyHolder assignedId = new GeneratedKeyHolder();
		// Add sample to database
		getNamedParameterJdbcTemplate().update(
				"INSERT INTO sample(name,description,created,checksum)"+
			    "VALUES(:name,:description,:created,:checksum)",
			    beanUtil.getSourceFor( sample ),
			    assignedId );
		// The generated key is written back so the caller's sample object carries its new id.
		sample.setSampleId( assignedId.getKey().intValue() );
	}

	@Override
	public void editSample( Sample sample ) {
		// The row is chosen by the sample's sampleId property, so the sample must have been
		// inserted before; an id with no row changes nothing.
		logger.info( "<editSample>\t" );
		// Update name,description,created and checksum
		getNamedParameterJdbcTemplate().update(
				"UPDATE sample SET name=:name, description=:description, created=:created, checksum=:checksum"+
			    " WHERE sampleId=:sampleId",
			    beanUtil.getSourceFor( sample ) );
	}

	@Override
	public void deleteSample( int sampleId ) {
		logger.info( "<deleteSample>\t" );
		getJdbcTemplate().update( "DELETE FROM sample WHERE sampleId=?", sampleId );
	}

}
