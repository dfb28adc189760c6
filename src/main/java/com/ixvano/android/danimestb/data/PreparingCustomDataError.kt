/*
 * Sealed errors whose errorMessage is a numeric code, with "-extraCodes" appended when extraCodes
 * is non-null.
 */
package com.ixvano.android.danimestb.data

sealed class PreparingCustomDataError(
    val errorMessage: String
) : Exception() {
    /**
     * StatusFailedGetKid("5") gives "462-5"; with no argument it gives "462".
     */
    data class StatusFailedGetKid(
        private val extraCodes: String? = null
    ) : PreparingCustomDataError("462" + (extraCodes?.let { "-$it" } ?: ""))
    data class StatusFailedGetCustomData(
        private val extraCodes: String? = null
    ) : PreparingCustomDataError("464" + (extraCodes?.let { "-$it" } ?: ""))
}
