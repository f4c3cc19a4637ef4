/*
 * Insurance summary in which only insurance_id may be null; the other fields are required.
 */
package com.solrodor.knight.models

data class InsuranceModel(val insurance_id: String?,val insurance_faq_url:String,val isexist_nopay:Int)
