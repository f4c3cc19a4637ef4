package com.evrario.pass.ui

/**
 * Which login page LoginRootFragment shows first.
 */
enum class LoginType {
    PASSWORD,
    SMS
}
