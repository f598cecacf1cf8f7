/*
 * Converts Joda DateTime values to JDBC Timestamps and back through their epoch milliseconds,
 * reported as Types.TIMESTAMP. Unlike the BLOB converters it has no null case: any argument of
 * another type, null included, raises IllegalArgumentException.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence.convert;

import java.sql.Timestamp;
import java.sql.Types;

import org.joda.time.DateTime;

/** Converts between joda {@link DateTime} and {@link Timestamp}. */
public class DateTimeConverter implements TypeConverter {

	/** {@inheritDoc} */
	public int getSqlType() {
		return Types.TIMESTAMP;
	}

	/** {@inheritDoc} */
	public Class getSqlTypeClass() {
		return Timestamp.class;
	}

	/** {@inheritDoc} */
	public Object convertToSqlType( Object javaObject ) {
		if( !(javaObject instanceof DateTime) ) {
			throw new IllegalArgumentException( "Expected a joda DateTime!" );
		}
		return new Timestamp( ((DateTime)javaObject).getMillis() );
	}

	/** {@inheritDoc} */
	public Class getJavaType() {
		return DateTime.class;
	}

	/** {@inheritDoc} */
	public Object convertToJavaType( Object sqlObject ) {
		if( !(sqlObject instanceof Timestamp) ) {
			throw new IllegalArgumentException( "Expected a joda DateTime!" );
		}
		// new DateTime(long) places the instant in the JVM's default time zone, so only the
		// instant survives the round trip, not the original zone.
		return new DateTime( ((Timestamp)sqlObject).getTime() );
	}

}
