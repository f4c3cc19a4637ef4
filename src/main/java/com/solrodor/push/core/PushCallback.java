/*
 * Single-method callback that hands back either a result or a PushException.
 */
package com.solrodor.push.core;

public abstract class PushCallback<T> {


    public abstract void onResult(T result, PushException exception);


}
