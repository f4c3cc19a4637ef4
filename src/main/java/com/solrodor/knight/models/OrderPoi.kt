/*
 * Serializable, mutable address point whose coordinates default to 0.0 and whose text fields all
 * default to empty strings.
 */
package com.solrodor.knight.models

import java.io.Serializable

class OrderPoi : Serializable {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /**
     * The sample value is a short code, while city and district samples are full names.
     */
    var province: String = ""//BJ
    var city: String = ""//北京市
    var type_name: String = ""//小区
    var name: String = ""
    var district: String = ""//朝阳区
    var short_address: String = ""
    var source: String = "" //来源
    var type_code: String = "" //类型代码
    var city_id: String = "" //城市id
    var address: String = ""
    var city_code: String = "" //城市代码
    var id: String = "" //地址id
}
