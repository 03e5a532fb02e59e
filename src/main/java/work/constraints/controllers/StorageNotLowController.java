/*
 * Picks specs with requiresStorageNotLow. readState measures the data partition with StatFs on
 * every call, and the storage low and ok broadcasts only trigger a new measurement.
 */
package work.constraints.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import model.WorkSpec;
import work.executor.TaskExecutor;

/**
 * Holds work that needs storage not low while the data partition has less free space than 10% of
 * its size or 500 MB, whichever is smaller. StatFs gives the space; the device's storage low / ok
 * broadcasts tell when to read it again.
 */
public class StorageNotLowController extends ConstraintController<Boolean> {

    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes.
     */
    private static final long LOW_BYTES_CAP = 500L * 1024 * 1024;

    public StorageNotLowController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    protected boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresStorageNotLow;
    }

    /** True when storage is not low. */
    @Override
    protected Boolean readState(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The threshold is the smaller of a tenth of the partition and the cap. A 64 GiB partition
        // gives 6.4 GiB against 500 MiB, so the threshold is 500 MiB; a 2 GiB partition gives
        // about 205 MiB. Free space equal to the threshold counts as not low.
        return stat.getAvailableBytes() >= Math.min(stat.getTotalBytes() / 10, LOW_BYTES_CAP);
    }

    @Override
    protected boolean isConstrained(Boolean storageNotLow) {
        return !storageNotLow;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        return filter;
    }
}
