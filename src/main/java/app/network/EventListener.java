/*
 * Callback receiving an event type, a service status, a message and a millisecond timestamp.
 */
package app.network;

import app.model2.ServiceStatus;

public interface EventListener {
    void onEvent(int eventType, ServiceStatus serviceStatus, String message, long epoch_millis);
}
