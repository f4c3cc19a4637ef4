/*
 * Selectable settlement option holding a type code and a display name, both null until set.
 */
package com.solrodor.knight.models

class SettlementTypeModel : SelectModel() {
    var settlement_type: String? = null
    var settlement_type_name: String? = null
}
