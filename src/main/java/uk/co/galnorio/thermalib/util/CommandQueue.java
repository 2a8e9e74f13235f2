package uk.co.galnorio.thermalib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs commands one at a time in submission order, on the main thread. A SyncCommand finishes
 * when execute returns; an AsyncCommand that started keeps the queue waiting until submitNext is
 * called, typically from the callback that delivers its result. Submitting never runs a command
 * in the caller's frame, so a caller may submit while it walks a collection that results change.
 */
public abstract class CommandQueue {

    public enum Status { SUCCEEDED, FAILED, QUEUE_ACCEPTED, QUEUE_REJECTED }

    public interface Command {
        boolean execute();

        void reportStatus(Status status);
    }

    public abstract static class SyncCommand implements Command {
    }

    public abstract static class AsyncCommand implements Command {
    }

    private final Deque<Command> pending = new ArrayDeque<>();
    private boolean waiting = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runner = new Runnable() {
        @Override
        public void run() {
            runPending();
        }
    };

    public synchronized void submit(Command command) {
        pending.add(command);
        command.reportStatus(Status.QUEUE_ACCEPTED);
        handler.post(runner);
    }

    /** Ends the wait for the running asynchronous command and starts the next ones. */
    public synchronized void submitNext() {
        waiting = false;
        handler.post(runner);
    }

    /** Drops every queued command and any wait in progress. */
    public synchronized void reset() {
        waiting = false;
        while (!pending.isEmpty()) {
            pending.poll().reportStatus(Status.QUEUE_REJECTED);
        }
    }

    public synchronized int size() {
        return pending.size();
    }

    private synchronized void runPending() {
        while (!waiting && !pending.isEmpty()) {
            Command command = pending.poll();
            boolean async = command instanceof AsyncCommand;
            waiting = async;
            boolean started = command.execute();
            if (!started && async) {
                // No result will come back for a command that could not start.
                waiting = false;
            }
            command.reportStatus(started ? Status.SUCCEEDED : Status.FAILED);
        }
    }
}
