/*
 * Pairs a SiteSummary with a flag recording whether it is licensed.
 */
package cl.teldarix.erp.core.model

import cl.teldarix.erp.velnevex.SiteSummary

data class SiteOption(
    val site: SiteSummary,
    val licensed: Boolean
)
