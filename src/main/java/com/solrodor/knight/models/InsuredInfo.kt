/*
 * Mutable, serializable insurance details whose value, goods type and modify flag default to zero
 * or empty.
 */
package com.solrodor.knight.models

import java.io.Serializable

data class InsuredInfo(var declared_value: Int = 0,
                       var goods_type_name: String = "",
                       var goods_type: String = "",
                       val can_modify_insured: Int = 0) : Serializable
