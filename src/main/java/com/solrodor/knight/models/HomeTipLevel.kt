/*
 * Lists tip levels; HomeTipComparator sorts by this declaration order, so reordering the entries
 * changes the sorting.
 */
package com.solrodor.knight.models

enum class HomeTipLevel {
    DEPOSIT, INSURANCE, CREDIT, BLUE, YELLOW
}
