/*
 * Holds mutable, nullable fields for the income home screen, including dated order counts.
 */
package com.solrodor.knight.models

data class IncomeHomeModel(var today_detail: IncomeHomeDetailModel?,var order_num_list:ArrayList<IncomeTimeData>?,var is_have_reward:Int?,var incomerules_url:String?) {
}
