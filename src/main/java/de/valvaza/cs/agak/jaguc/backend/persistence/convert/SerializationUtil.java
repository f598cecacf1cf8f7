/*
 * Turns Serializable objects into byte arrays and back with Java object serialization. Reading
 * goes through a ClassRenamingObjectInputStream built with the serializedClassAliases map, which
 * pairs bare class names with the canonical names of current classes. The byte-array reader is the
 * one the converters call: it maps null and very short arrays to null and wraps every failure in
 * IllegalArgumentException, as serialize does for write errors.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence.convert;

import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligners;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessors;
import de.valvaza.cs.agak.jaguc.backend.clustering.Clusterers;
import de.valvaza.cs.agak.jaguc.backend.clustering.UPGMAParametersImpl;
import de.valvaza.cs.agak.jaguc.backend.evaluation.BlastLookupParametersImpl;
import de.valvaza.cs.agak.jaguc.backend.persistence.ClassRenamingObjectInputStream;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.DefaultSequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFileHeader;
import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.PrimerImpl;
import de.valvaza.cs.agak.jaguc.data.aligning.GenericScore;
import de.valvaza.cs.agak.jaguc.data.aligning.IUBScore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/** Contains serialization utility methods. */
public class SerializationUtil {

	/** Utility class method to serialize an object and return a byte array. */
	public static byte[] serialize( Serializable object ) {
		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream( byteStream );
			objectOutputStream.writeObject( object );
			return byteStream.toByteArray();
		} catch ( IOException ex ) {
			// I/O failures become unchecked, so the converters can call this without a throws
			// clause.
			throw new IllegalArgumentException( "Error while serializing", ex );
		} finally {
			// closeQuietly ignores null and swallows close errors, so a failed constructor or
			// close cannot replace the result or the original exception.
			IOUtils.closeQuietly( objectOutputStream );
		}
	}

	/** Utility class method to deserialize an object. */
	public static Object deserialize( InputStream stream ) throws IOException, ClassNotFoundException {
		ObjectInputStream objectInputStream = null;
		try {
			// Every deserialization passes through this stream with the shared alias map, so an
			// entry added to serializedClassAliases affects all later reads.
			objectInputStream = new ClassRenamingObjectInputStream( stream, serializedClassAliases );
			return objectInputStream.readObject();
		} finally {
			IOUtils.closeQuietly( objectInputStream );
		}
	}

	/** Old class names and current ones for deserialization. */
	public static final Map< String, String>	serializedClassAliases =
			new HashMap< String, String>();
	static {
		serializedClassAliases.put(
				"jaguc.backend.io.SimilarityFileHeader",
				SimilarityFileHeader.class.getCanonicalName() );
		serializedClassAliases.put(
				"jaguc.data.alignmentscores.IUBScore",
				IUBScore.class.getCanonicalName() );
		serializedClassAliases.put(
				"jaguc.backend.MassAligners",
				MassAligners.class.getCanonicalName() );
		serializedClassAliases.put(
				"jaguc.backend.io.DefaultSequenceFilter",
				DefaultSequenceFilter.class.getCanonicalName() );
		serializedClassAliases.put(
				"jaguc.data.AlphabetImpl",
				AlphabetImpl.class.getCanonicalName() );
		// A target name need not share the old simple name: Transformators is paired with
		// Preprocessors.
		serializedClassAliases.put(
				"jaguc.backend.aligning.transforming.Transformators",
				Preprocessors.class.getCanonicalName() );
		serializedClassAliases.put(
				"jaguc.backend.Clusterers",
				Clusterers.class.getCanonicalName() );
		serializedClassAliases.put(
				"jaguc.data.UPGMAParametersImpl",
				UPGMAParametersImpl.class.getCanonicalName() );
		serializedClassAliases.put(
				"jaguc.data.alignmentscores.GenericScore",
				GenericScore.class.getCanonicalName() );
		serializedClassAliases.put(
				"jaguc.data.BlastLookupParametersImpl",
				BlastLookupParametersImpl.class.getCanonicalName() );
		serializedClassAliases.put(
				"jaguc.data.PrimerImpl",
				PrimerImpl.class.getCanonicalName() );
	}

	/** Utility class method to deserialize an object. */
	public static Object deserialize( byte[] bytes ) {
		try {
			// Every serialization stream begins with a multi-byte header, so an array of zero or
			// one byte cannot hold an object and is read as null instead of failing.
			return bytes == null || bytes.length <= 1 ? null :
					deserialize( new ByteArrayInputStream( bytes ) );
		} catch ( Exception ex ) {
			throw new IllegalArgumentException( "Error while deserializing", ex );
		}
	}
}
