/*
 * Checked exception that carries only a detail message, so callers must catch it or declare it.
 */
package com.velledex.agent.messaging;

public class MessageException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MessageException(String message)
    {
        super(message);
    }
}
