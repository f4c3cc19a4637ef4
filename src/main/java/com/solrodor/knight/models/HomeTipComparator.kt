/*
 * Sorts tips in ascending order of their level's enum ordinal.
 */
package com.solrodor.knight.models

import java.util.Comparator

class HomeTipComparator : Comparator<HomeTip> {
    override fun compare(o1: HomeTip, o2: HomeTip): Int {
        // A DEPOSIT tip (ordinal 0) against a CREDIT tip (ordinal 2) gives -2, so DEPOSIT comes
        // first.
        return o1.level.ordinal - o2.level.ordinal
    }
}
