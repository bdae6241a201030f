package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * One entry of the overview's per-site performance list. The app reads none of its fields, so
 * every key of the payload is skipped.
 */
@Serializable
class SitePerformanceSummary
