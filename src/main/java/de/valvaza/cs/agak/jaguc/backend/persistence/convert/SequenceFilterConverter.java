/*
 * Keeps SequenceFilter values serialized as bytes in a BLOB column through SerializationUtil. Null
 * is passed through both ways, and an argument of any other type raises IllegalArgumentException
 * naming its class.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence.convert;

import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;

import java.sql.Types;

/** Converter for {@link SequenceFilter}. Keeps them serialized. */
public class SequenceFilterConverter implements TypeConverter {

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
		if ( !(javaObject instanceof SequenceFilter )) {
			throw new IllegalArgumentException( "Expected SequenceFilter, got "
					+javaObject.getClass().getCanonicalName() );
		}
		// The stored bytes record the concrete class, so a DefaultSequenceFilter is read back as
		// that same class.
		return SerializationUtil.serialize( (SequenceFilter) javaObject );
	}

	/** {@inheritDoc} */
	public Class getJavaType() {
		return SequenceFilter.class;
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
