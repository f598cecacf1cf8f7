/*
 * Stores AlignmentScore values as Java-serialized bytes in a BLOB column by way of
 * SerializationUtil. Null passes through in both directions, and an argument of the wrong type
 * raises IllegalArgumentException naming the class it got.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence.convert;

import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

import java.sql.Types;

/** Serializes,deserializes {@link AlignmentScore}s. */
public class AlignmentScoreConverter implements TypeConverter {

	/** {@inheritDoc} */
	public int getSqlType() {
		return Types.BLOB;
	}

	/** {@inheritDoc} */
	public Class getSqlTypeClass() {
		// byte[] is the source class that SqlBeanWrapperUtil registers for reading, so the column
		// value must arrive as a byte array to reach convertToJavaType.
		return byte[].class;
	}

	/** {@inheritDoc} */
	public Object convertToSqlType( Object javaObject ) {
		if ( javaObject == null ) {
			return null;
		}
		if ( !(javaObject instanceof AlignmentScore )) {
			throw new IllegalArgumentException( "Expected AlignmentScore, got "
					+javaObject.getClass().getCanonicalName() );
		}
		return SerializationUtil.serialize( (AlignmentScore) javaObject );
	}

	/** {@inheritDoc} */
	public Class getJavaType() {
		return AlignmentScore.class;
	}

	/** {@inheritDoc} */
	public Object convertToJavaType( Object sqlObject ) {
		if ( sqlObject == null ) {
			return null;
		}
		if ( !(sqlObject instanceof byte[] )) {
			throw new IllegalArgumentException( "Expected byte[], got "
					+sqlObject.getClass().getCanonicalName() );
		}
		return SerializationUtil.deserialize( (byte[]) sqlObject );
	}
}
