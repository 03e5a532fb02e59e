/*
 * Keeps one constrained flag for the whole matching set. replace rebuilds the set and reads the
 * state once, the receiver triggers a reread on each broadcast, and notifyListener reports the
 * whole set as met or unmet. All fields change under the controller's lock, and the listener is
 * called only after that lock is released. The receiver is registered only while the set is
 * non-empty, and reset drops the set and unregisters without notifying.
 */
package work.constraints.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import model.WorkSpec;
import work.executor.TaskExecutor;

/**
 * Tracks one constraint for the work specs that need it. While some spec needs it, the controller
 * listens for the broadcasts that tell of a change of the device state, rereads the state on the
 * task executor and tells its listener when the constraint comes to hold or stops holding.
 *
 * @param <T> the device state the constraint is read from
 */
public abstract class ConstraintController<T> {

    public interface ConstraintListener {

        void onAllConstraintsMet(List<String> workSpecIds);

        void onConstraintsUnmet(List<String> workSpecIds);
    }

    private final Context context;
    private final TaskExecutor taskExecutor;
    /**
     * Holds ids in the order replace received them; a spec passed twice appears twice.
     */
    private final List<String> matchingWorkSpecIds = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the thread the broadcast is delivered on, which is the main thread
            // when no handler is given. The reread is therefore handed to the executor.
            taskExecutor.execute(ConstraintController.this::onStateChanged);
        }
    };
    private ConstraintListener listener;
    /**
     * Makes register and unregister each happen once, however often replace and reset are called.
     */
    private boolean tracking;
    private boolean constrained;

    protected ConstraintController(Context context, TaskExecutor taskExecutor) {
        this.context = context;
        this.taskExecutor = taskExecutor;
    }

    /** True when the work spec needs this controller's constraint. */
    protected abstract boolean hasConstraint(WorkSpec workSpec);

    /** Reads the device's current state through Android's services; never null. */
    protected abstract T readState(Context context);

    /** True when the constraint does not hold in this state. */
    protected abstract boolean isConstrained(T state);

    /** The broadcasts sent when the state may have changed. */
    protected abstract IntentFilter getIntentFilter();

    /** True when the work spec needs this constraint and it does not hold now. */
    public synchronized boolean isConstrained(String workSpecId) {
        return constrained && matchingWorkSpecIds.contains(workSpecId);
    }

    public void setListener(ConstraintListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
        // Reports the current state at once, so a listener set after replace still hears it. With
        // no ids or a null listener, nothing is sent.
        notifyListener();
    }

    public void replace(Iterable<WorkSpec> workSpecs) {
        synchronized (this) {
            matchingWorkSpecIds.clear();
            for (WorkSpec workSpec : workSpecs) {
                if (hasConstraint(workSpec)) {
                    matchingWorkSpecIds.add(workSpec.id);
                }
            }
            if (matchingWorkSpecIds.isEmpty()) {
                stopTracking();
            } else {
                startTracking();
                // The state is read after registering. A change before registration is caught by
                // this read, and a later one brings a broadcast.
                constrained = isConstrained(readState(context));
            }
        }
        // Notifies even when the state is unchanged, because the set of ids may have changed.
        notifyListener();
    }

    /**
     * Sends no notification and leaves constrained as it was; the next replace reads the state
     * again.
     */
    public synchronized void reset() {
        matchingWorkSpecIds.clear();
        stopTracking();
    }

    private void onStateChanged() {
        synchronized (this) {
            boolean now = isConstrained(readState(context));
            // Only a flip is reported. A battery level broadcast that keeps charging true sends
            // nothing.
            if (now == constrained) {
                return;
            }
            constrained = now;
        }
        notifyListener();
    }

    // The listener is called outside this controller's lock: it takes the tracker's lock, which
    // is held while the tracker calls into the controllers.
    private void notifyListener() {
        ConstraintListener target;
        List<String> workSpecIds;
        boolean unmet;
        synchronized (this) {
            if (listener == null || matchingWorkSpecIds.isEmpty()) {
                return;
            }
            target = listener;
            // The listener gets a copy, so it may keep the list while replace clears and refills
            // the set.
            workSpecIds = new ArrayList<>(matchingWorkSpecIds);
            unmet = constrained;
        }
        if (unmet) {
            target.onConstraintsUnmet(workSpecIds);
        } else {
            target.onAllConstraintsMet(workSpecIds);
        }
    }

    private void startTracking() {
        if (!tracking) {
            context.registerReceiver(receiver, getIntentFilter());
            tracking = true;
        }
    }

    private void stopTracking() {
        if (tracking) {
            context.unregisterReceiver(receiver);
            tracking = false;
        }
    }
}
