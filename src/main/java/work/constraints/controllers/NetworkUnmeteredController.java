/*
 * Picks specs whose required network type is UNMETERED and reads the shared NetworkState again on
 * each connectivity broadcast.
 */
package work.constraints.controllers;

import android.content.Context;
import android.content.IntentFilter;

import model.WorkSpec;
import work.executor.TaskExecutor;

/**
 * Holds work that needs an unmetered network until the device is connected to one.
 */
public class NetworkUnmeteredController extends ConstraintController<NetworkState> {

    public NetworkUnmeteredController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    protected boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiredNetworkType == WorkSpec.NetworkType.UNMETERED;
    }

    @Override
    protected NetworkState readState(Context context) {
        return NetworkState.read(context);
    }

    @Override
    protected boolean isConstrained(NetworkState state) {
        // Met only when connected and not metered. Since metered is false without a connection,
        // the connected check is what holds offline work.
        return !state.connected || state.metered;
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return NetworkState.changes();
    }
}
