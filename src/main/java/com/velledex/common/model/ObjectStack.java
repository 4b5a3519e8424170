/*
 * A named Stack of objects; TaskProgress uses it for errors and warnings.
 */
package com.velledex.common.model;

import java.io.Serializable;
import java.util.Stack;

public final class ObjectStack extends Stack<Object> implements Serializable
{
} // ObjectStack
