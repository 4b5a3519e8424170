/*
 * Serializes objects to XML and back through one XStream instance that parses with the kXML2
 * driver, using a hand-picked converter set in place of XStream's defaults. The constructor
 * registers each converter with a priority. For each type XStream uses the highest-priority
 * converter that accepts it, so specific value, collection and date converters win, Serializable
 * and Externalizable handling comes next, and field-by-field reflection catches the rest.
 * serialize and deserialize only delegate, so the XML format is whatever that converter set
 * produces.
 */
package com.velledex.mmcclient;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.basic.BigDecimalConverter;
import com.thoughtworks.xstream.converters.basic.BigIntegerConverter;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.converters.basic.ByteConverter;
import com.thoughtworks.xstream.converters.basic.CharConverter;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.converters.basic.DoubleConverter;
import com.thoughtworks.xstream.converters.basic.FloatConverter;
import com.thoughtworks.xstream.converters.basic.IntConverter;
import com.thoughtworks.xstream.converters.basic.LongConverter;
import com.thoughtworks.xstream.converters.basic.NullConverter;
import com.thoughtworks.xstream.converters.basic.ShortConverter;
import com.thoughtworks.xstream.converters.basic.StringBufferConverter;
import com.thoughtworks.xstream.converters.basic.StringConverter;
import com.thoughtworks.xstream.converters.basic.URIConverter;
import com.thoughtworks.xstream.converters.basic.URLConverter;
import com.thoughtworks.xstream.converters.collections.ArrayConverter;
import com.thoughtworks.xstream.converters.collections.BitSetConverter;
import com.thoughtworks.xstream.converters.collections.CharArrayConverter;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.converters.collections.PropertiesConverter;
import com.thoughtworks.xstream.converters.extended.EncodedByteArrayConverter;
import com.thoughtworks.xstream.converters.extended.FileConverter;
import com.thoughtworks.xstream.converters.extended.GregorianCalendarConverter;
import com.thoughtworks.xstream.converters.extended.JavaClassConverter;
import com.thoughtworks.xstream.converters.extended.JavaFieldConverter;
import com.thoughtworks.xstream.converters.extended.JavaMethodConverter;
import com.thoughtworks.xstream.converters.extended.LocaleConverter;
import com.thoughtworks.xstream.converters.extended.SqlDateConverter;
import com.thoughtworks.xstream.converters.extended.SqlTimeConverter;
import com.thoughtworks.xstream.converters.extended.SqlTimestampConverter;
import com.thoughtworks.xstream.converters.reflection.ExternalizableConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.SelfStreamingInstanceChecker;
import com.thoughtworks.xstream.converters.reflection.SerializableConverter;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.core.util.ClassLoaderReference;
import com.thoughtworks.xstream.io.xml.KXml2Driver;
import com.thoughtworks.xstream.mapper.Mapper;

public final class XStreamSerializer implements ObjectSerializer
{
	/**
	 * setupConverters is overridden empty so XStream's construction registers nothing; every
	 * converter comes from the constructor below, and a type with no specific converter falls to
	 * reflection.
	 */
	private XStream remotingServiceXstream = new XStream(new KXml2Driver())
	{
		@Override
		public void setupConverters()
		{
			// Don't load any of the standard Converters
		}
	};

	public XStreamSerializer()
	{
		// JVM probes the running platform; it is used below to check whether the java.sql types
		// are present.
		JVM jvm = new JVM();

		Mapper mapper = remotingServiceXstream.getMapper();
		ReflectionProvider reflectionProvider = remotingServiceXstream.getReflectionProvider();
		ReflectionConverter reflectionConverter = new ReflectionConverter(mapper, reflectionProvider);
		// Very low priority makes reflection the last resort: it accepts nearly any class and
		// writes its fields, so it must lose to every specific converter.
		remotingServiceXstream.registerConverter(reflectionConverter, XStream.PRIORITY_VERY_LOW);
		ClassLoaderReference classLoaderReference;

		// Reuses the stream's class loader reference when it already is one, so every
		// class-resolving converter below shares one loader.
		if (remotingServiceXstream.getClassLoader() instanceof ClassLoaderReference)
		{
			classLoaderReference = (ClassLoaderReference) remotingServiceXstream.getClassLoader();
		} else
		{
			classLoaderReference = new ClassLoaderReference(remotingServiceXstream.getClassLoader());
		}

		// Low priority lets Serializable classes use their own writeObject and readObject handling
		// ahead of plain reflection, but behind the normal-priority type converters.
		remotingServiceXstream.registerConverter(new SerializableConverter(mapper, reflectionProvider, classLoaderReference), XStream.PRIORITY_LOW);

		ExternalizableConverter externalizableConverter = new ExternalizableConverter(mapper, classLoaderReference);
		remotingServiceXstream.registerConverter(externalizableConverter, XStream.PRIORITY_LOW);
		// Very high priority makes null values go to this converter before any type-based choice
		// is made.
		remotingServiceXstream.registerConverter(new NullConverter(), XStream.PRIORITY_VERY_HIGH);
		remotingServiceXstream.registerConverter(new IntConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new FloatConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new DoubleConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new LongConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new ShortConverter(), XStream.PRIORITY_NORMAL);
		// The cast selects the Converter overload of registerConverter; CharConverter also
		// implements SingleValueConverter, which would make the uncast call ambiguous.
		remotingServiceXstream.registerConverter((Converter) new CharConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new BooleanConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new ByteConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new StringConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new StringBufferConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new DateConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new BitSetConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new URIConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new URLConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new BigIntegerConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new BigDecimalConverter(), XStream.PRIORITY_NORMAL);

		// Array, collection and map converters take the mapper so element class names inside
		// containers are mapped the same way as top-level ones.
		remotingServiceXstream.registerConverter(new ArrayConverter(mapper), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new CharArrayConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new CollectionConverter(mapper), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new MapConverter(mapper), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new PropertiesConverter(), XStream.PRIORITY_NORMAL);
		// Same overload cast as for CharConverter; byte arrays are written as one Base64 text
		// value instead of one element per byte.
		remotingServiceXstream.registerConverter((Converter) new EncodedByteArrayConverter(), XStream.PRIORITY_NORMAL);

		remotingServiceXstream.registerConverter(new FileConverter(), XStream.PRIORITY_NORMAL);

		// The java.sql converters are added only when the platform has those classes, so the
		// registered set differs on platforms without java.sql.
		if (jvm.supportsSQL())
		{
			remotingServiceXstream.registerConverter(new SqlTimestampConverter(), XStream.PRIORITY_NORMAL);
			remotingServiceXstream.registerConverter(new SqlTimeConverter(), XStream.PRIORITY_NORMAL);
			remotingServiceXstream.registerConverter(new SqlDateConverter(), XStream.PRIORITY_NORMAL);
		}
		// Class, method and field values resolve class names through the shared class loader
		// reference.
		remotingServiceXstream.registerConverter(new JavaClassConverter(classLoaderReference), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new JavaMethodConverter(classLoaderReference), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new JavaFieldConverter(classLoaderReference), XStream.PRIORITY_NORMAL);

		remotingServiceXstream.registerConverter(new LocaleConverter(), XStream.PRIORITY_NORMAL);
		remotingServiceXstream.registerConverter(new GregorianCalendarConverter(), XStream.PRIORITY_NORMAL);
		// Registered for this serializer's own class, the checker throws when this very instance
		// is marshalled and hands other instances of the class to the reflection converter.
		SelfStreamingInstanceChecker selfStreamingInstanceChecker = new SelfStreamingInstanceChecker(reflectionConverter, this);
		remotingServiceXstream.registerConverter(selfStreamingInstanceChecker, XStream.PRIORITY_NORMAL);
	}

    @Override
    public String serialize(Object toSerialize)
    {
        // toXML writes the whole object graph reachable from the argument.
        return remotingServiceXstream.toXML(toSerialize);
    }

    @Override
    public Object deserialize(String objectAsString)
    {

        // fromXML rebuilds whatever classes the XML names, using the converters above; malformed
        // input raises an XStream exception instead of returning null.
        return remotingServiceXstream.fromXML(objectAsString);
    }

}
