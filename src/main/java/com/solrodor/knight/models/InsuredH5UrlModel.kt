/*
 * Carries one H5 URL string, which defaults to empty when not given.
 */
package com.solrodor.knight.models

data class InsuredH5UrlModel(val insured_h5_url: String = "")
