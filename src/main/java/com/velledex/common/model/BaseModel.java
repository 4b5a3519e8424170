/*
 * An abstract, serializable and cloneable base keyed by an int id. equals and hashCode both use
 * the id, and clone returns a shallow field copy.
 */
package com.velledex.common.model;

import java.io.Serializable;

import com.velledex.core.logging.LoggerFactory2;
import org.slf4j.Logger;

public abstract class BaseModel implements Serializable,Cloneable {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(BaseModel.class.getName());

    public boolean visible;
    public boolean active;
    private int id;

    @Override
    public Object clone() throws CloneNotSupportedException{
        return copy();
    }

    @Override
    public boolean equals(Object o){
        // Two models with the same id are equal even if they are different subclasses; otherwise
        // the fallback compares identity.
        if (o instanceof BaseModel && ((BaseModel)o).id == this.id){
            return true;
        }
        else{
            return super.equals(o);
        }
    }

    @Override
    public int hashCode()
    {
        return id;
    }

    private BaseModel copy(){
        try {
            return (BaseModel) super.clone();
        } catch (CloneNotSupportedException e) {
          // BaseModel implements Cloneable, so Object.clone cannot throw here.
          throw new AssertionError();
        }
    }
}
