// Stand-in: the call that an events.Listener.Factory is given (see events.Listener).
package events

interface Source
