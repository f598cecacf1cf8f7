package de.valvaza.cs.agak.jaguc.backend.persistence.convert;

/** Interface enabling to convert between java objects and sql types. */
public interface TypeConverter {

	/** {@link java.sql.Types} value . */
	public int getSqlType();

	/** The sql type's class. */
	public Class getSqlTypeClass();

	/** Converts the given java object to its sql counterpart. */
	public Object convertToSqlType( Object javaObject );

	/** The java type class. */
	public Class getJavaType();

	/** Converts the given sql object to its java counterpart. */
	public Object convertToJavaType( Object sqlObject );
}
