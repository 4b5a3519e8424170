package com.velledex.core;

/**
 * Interface for a function that takes in one parameter and returns a value.
 */
public interface Transformer<Input,Result> {
    /**
     * Maps one Input value to a Result.
     */
    Result func(Input in);
}
