/*
 * Abstract ResponseListener of Object that adds no members of its own.
 */
package com.draroza.base.callback;

import com.draroza.base.task.ResponseListener;

public abstract class ResultCallback implements ResponseListener<Object> {
}
