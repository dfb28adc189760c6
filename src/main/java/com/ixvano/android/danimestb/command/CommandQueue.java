/*
 * Runs queued requests one at a time, each tagged with a service id, and forwards every result to
 * a QueueListener. start records the caller id and launches the head of the queue. Each result
 * starts the next command, until the queue drains or a result is cancelled; either way
 * onQueueEmpty then gets the caller id. The queue becomes the listener of each command it starts.
 */
package com.ixvano.android.danimestb.command;

import com.ixvano.android.danimestb.command.request.Request;

import java.util.LinkedList;


public final class CommandQueue implements Command.CommandListener {

    public interface QueueListener {
        public void onQueueResult(int serviceId, Command.CommandResult result);
        public void onQueueEmpty(int callerId);
    }

    private final QueueListener listener;
    private int callerId;

    /**
     * Raw list holding QueuedCommand entries, taken from the head by runNext.
     */
    private final LinkedList queue = new LinkedList();

    public CommandQueue(QueueListener argListener) {
        listener = argListener;
    }
    private QueuedCommand current;

    private boolean runNext() {
        // Starting an empty queue only sets current to null; onQueueEmpty is not called.
        current = queue.isEmpty() ? null : (QueuedCommand) queue.poll();
        if (current == null) {
            return false;
        } else {
            current.command.start(this);
            return true;
        }
    }

    @Override
    public final void onResult(Command.CommandResult result) {
        // Takes the service id from the command started last, so this result must belong to that
        // command.
        int serviceId = current.serviceId;
        listener.onQueueResult(serviceId, result);
        if (queue.isEmpty()) {
            listener.onQueueEmpty(callerId);

        } else if (result.isCancelled()) {
            // After a cancelled result the remaining entries stay queued, and a later start runs
            // them.
            listener.onQueueEmpty(callerId);

        } else {
            runNext();
        }
    }

    private static final class QueuedCommand {
        private final int serviceId;
        private final Command command;

        QueuedCommand(int argServiceId, Request argCommand) {
            serviceId = argServiceId;
            command = argCommand;
        }
    }

    public final void enqueue(int argServiceId, Request argCommand) {
        QueuedCommand queuedCommand = new QueuedCommand(argServiceId, argCommand);
        queue.offer(queuedCommand);
    }

    public final void start(int argCallerId) {
        callerId = argCallerId;
        runNext();
    }
}
