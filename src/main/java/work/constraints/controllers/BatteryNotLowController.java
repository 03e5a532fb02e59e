/*
 * Reads the battery-not-low state from the sticky battery broadcast for specs with
 * requiresBatteryNotLow. Any connected charger counts as not low, whatever the level.
 */
package work.constraints.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import model.WorkSpec;
import work.executor.TaskExecutor;

/**
 * Holds work that needs the battery not low while the battery is at or under 15% and the device
 * is unplugged. The state comes from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryNotLowController extends ConstraintController<Boolean> {

    /**
     * A level at exactly 15% still counts as low.
     */
    private static final int LOW_PERCENT = 15;

    public BatteryNotLowController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    protected boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresBatteryNotLow;
    }

    /** True when the battery is not low; false also when the battery state is unknown. */
    @Override
    protected Boolean readState(Context context) {
        Intent battery = context.registerReceiver(null, getIntentFilter());
        if (battery == null) {
            return false;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        boolean plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // Compares level*100 with 15*scale to avoid division. Level 16 of scale 100 gives 1600 >
        // 1500, so not low; level 15 gives 1500, so low. A missing or zero scale reads as low
        // unless plugged.
        return plugged || (scale > 0 && level * 100 > LOW_PERCENT * scale);
    }

    @Override
    protected boolean isConstrained(Boolean batteryNotLow) {
        return !batteryNotLow;
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }
}
