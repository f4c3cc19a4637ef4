/*
 * Holds an order count, a total amount and an IncomeItemDetail list; order_list has no default and
 * must be passed.
 */
package com.solrodor.knight.models

import java.util.ArrayList

data class IncomeHomeDetailModel(var order_num: String? = "",
                                 var total_amount: String? = "",
                                 var order_list: ArrayList<IncomeItemDetail>?
)
