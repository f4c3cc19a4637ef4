/*
 * Empty marker interface with no methods to implement.
 */
package com.solrodor.push.core;

public interface PushListener {
}
