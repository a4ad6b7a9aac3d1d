/*
 * Groups WrappedError, an Error subclass whose constructor passes its message and cause straight
 * to Error.
 */
package com.draroza.base.logging;

public abstract class DebugErrors
{
    public static final class WrappedError extends Error
    {
        public WrappedError(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
        }
    }
}
