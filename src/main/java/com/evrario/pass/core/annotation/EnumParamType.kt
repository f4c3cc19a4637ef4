package com.evrario.pass.core.annotation

/**
 * Where a PassParam field travels: FORM in the POST body, QUERY in the URL.
 */
enum class EnumParamType {
    FORM,
    QUERY
}
