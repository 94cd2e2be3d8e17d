package com.garronex.dispatch

import com.garronex.dispatch.data.Incident

/** Row click that opens a specific incident's Detail. */
internal class HomeIncidentClick(
    private val onOpenIncident: (String) -> Unit,
    private val inc: Incident,
) : () -> Unit {
    /**
     * Calls [onOpenIncident] with the captured [inc]'s id.
     */
    override fun invoke() {
        // inc is fixed at construction, so the click always opens that row's id.
        onOpenIncident(inc.id)
    }
}
