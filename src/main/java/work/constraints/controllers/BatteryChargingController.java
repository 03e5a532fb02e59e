/*
 * Reads charging from the sticky battery broadcast for specs with requiresCharging. readState only
 * fetches the last such intent. ConstraintController registers a real receiver on the same filter
 * to hear later changes, and isConstrained simply inverts the reading.
 */
package work.constraints.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import model.WorkSpec;
import work.executor.TaskExecutor;

/**
 * Holds work that needs the device charging until the battery reports charging or full, read
 * from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryChargingController extends ConstraintController<Boolean> {

    public BatteryChargingController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    protected boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresCharging;
    }

    /** True when charging; false also when the battery state is unknown. */
    @Override
    protected Boolean readState(Context context) {
        // A null receiver registers nothing. The call only returns the sticky intent, or null when
        // none has been sent.
        Intent battery = context.registerReceiver(null, getIntentFilter());
        if (battery == null) {
            return false;
        }
        // The default -1 matches neither status, so a missing extra reads as not charging.
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    @Override
    protected boolean isConstrained(Boolean charging) {
        return !charging;
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }
}
