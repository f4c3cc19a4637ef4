package com.evrario.pass.resource

import com.evrario.pass.R

/**
 * Symbolic aliases of the pass module's string resources, used by name only.
 */
object StringIds {
    const val json_error = R.string.json_error
    const val network_error = R.string.network_error
    const val network_trust_error = R.string.network_trust_error
}
