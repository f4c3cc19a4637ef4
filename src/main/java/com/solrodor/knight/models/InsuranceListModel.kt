/*
 * Wraps a read-only list of InsuranceData records in one object.
 */
package com.solrodor.knight.models

data class InsuranceListModel(val insurance_list: List<InsuranceData>)
