/*
 * Stores ClusteringParameters values as Java-serialized bytes in a BLOB column through
 * SerializationUtil. Null passes through unchanged, and an argument of another class raises
 * IllegalArgumentException naming that class.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence.convert;

import de.valvaza.cs.agak.jaguc.backend.clustering.ClusteringParameters;

import java.sql.Types;

/** Serializes,deserializes {@link ClusteringParameters}s. */
public class ClusteringParametersConverter implements TypeConverter {

	/** {@inheritDoc} */
	public int getSqlType() {
		return Types.BLOB;
	}

	/** {@inheritDoc} */
	public Class getSqlTypeClass() {
		return byte[].class;
	}

	/** {@inheritDoc} */
	public Object convertToSqlType( Object javaObject ) {
		if ( javaObject == null ) {
			return null;
		}
		if ( !(javaObject instanceof ClusteringParameters )) {
			throw new IllegalArgumentException( "Expected ClusteringParameters, got "
					+javaObject.getClass().getCanonicalName() );
		}
		return SerializationUtil.serialize( (ClusteringParameters) javaObject );
	}

	/** {@inheritDoc} */
	public Class getJavaType() {
		return ClusteringParameters.class;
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
		// Failures while reading surface as IllegalArgumentException from SerializationUtil, and
		// arrays shorter than two bytes yield null.
		return SerializationUtil.deserialize( (byte[]) sqlObject );
	}
}
