/*
 * Two fixed variants, so a when over them needs no else.
 */
package com.solrodor.knight.my.ui

/**
 * 封闭类, for when可以不用写else
 */
sealed class SealedBase {
    object FirstVariant : SealedBase()
    object SecondVariant : SealedBase()
}
