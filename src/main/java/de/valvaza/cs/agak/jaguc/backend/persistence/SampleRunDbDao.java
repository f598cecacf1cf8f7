/*
 * Loads, inserts, updates and deletes rows of the sample_run table, each keyed by a sample's id
 * together with a run id that is unique within that sample. Rows become SampleRunImpl objects
 * through beanUtil's converting row mapper, and statement parameters are read from bean properties
 * through beanUtil's converting parameter source. Inserting a run with clusters first stores the
 * run under the next free run id for its sample. It then numbers the clusters and passes them, and
 * the run's sequence-to-cluster assignments, to the cluster and input-sequence DAOs. All four
 * collaborators are injected through @Required setters and must be set before any query runs.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.data.MutableCluster;
import de.valvaza.cs.agak.jaguc.data.MutableSampleRun;
import de.valvaza.cs.agak.jaguc.data.Sample;
import de.valvaza.cs.agak.jaguc.data.SampleRun;
import de.valvaza.cs.agak.jaguc.data.SampleRunImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

/**
 * Generic database DAO for the {@link de.valvaza.cs.agak.jaguc.data.SampleRun} class.
 * 
 */
public class SampleRunDbDao extends NamedParameterJdbcDaoSupport implements SampleRunDao {

	private final Logger				logger	= Logger.getLogger( getClass() );

	/**
	 * Supplies both the row mapper for reads and the parameter sources for writes, so every stored
	 * property passes through the registered TypeConverters.
	 */
	private SqlBeanWrapperUtil			beanUtil;
	private SampleDao					sampleDao;
	private InputSequenceDao			inputSequenceDao;
	private ClusterDao					clusterDao;

	@Required
	public void setBeanUtil( SqlBeanWrapperUtil beanUtil ) {
		this.beanUtil = beanUtil;
	}

	@Required
	public void setClusterDao( ClusterDao clusterDao ) {
		this.clusterDao = clusterDao;
	}

	@Required
	public void setInputSequenceDao( InputSequenceDao inputSequenceDao ) {
		this.inputSequenceDao = inputSequenceDao;
	}

	@Required
	public void setSampleDao( SampleDao sampleDao ) {
		this.sampleDao = sampleDao;
	}

	/** {@inheritDoc} */
	public List< ? extends MutableSampleRun > getSampleRuns( final Sample sample ) {
		logger.info( "<getSampleRuns>\t" );

		// No sampleId column is selected, so the mapped runs carry no sample, and the loop below
		// attaches the caller's sample to each run. Rows come oldest first by date, and a sample
		// with no runs gives an empty list.
		final List< ? extends MutableSampleRun> result =
				getNamedParameterJdbcTemplate().query(
						"SELECT sampleRunId,date,clusteringMethod,clusteringParameters,alignmentScore,filter,blastLookupParameters FROM sample_run" +
								" WHERE sampleId=:sampleId" +
								" ORDER BY date ASC",
						new MapSqlParameterSource( "sampleId", sample.getSampleId() ),
						beanUtil.getRowMapper( SampleRunImpl.class ) );

		for ( MutableSampleRun run : result ) {
			run.setSample( sample );
		}
		return result;
	}

	/** {@inheritDoc} */
	public MutableSampleRun getSampleRun( final Sample sample, final int sampleRunId ) {
		logger.info( "<getSampleRun>\t" );

		Map< String, Object> params = new HashMap< String, Object>( 4 );
		params.put( "sampleId", sample.getSampleId() );
		params.put( "sampleRunId", sampleRunId );

		// queryForObject expects exactly one row, and LIMIT 1 keeps the result to at most one. If
		// no run matches, Spring throws EmptyResultDataAccessException instead of returning null.
		final MutableSampleRun result =
				getNamedParameterJdbcTemplate().queryForObject(
						"SELECT sampleRunId,date,clusteringMethod,clusteringParameters,alignmentScore,filter,blastLookupParameters FROM sample_run" +
								" WHERE sampleId=:sampleId AND sampleRunId=:sampleRunId LIMIT 1",
						new MapSqlParameterSource( params ),
						beanUtil.getRowMapper( SampleRunImpl.class ) );

		result.setSample( sample );
		return result;
	}

	/** {@inheritDoc} */
	public void insertSampleRunIncludingClusters( final MutableSampleRun sampleRun, final List< ? extends MutableCluster> clusters ) {
		logger.info( "<insertSampleRunIncludingClusters>\t" );

		// The run row goes in first, so the run already carries its new sampleRunId when the
		// cluster and assignment DAOs receive it.
		insertSampleRun( sampleRun );

		// generate cluster ids for the clusters
		int clusterId = 0;
		// Cluster ids restart at 0 on each call and follow list order, so three clusters get 0, 1
		// and 2.
		for ( MutableCluster cluster : clusters ) {
			cluster.setClusterId( clusterId++ );
		}

		// insert clusters
		clusterDao.insertClusters( clusters );

		// store assignments of sequences to clusters
		inputSequenceDao.storeAssignmentOfSequencesToCluster( sampleRun );

		sampleRun.setClusters( clusters );
	}

	/** {@inheritDoc} */
	public void insertSampleRun( final MutableSampleRun sampleRun ) {
		logger.info( "<insertSampleRun>\t" );

		// The id is written onto the bean before the INSERT because the parameter source reads
		// :sampleRunId from the bean's properties. The run must already have its sample set.
		sampleRun.setSampleRunId( getNextFreeSampleRunId( sampleRun.getSample() ) );

		// Insert new SampleRun into DB
		getNamedParameterJdbcTemplate().update(
				"INSERT INTO sample_run (sampleId,sampleRunId,date,clusteringMethod,clusteringParameters,alignmentScore,filter,blastLookupParameters) " +
						"VALUES (:sampleId,:sampleRunId,:date,:clusteringMethod,:clusteringParameters,:alignmentScore,:filter,:blastLookupParameters)",
				beanUtil.getSourceFor( sampleRun ) );
	}

	/** {@inheritDoc} */
	public void storeNewBlastHitInformation( final SampleRun sampleRun ) {
		logger.info( "<storeNewBlastHitInformation>\t" );

		// store changes to the sampleRun itself
		getNamedParameterJdbcTemplate().update(
				"UPDATE sample_run SET "
						+ " blastLookupParameters=:blastLookupParameters,"
						+ "date=:date"
						+ " WHERE sampleId=:sampleId AND sampleRunId=:sampleRunId",
				beanUtil.getSourceFor( sampleRun ) );

		// store changes to clusters
		clusterDao.storeNewBlastHitInformation( sampleRun.getClusters() );
	}

	/** {@inheritDoc} */
	public void deleteSampleRun( final SampleRun sampleRun ) {
		logger.info( "<deleteSampleRun>\t" );

		getNamedParameterJdbcTemplate().update(
				"DELETE FROM sample_run WHERE sampleId=:sampleId AND sampleRunId=:sampleRunId",
				beanUtil.getSourceFor( sampleRun ) );
	}

	/**
	 * Returns a valid, unique sample run ID for a new sample run.
	 * 
	 * @param sample
	 *            the parent sample of the sample run
	 * @return the sampleRunId
	 */
	private int getNextFreeSampleRunId( Sample sample ) {
		final Integer maxUsedId =
				getJdbcTemplate().queryForObject(
						"SELECT MAX(sampleRunId) FROM sample_run WHERE sampleId=?",
						Integer.class,
						sample.getSampleId() );
		// MAX yields SQL NULL when the sample has no runs, which gives 0. Otherwise the next id
		// follows the highest, so runs 0, 1 and 4 give 5 and gaps are not reused.
		return ( maxUsedId == null ) ? 0 : maxUsedId + 1;
	}

}
