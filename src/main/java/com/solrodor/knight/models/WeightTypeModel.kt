/*
 * A SelectModel subclass that adds one text name, set after construction.
 */
package com.solrodor.knight.models

class WeightTypeModel : SelectModel() {
    var name: String = "" // 重量描述
}
