/*
 * Picks specs whose required network type is CONNECTED. It holds them while NetworkState reports
 * no connected active network, and reads the state again on each connectivity broadcast.
 */
package work.constraints.controllers;

import android.content.Context;
import android.content.IntentFilter;

import model.WorkSpec;
import work.executor.TaskExecutor;

/**
 * Holds work that needs a network until the device is connected.
 */
public class NetworkConnectedController extends ConstraintController<NetworkState> {

    public NetworkConnectedController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    protected boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiredNetworkType == WorkSpec.NetworkType.CONNECTED;
    }

    @Override
    protected NetworkState readState(Context context) {
        return NetworkState.read(context);
    }

    @Override
    protected boolean isConstrained(NetworkState state) {
        // Any connected network meets it, metered or roaming.
        return !state.connected;
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return NetworkState.changes();
    }
}
