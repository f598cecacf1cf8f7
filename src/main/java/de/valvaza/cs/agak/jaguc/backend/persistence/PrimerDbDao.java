/*
 * Keeps primers in the primer table through Spring's named-parameter JDBC support. Columns map to
 * and from the primer's bean properties name, pattern and primerId.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.data.MutablePrimer;
import de.valvaza.cs.agak.jaguc.data.Primer;
import de.valvaza.cs.agak.jaguc.data.PrimerImpl;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.ParameterizedBeanPropertyRowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/** Implementation of a {@link PrimerDao} that stores the given
 *  {@link MutablePrimer}s in the database. */
public class PrimerDbDao extends NamedParameterJdbcDaoSupport implements PrimerDao {
	
	private final Logger logger = Logger.getLogger( this.getClass() );
	
	
	@Override
	public List<? extends MutablePrimer> getPrimers() {
		logger.info( "<getPrimers>\t" );
		// Columns are matched to PrimerImpl properties by name, and the list comes back sorted
		// alphabetically by primer name.
		return getNamedParameterJdbcTemplate().query( "SELECT primerId,name,pattern FROM primer ORDER BY name ASC",
				Collections.<String,Object>emptyMap(),
				ParameterizedBeanPropertyRowMapper.newInstance( PrimerImpl.class ) );
	}

	@Override
	public void insertPrimer( MutablePrimer primer ) {
		logger.info( "<insertPrimer>\t" );
		SqlParameterSource parameters = new BeanPropertySqlParameterSource( primer );
		KeyHolder assignedKey = new GeneratedKeyHolder();
		// Name and pattern are read from the primer's getters, and the key the database generates
		// for the new row is captured in the KeyHolder.
		getNamedParameterJdbcTemplate().update( "INSERT INTO primer(name,pattern) VALUES(:name,:pattern)", parameters, assignedKey );
		// Writing the new id back lets later editPrimer and deletePrimer calls find this row.
		primer.setPrimerId( assignedKey.getKey().intValue() );
	}

	@Override
	public void editPrimer( Primer primer ) {
		logger.info( "<editPrimer>\t" );
		SqlParameterSource parameters = new BeanPropertySqlParameterSource( primer );
		// Only name and pattern change; primerId picks the row, so an id with no row updates
		// nothing.
		getNamedParameterJdbcTemplate().update( "UPDATE primer SET name=:name, pattern=:pattern WHERE primerId=:primerId", parameters );
	}

	@Override
	public void deletePrimer( Primer primer ) {
		logger.info( "<deletePrimer>\t" );
		getJdbcTemplate().update( "DELETE FROM primer WHERE primerId=?", primer.getPrimerId() );
	}

}
