/*
 * Picks specs whose required network type is NOT_ROAMING and reads the shared NetworkState again
 * on each connectivity broadcast.
 */
package work.constraints.controllers;

import android.content.Context;
import android.content.IntentFilter;

import model.WorkSpec;
import work.executor.TaskExecutor;

/**
 * Holds work that needs a network that is not roaming until the device is connected to one.
 */
public class NetworkNotRoamingController extends ConstraintController<NetworkState> {

    public NetworkNotRoamingController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    protected boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiredNetworkType == WorkSpec.NetworkType.NOT_ROAMING;
    }

    @Override
    protected NetworkState readState(Context context) {
        return NetworkState.read(context);
    }

    @Override
    protected boolean isConstrained(NetworkState state) {
        // Met only when connected and not roaming. Since roaming is false without a connection,
        // the connected check is what holds offline work.
        return !state.connected || state.roaming;
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return NetworkState.changes();
    }
}
