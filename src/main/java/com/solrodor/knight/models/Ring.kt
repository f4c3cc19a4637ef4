/*
 * Serializable ring entry: ringId can be reassigned, but priority is fixed once the entry is
 * built.
 */
package com.solrodor.knight.models

import java.io.Serializable

data class Ring(var ringId: Int, val priority: Int) : Serializable
