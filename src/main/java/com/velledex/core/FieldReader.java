/*
 * Reads a named field from an object by reflection, searching only fields declared on the object's
 * own class, not inherited ones.
 */
package com.velledex.core;

import com.velledex.q.error.WrappedException;
import java.lang.reflect.Field;

public final class FieldReader {

	private static Object readField(Object obj, String fieldname) throws WrappedException {
		for (Field field : obj.getClass().getDeclaredFields()) {
			if (field.getName().equals(fieldname)) {
				try {
					field.setAccessible(true);
					return field.get(obj);
				} catch (IllegalAccessException ex) {
					throw new WrappedException("inaccessible");
				}
			}
		}
		throw new WrappedException("nosuchfield");
	}

	/**
	 * Yields -1 when the field is missing, inaccessible or not an Integer, so a stored value of -1
	 * looks the same as a failed read.
	 */
	public static int readIntField(Object obj, String fieldname) {
		int intVal = -1;
		try {
			Object fieldVal = readField(obj, fieldname);
			if (fieldVal instanceof Integer) {
				intVal = (Integer) fieldVal;
			}
		} catch (WrappedException ex) {
			// Missing or inaccessible field yields -1
		}
		return intVal;
	}
}
