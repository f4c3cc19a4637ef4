/*
 * Records one order's income; only order_id is required, and amount defaults to zero.
 */
package com.solrodor.knight.models

data class IncomeItemDetail(var order_id: String,var order_index: String?, var order_source: String?, var user_address: String?, var amount: Int = 0,var finish_time:Long?,var detail:ArrayList<DetailItemData>?)
