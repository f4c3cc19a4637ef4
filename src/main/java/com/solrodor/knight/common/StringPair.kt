/*
 * Holds two mutable strings, each starting empty, as one pair.
 */
package com.solrodor.knight.common

class StringPair {
    var first = ""
    var second = ""

}
