/*
 * Holds one business record for kotlinx.serialization, with a default for every property so
 * decoding tolerates missing fields.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpBusiness(
    val id: String = "",
    val name: String = "",
    val legalName: String? = null,
    val taxId: String? = null,
    val lineOfBusiness: String? = null,
    val city: String? = null,
    val country: String? = null,
    val status: String = "ACTIVE",
    val hasAccessPin: Boolean = false,
    val erpMembership: MembershipInfo = MembershipInfo(),
    val tabConfig: TabConfig? = null,
    val enabledModules: List<String> = emptyList(),
    val customerPointsProgram: CustomerPointsProgram? = null
) {
    /**
     * Getter without a backing field, so it is not serialized; it returns id, which is empty when
     * none was decoded.
     */
    val stableId: String get() = id
}
