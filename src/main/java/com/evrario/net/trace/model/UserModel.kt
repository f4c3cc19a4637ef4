/*
 * Describes the device, carrier and location as plain strings, each empty by default.
 */
package com.evrario.net.trace.model

class UserModel {
    var cuid: String = ""
    var model: String = ""
    var isp: String = ""
    var os: String = ""
    var province: String = ""
    var city: String = ""
    var loc_lat: String = ""
    var loc_lng: String = ""
    var address: String = ""
    /**
     * Writes one "label: value" line per field, with a space before each newline; the coordinates
     * use the short labels lat and lng.
     */
    override fun toString(): String {
        return "cuid: $cuid \n" +
                "model: $model \n" +
                "isp: $isp \n" +
                "os: $os \n" +
                "province: $province \n" +
                "city: $city \n" +
                "lat: $loc_lat \n" +
                "lng: $loc_lng \n" +
                "address: $address \n"
    }
}
