/*
 * Converts cache values to and from Java serialization bytes for the Redis client. Any failure is
 * logged and returns null instead of throwing.
 */
package com.elrotro.wtrade.cache.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.apache.log4j.Logger;

public class ClassLoaderService
{
	private Logger logger = Logger.getLogger(ClassLoaderService.class);

	protected Object deserialize(byte[] objectData)
	{
		try
		{
			return new ObjectInputStream(new ByteArrayInputStream(objectData))
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass objectStreamClass)
						throws IOException, ClassNotFoundException
				{
					// Classes are resolved through the loader of this anonymous stream subclass,
					// without running their static initializers.
					return Class.forName(objectStreamClass.getName(), false,
							getClass().getClassLoader());
				}
			}.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("Could not deserialize", e);
		}
		return null;

	}

	protected byte[] serialize(Object obj)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// A null obj still serializes to a short byte array, so null is stored rather than
			// rejected.
			new ObjectOutputStream(bos).writeObject(obj);
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			logger.error("Could not serialize", e);
		}
		return null;
	}
}
