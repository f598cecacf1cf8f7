/*
 * Keeps Clusterers values as Java-serialized bytes in a BLOB column, using SerializationUtil in
 * both directions. Null stays null, and a value of any other class raises
 * IllegalArgumentException.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence.convert;

import de.valvaza.cs.agak.jaguc.backend.clustering.Clusterers;

import java.sql.Types;

/** Serializes,deserializes {@link Clusterers}. */
public class ClusteringMethodConverter implements TypeConverter {

	/** {@inheritDoc} */
	public int getSqlType() {
		// BLOB is the type code that SqlBeanWrapperUtil's parameter source reports to JDBC when it
		// binds the serialized bytes.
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
		if ( !(javaObject instanceof Clusterers )) {
			throw new IllegalArgumentException( "Expected Clusterer, got "
					+javaObject.getClass().getCanonicalName() );
		}
		return SerializationUtil.serialize( (Clusterers) javaObject );
	}

	/** {@inheritDoc} */
	public Class getJavaType() {
		return Clusterers.class;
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
