/*
 * A SelectModel subclass that holds a product type code and its name, both nullable.
 */
package com.solrodor.knight.models

class ProductTypeModel : SelectModel() {
    /**
     * 产品类型
     */
    var product_type: String? = null

    /**
     * 产品类型名称
     */
    var product_type_name: String? = null
}
