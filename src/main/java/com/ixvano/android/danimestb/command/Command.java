/*
 * Base for operations that end by handing a CommandResult to one listener. execute runs perform; a
 * QuitException ends it quietly, and any other Exception becomes fail. Subclasses finish by
 * calling succeed (code 1), complete (code -1, after the onComplete hook), abort (code -1, marked
 * cancelled) or fail (code 3, after onFailed). Each of these updates isActive and notifies the
 * listener if one is set. A single static slot can hold one command to run or abort later.
 */
package com.ixvano.android.danimestb.command;

import androidx.annotation.NonNull;

import java.util.Arrays;

public abstract class Command {

    public static interface CommandListener {

        void onResult(CommandResult result);

    }

    public static class CommandResult {

        // 1 = success, 2 = aborted via abortCurrent(), 3 = failure, -1 = finished without success
        private int resultCode;
        private Exception exception;
        private boolean cancelled;

        private Object[] args;

        public CommandResult(int resultCode) {
            this.resultCode = resultCode;
        }

        static void setArgs(CommandResult result, Object[] args) {
            result.args = args;
        }

        static void markCancelled(CommandResult result) {
            result.cancelled = true;
        }

        static void setFailure(CommandResult result, Exception e) {
            result.resultCode = 3;
            result.exception = e;
        }

        /**
         * A missing args array or an index past its end gives null rather than throwing.
         */
        public final Object arg(int index) {
            if (args == null || index >= args.length) {
                return null;
            } else {
                return args[index];
            }
        }

        /**
         * Always reads argument 1, where ServiceBindCommand puts its bound flag; any value that is
         * not a Boolean gives false.
         */
        public final boolean booleanArg() {
            Object value = arg(1);
            if (!(value instanceof Boolean)) {
                return false;
            }
            return ((Boolean) value).booleanValue();
        }

        public final String stringArg(int index) {
            Object value = arg(index);
            if (!(value instanceof String)) {
                return null;
            }
            return (String) value;
        }

        public final Object[] getArgs() {
            return args;
        }

        public final Exception getException() {
            return exception;
        }

        /**
         * Returns null here; Request's result type overrides it with a network summary.
         */
        public String describe() {
            return null;
        }

        /**
         * True only for results made by abortCurrent, the one place that uses code 2.
         */
        public final boolean isWarning() {
            return resultCode == 2;
        }

        public final boolean isSuccess() {
            return resultCode == 1;
        }

        public final boolean isCancelled() {
            return cancelled;
        }

        @NonNull
        @Override
        public final String toString() {
            return "ResultCode=" + resultCode + " exception:" + exception + " args:" +
                    Arrays.toString(args);
        }

    }

    public class CommandException extends Exception {

    }

    /**
     * Thrown from perform to stop quietly: execute catches it and reports nothing to the listener.
     */
    public class QuitException extends CommandException {

    }

    protected Command(CommandListener listener) {
        this.listener = listener;
    }

    public final void execute() {
        try {
            // The inner catch must come first, because QuitException is itself an Exception and
            // the outer block would otherwise turn it into a failure.
            try {
                System.currentTimeMillis();
                toString();

                perform();

            } catch (QuitException e) {
                toString();

            }

        } catch (Exception e) {
            // Runtime errors from perform land here too, so a throwing command reports code 3 with
            // the exception and no args.
            fail(e);

        }
    }

    /**
     * Replaces the constructor's listener; CommandQueue uses this to receive each queued command's
     * result itself.
     */
    public final void start(CommandListener listener) {
        this.listener = listener;
        execute();
    }

    protected CommandResult newResult(int resultCode) {
        return new CommandResult(resultCode);
    }

    protected abstract void perform() throws QuitException;

    public final void fail(Exception exception, Object... args) {
        // fail, complete and abort clear isActive and succeed sets it; Request reads the flag
        // after parsing to decide whether to save cache info.
        isActive = false;
        toString();

        CommandResult result = newResult(3);
        CommandResult.setFailure(result, exception);
        CommandResult.setArgs(result, args);

        onFailed();
        if (listener != null) {
            listener.onResult(result);
        }
    }

    protected void onFailed() {

    }

    public final void abort(Object... args) {
        toString();

        isActive = false;

        // Cancellation shows in the flag, not the code, which stays -1 as with complete.
        // CommandQueue stops on it. Unlike complete, abort runs no hook.
        CommandResult result = newResult(-1);
        CommandResult.markCancelled(result);
        CommandResult.setArgs(result, args);

        if (listener != null) {
            listener.onResult(result);
        }
    }

    public final void complete(Object... args) {
        isActive = false;
        toString();

        CommandResult result = newResult(-1);
        CommandResult.setArgs(result, args);
        onComplete(result);
        if (listener != null) {
            listener.onResult(result);
        }
    }

    protected void onComplete(CommandResult result) {

    }

    public final void succeed(Object... args) {
        isActive = true;
        System.currentTimeMillis();
        toString();

        // Unlike the other outcomes, success calls no subclass hook before notifying the listener.
        CommandResult result = newResult(1);
        CommandResult.setArgs(result, args);

        if (listener != null) {
            listener.onResult(result);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    protected boolean isActive = true;

    private CommandListener listener;

    /**
     * Holds at most one pending command; setCurrent overwrites any earlier one without notifying
     * it.
     */
    private static Command current;
    
    protected static void setCurrent(Command argCurrent) {
        current = argCurrent;
    }

    public static void runCurrent() {
        if (current != null) {
            Command command = current;
            // Cleared before execute, so the command can install a new current during its run
            // without that command being wiped.
            current = null;
            command.execute();
        }
    }

    public static void abortCurrent() {
        if (current != null) {
            Command command = current;
            current = null;
            Object[] args = new Object[0];
            command.isActive = false;
            command.toString();
            // Reports code 2 with empty args and runs onComplete, but the result is not marked
            // cancelled, so a CommandQueue moves on to its next command.
            CommandResult result = command.newResult(2);
            CommandResult.setArgs(result, args);
            command.onComplete(result);
            if (command.listener != null) {
                command.listener.onResult(result);
            }
        }
    }

}
