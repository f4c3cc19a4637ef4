/*
 * Reads account fields out of a string map; missing phone or uid values give empty text, and the
 * STOKEN entry is found by a substring match on the key.
 */
package com.evrario.pass.core.model.response

class PassAccountModel : HashMap<String, String>() {

    val phone
        get() = get("phone") ?: ""

    val uid
        get() = get("uid") ?: ""

    @get:JvmName("stoken") val stoken get() = getStoken()
    @get:JvmName("stokenKey") val stokenKey get() = getStokenKey()

    /**
     * @return STOKEN 的值
     */
    fun getStoken(): String {
        // Returns the value of the first key that contains STOKEN, or empty text if none does;
        // with several such keys the result follows HashMap iteration order.
        keys.forEach { key ->
            if (key.contains("STOKEN")) {
                return get(key) ?: ""
            }
        }
        return ""
    }

    /**
     * @return 名称包含 STOKEN 的 key
     */
    fun getStokenKey(): String {
        // Matches the same way as getStoken, but returns the key instead of its value.
        entries.forEach { entry ->
            if (entry.key.contains("STOKEN")) {
                return entry.key
            }
        }
        return ""
    }
}
