package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.backend.persistence.convert.SerializationUtil;
import de.valvaza.cs.agak.jaguc.data.BlastHit;
import de.valvaza.cs.agak.jaguc.data.Cluster;
import de.valvaza.cs.agak.jaguc.data.ClusterImpl;
import de.valvaza.cs.agak.jaguc.data.MutableBlastHitCluster;
import de.valvaza.cs.agak.jaguc.data.MutableBlastParamsSampleRun;
import de.valvaza.cs.agak.jaguc.data.MutableCluster;
import de.valvaza.cs.agak.jaguc.data.SampleRun;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Stores the clusters of a run in the cluster table, keyed by sampleId, sampleRunId and
 * clusterId, with their BLAST hits serialized. The members of a cluster are the rows of
 * internal_sequence_to_cluster, which {@link InputSequenceDao} writes.
 */
public class ClusterDbDao extends NamedParameterJdbcDaoSupport implements ClusterDao {

	private final Logger	logger	= Logger.getLogger( getClass() );

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The clusters come without members: their representative follows from the sequences added
	 * later (see {@link SampleDao#getSampleIncludingDependencies(int)}).
	 */
	public List< ? extends MutableCluster> getClusters( final SampleRun sampleRun ) {
		logger.info( "<getClusters>\t" );

		// The clusters refer to the run, which must be one that takes new BLAST results.
		final MutableBlastParamsSampleRun run = (MutableBlastParamsSampleRun) sampleRun;
		return getNamedParameterJdbcTemplate().query(
				"SELECT clusterId,bestFitHit,maxHit FROM cluster" +
						" WHERE sampleId=:sampleId AND sampleRunId=:sampleRunId" +
						" ORDER BY clusterId ASC",
				runKey( sampleRun ),
				new RowMapper< MutableCluster>() {
					public MutableCluster mapRow( ResultSet rs, int rowNum ) throws SQLException {
						final MutableCluster cluster = new ClusterImpl( run, null );
						cluster.setClusterId( rs.getInt( 1 ) );
						for ( int column = 2; column <= 3; column++ ) {
							final BlastHit hit = (BlastHit) SerializationUtil.deserialize( rs.getBytes( column ) );
							if ( hit != null )
								cluster.storeBlastHit( hit );
						}
						return cluster;
					}
				} );
	}

	/** {@inheritDoc} */
	public Set< Integer> getInternalIds( final Cluster cluster ) {
		logger.info( "<getInternalIds>\t" );

		final MapSqlParameterSource params = runKey( runOf( cluster ) );
		params.addValue( "clusterId", cluster.getClusterId() );
		// ordered by internalId, which is the order of the sample's sequences
		return new LinkedHashSet< Integer>( getNamedParameterJdbcTemplate().queryForList(
				"SELECT internalId FROM internal_sequence_to_cluster" +
						" WHERE sampleId=:sampleId AND sampleRunId=:sampleRunId AND clusterId=:clusterId" +
						" ORDER BY internalId ASC",
				params, Integer.class ) );
	}

	/** {@inheritDoc} */
	public void insertClusters( final List< ? extends MutableCluster> clusters ) {
		logger.info( "<insertClusters>\t" );
		if ( clusters.isEmpty() )
			return;

		getNamedParameterJdbcTemplate().batchUpdate(
				"INSERT INTO cluster (sampleId,sampleRunId,clusterId,bestFitHit,maxHit) " +
						"VALUES (:sampleId,:sampleRunId,:clusterId,:bestFitHit,:maxHit)",
				clusterSources( clusters ) );
	}

	/** {@inheritDoc} */
	public void storeNewBlastHitInformation( final List< ? extends MutableBlastHitCluster> clusters ) {
		logger.info( "<storeNewBlastHitInformation>\t" );
		if ( clusters.isEmpty() )
			return;

		getNamedParameterJdbcTemplate().batchUpdate(
				"UPDATE cluster SET bestFitHit=:bestFitHit, maxHit=:maxHit" +
						" WHERE sampleId=:sampleId AND sampleRunId=:sampleRunId AND clusterId=:clusterId",
				clusterSources( clusters ) );
	}

	/** One parameter source per cluster: its key and its serialized hits (null if absent). */
	private SqlParameterSource[] clusterSources( final List< ? extends MutableBlastHitCluster> clusters ) {
		final List< SqlParameterSource> sources = new ArrayList< SqlParameterSource>( clusters.size() );
		for ( MutableBlastHitCluster cluster : clusters ) {
			final MapSqlParameterSource params = runKey( runOf( cluster ) );
			params.addValue( "clusterId", cluster.getClusterId() );
			params.addValue( "bestFitHit", serialize( cluster.getBlastHit( BlastHit.Type.BEST_FIT ) ), Types.BLOB );
			params.addValue( "maxHit", serialize( cluster.getBlastHit( BlastHit.Type.MAX_HIT ) ), Types.BLOB );
			sources.add( params );
		}
		return sources.toArray( new SqlParameterSource[sources.size()] );
	}

	private static MapSqlParameterSource runKey( final SampleRun sampleRun ) {
		final MapSqlParameterSource params = new MapSqlParameterSource( "sampleId", sampleRun.getSampleId() );
		params.addValue( "sampleRunId", sampleRun.getSampleRunId() );
		return params;
	}

	/** The run a cluster belongs to; a cluster without one cannot be stored or looked up. */
	private static SampleRun runOf( final Cluster cluster ) {
		final SampleRun run = cluster instanceof MutableBlastHitCluster ?
				((MutableBlastHitCluster) cluster).getSampleRun() : null;
		if ( run == null )
			throw new IllegalArgumentException( "Cluster " + cluster.getClusterId() + " belongs to no sample run" );
		return run;
	}

	private static byte[] serialize( final BlastHit hit ) {
		return hit == null ? null : SerializationUtil.serialize( hit );
	}
}
