/*
 * Callbacks the presenter uses to deliver successful bind responses.
 */
package com.solrodor.knight.supplier.view

import com.solrodor.knight.net.MotherModel

interface AgreementView {
    fun onSupplierBound(model: MotherModel<String>)

    fun onSignAgreementBound(model: MotherModel<Boolean>)
}
