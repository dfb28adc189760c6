// Stand-in: the call-event listener types that app.flow.ValueFlowAdapter names; no served library
// gives them under these names. Only the members it uses.
package events

abstract class Listener {
    fun interface Factory {
        fun create(it: Source): Listener
    }

    open class Default : Listener()
}
