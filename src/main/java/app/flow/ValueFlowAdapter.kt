/*
 * Returns the one wrapped upstream listener for every Source and ignores its argument.
 */
package app.flow

import events.Listener
import events.Source

internal class ValueFlowAdapter(
    private val upstream: Listener.Default
) : Listener.Factory {
    override fun create(it: Source): Listener {
        return upstream
    }
}
