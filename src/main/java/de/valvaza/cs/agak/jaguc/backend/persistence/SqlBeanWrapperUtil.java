/*
 * Converts bean properties to and from SQL values using an injected map from Java type to
 * TypeConverter. setTypeConverters keeps the map for writes and builds a Spring conversion service
 * for reads, which turns each converter's SQL class into the map key's type. Row mappers from
 * getRowMapper fill beans through that service. getSourceFor wraps a bean so that each named
 * parameter is converted by the declared type of the field with that name, which is found by
 * reflection and cached per class.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.backend.persistence.convert.TypeConverter;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.ParameterizedBeanPropertyRowMapper;

public class SqlBeanWrapperUtil {

	private Map< Class, TypeConverter>		typeConverters;
	private ConversionService				sqlToJavaConversions;

	// reflection discovered beanClass -> (propertyName -> javaType) map
	private static final Map< Class, Map< String, Class>>			propertyTypes =
			Collections.synchronizedMap( new HashMap< Class, Map< String, Class>>(17) );

	/** Call with all {@link TypeConverter}s. */
	@Required
	public void setTypeConverters( Map< Class, TypeConverter> typeConverters ) {
		this.typeConverters = typeConverters;

		// build {@link ConversionService}
		final GenericConversionService cs = new GenericConversionService();
		for ( Map.Entry< Class, TypeConverter> entry : typeConverters.entrySet() ) {
			final TypeConverter converter = entry.getValue();
			final Class sqlType = converter.getSqlTypeClass();
			final Class javaType = entry.getKey();

			// The pair is cleared before adding, so the converter added next is the one used for
			// sqlType to javaType.
			cs.removeConvertible( sqlType, javaType );
			cs.addConverter( new GenericConverter()
			{
				public Set< org.springframework.core.convert.converter.GenericConverter.ConvertiblePair> getConvertibleTypes() {
					return Collections.singleton( new ConvertiblePair( sqlType, javaType ) );
				}

				public Object convert( Object source, TypeDescriptor sourceType, TypeDescriptor targetType ) {
					return converter.convertToJavaType( source );
				}
			} );
			this.sqlToJavaConversions = cs;
		}
	}

	/** Returns a {@link RowMapper} which maps fields with TypeConverters on its way back through sql. */
	< T > RowMapper< T > getRowMapper( Class< T> clazz ) {
		final ConvertingRowMapper< T> mapper = new ConvertingRowMapper< T>();
		mapper.setMappedClass( clazz );
		return mapper;
	}

	/** Returns a {@link SqlParameterSource} which does the sql conversions. */
	SqlParameterSource getSourceFor( Object bean ) {
		return new ConvertingParameterSource( bean );
	}

	private final class ConvertingRowMapper< T > extends ParameterizedBeanPropertyRowMapper< T> {

		@Override
		protected void initBeanWrapper( BeanWrapper bw ) {
			bw.setConversionService( sqlToJavaConversions );
		}
	}

	private final class ConvertingParameterSource implements SqlParameterSource {

		private final BeanPropertySqlParameterSource	delegate;
		private final Object							bean;

		public ConvertingParameterSource( Object bean ) {
			this.bean = bean;
			delegate = new BeanPropertySqlParameterSource( bean );
		}

		public boolean hasValue( String paramName ) {
			return delegate.hasValue( paramName );
		}

		/**
		 * The converter is chosen by the declared field type, not by the runtime value's class. A
		 * field declared as SequenceFilter matches a SequenceFilter key even when it holds a
		 * subclass, and a field whose type has no key is passed through unchanged.
		 */
		public Object getValue( String paramName ) throws IllegalArgumentException {
			final TypeConverter converter = typeConverters.get( javaType( paramName ) );
			final Object beanPropValue = delegate.getValue( paramName );
			return converter == null ? beanPropValue :
					converter.convertToSqlType( beanPropValue );
		}

		/**
		 * Reports the converter's java.sql.Types code, such as BLOB for serialized values, so the
		 * driver binds the converted value with the matching type.
		 */
		public int getSqlType( String paramName ) {
			final TypeConverter converter = typeConverters.get( javaType( paramName ) );
			return converter == null ? delegate.getSqlType( paramName ) :
					converter.getSqlType();
		}

		public String getTypeName( String paramName ) {
			return delegate.getTypeName( paramName );
		}

		@SuppressWarnings( "unchecked")
		private Class javaType( String paramName ) {
			// Field types are cached in a static synchronized map shared by all instances. The
			// check and the fill are separate steps, so two threads may fill the same class, but
			// both build equal maps.
			if ( !propertyTypes.containsKey( bean.getClass() ) ) {
				fillPropertyTypes( bean.getClass() );
			}
			return propertyTypes.get( bean.getClass() ).get( paramName );
		}
	}

	/** Use reflection to map each pojo attribute to its java type */
	@SuppressWarnings( "unchecked")
	private static void fillPropertyTypes( Class beanClass ) {
		final Map< String, Class> types = new HashMap< String, Class>(13);
		Class current = beanClass;
		// Walks from the bean class up to, but not including, Object, collecting declared fields
		// of any visibility. Where a name appears at several levels, the superclass's type wins
		// because it is put last.
		do {
			final Field[] fields = current.getDeclaredFields();
			for ( Field field : fields ) {
				types.put(field.getName(), field.getType());
			}
			current = current.getSuperclass();
		} while (current != Object.class);
		propertyTypes.put(beanClass, types);
	}
}
