/*
 * Orders Ring values by ascending priority by subtracting priorities, so priority 1 sorts before
 * 3.
 */
package com.solrodor.knight.models

import java.util.Comparator

class RingComparator : Comparator<Ring> {
    override fun compare(o1: Ring, o2: Ring): Int {
        return o1.priority - o2.priority
    }
}
