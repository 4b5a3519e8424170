package com.velledex.mmcclient;

/**
 * Serializes objects to a string, and decodes them from a string.
 */
public interface ObjectSerializer
{

    /**
     * Serialize the given object to a string.
     * 
     * @param toSerialize
     * @return the serialized form of the object
     */
    public String serialize(Object toSerialize);

    /**
     * Deserialize an object from the given string.
     * 
     * @return the decoded object
     */
    public Object deserialize(String objectAsString);

}
