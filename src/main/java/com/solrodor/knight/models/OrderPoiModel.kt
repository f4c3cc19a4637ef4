/*
 * Pairs an old POI id and name with a nullable list of OrderPoi results.
 */
package com.solrodor.knight.models

data class OrderPoiModel(var old_poi_id: String = "", var old_poi_name: String = "", var results: List<OrderPoi>?)
