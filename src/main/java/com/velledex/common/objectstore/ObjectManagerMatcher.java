package com.velledex.common.objectstore;

import com.velledex.common.storage.base.StorageEntity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"NullableProblems", "Unused"})
class ObjectManagerMatcher<T extends StorageEntity>
    implements Serializable
{
    public static final long serialVersionUID = 3392072678456049244L;

    /**
     * The set of fields with which we match the entity.
     */
    protected Map<String, Object> _fields;


    /**
     * Constructs an empty matcher, used for setting fields
     */
    public ObjectManagerMatcher()
    {
        _fields = new HashMap<>();
    }
    /**
     * Constructs a matcher with fields
     *
     * @param  fields  The field names and values to match
     */
    public ObjectManagerMatcher(Map<String, Object> fields)
    {
        // The given map is kept as it is, not copied, so later changes to it or calls to setField
        // are shared both ways.
        _fields = fields;
    }

    /**
     * Sets a field in the matcher
     *
     * @param  field  The field to set
     * @param  value  The value to set
     */
    public void setField(String field, Object value)
    {
        _fields.put(field, value);
    }

    // Returns true only if every field in the matcher equals the entity's value. An empty matcher
    // matches any entity. A null entity value never matches, even when the expected value is null.
    public boolean match(T entity)
        throws NoSuchFieldException
    {
        for (Map.Entry<String, Object> entry : _fields.entrySet()) {
            //  Look the field up in the entity's class and its superclasses
            for (Class<?> clazz = entity.getClass();  clazz != Object.class; ) {
                try {
                    Field fld = clazz.getDeclaredField(entry.getKey());
                    fld.setAccessible(true);

                    Object value = fld.get(entity);
                    if (value == null  ||  !value.equals(entry.getValue()))
                        return false;

                    break;
                }
                catch (NoSuchFieldException ex) {
                    // Running out of superclasses without finding the name fails the whole match
                    // with the original exception, rather than returning false.
                    if (clazz.getSuperclass() == Object.class)
                        throw ex;
                    clazz = clazz.getSuperclass();
                }
                catch (@SuppressWarnings("CaughtExceptionImmediatelyRethrown") IllegalAccessException ex) {
                    // Access failures are rethrown as NoSuchFieldException, so callers only need
                    // to handle one checked exception type.
                    NoSuchFieldException ex2 = new NoSuchFieldException("Field is inaccessible: field="+entry.getKey()+" value="+entry.getValue());
                    throw ex2;
                }
            }
        }

        return true;
    }

    @Override
    public String toString()
    {
        return _fields.toString();
    }
}
