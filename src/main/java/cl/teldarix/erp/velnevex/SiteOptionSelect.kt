/*
 * Adapts a site option into a no-argument callback that hands the option's site to onSelect.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.model.SiteOption

private class SiteOptionSelect(
    private val onSelect: (cl.teldarix.erp.velnevex.SiteSummary) -> Unit,
    private val option: SiteOption
) : Function0<Unit> {
    override fun invoke() {
        onSelect(option.site)
    }
}
