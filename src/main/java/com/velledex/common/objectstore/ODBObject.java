package com.velledex.common.objectstore;

import com.velledex.common.storage.base.StorageEntity;
import com.velledex.common.storage.base.StorageListener;
import com.velledex.core.Diagnostics;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ConcurrentModificationException;

import org.neodatis.odb.ODB;

/**
 * Copies updated fields into stored entities and stores or deletes entities in the ODB.
 */
class ODBObject implements StorageListener, Serializable {

	private static final long serialVersionUID = 3667562820052750814L;

	/**
	 * Copies every non-static, non-final field, superclass fields included, from _src onto
	 * _control.
	 */
	public void update(StorageEntity _control, StorageEntity _src) {

		// Revision check, only in debug mode
		if (Diagnostics.isDebugEnabled()) {
			// The check runs only in debug mode; otherwise mismatched revisions are overwritten
			// silently.
			if (_src.revision != _control.revision) {
				throw new ConcurrentModificationException("Lost racing update");
			}
		}
		
		for (Class<?> cl = _src.getClass(); cl != Object.class; cl = cl.getSuperclass()) {
			for (Field field : cl.getDeclaredFields()) {
				try {
					field.setAccessible(true);
					
					final Object value = field.get(_src);
					
					// Static and final fields are not updated
					if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) {
						field.set(_control, value);
					}
					
				} catch (IllegalAccessException e) {
					// field is left unchanged
				}
			}
		}
	}

	/**
	 * Raises the revision under the object's lock before storing, then commits right away so each
	 * store persists on its own.
	 */
	public void store(ODB odb, StorageEntity obj) {

		synchronized (obj) {
			obj.revision++;
		}

		odb.store(obj);
		odb.commit();
	}

	public void delete(ODB odb, StorageEntity obj) {
		// Deletes with cascade and commits at once.
		odb.deleteCascade(obj);
		odb.commit();
	}
}
