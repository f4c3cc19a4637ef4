package com.solrodor.knight.code

enum class DialogButton {
    LEFT, RIGHT
}
