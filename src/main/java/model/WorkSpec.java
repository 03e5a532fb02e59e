package model;

/**
 * A piece of work, known by its id, with the device state it needs before it may run.
 */
public class WorkSpec {

    public enum NetworkType { NOT_REQUIRED, CONNECTED, UNMETERED, NOT_ROAMING, METERED }

    public final String id;
    public final NetworkType requiredNetworkType;
    public final boolean requiresBatteryNotLow;
    public final boolean requiresCharging;
    public final boolean requiresStorageNotLow;

    public WorkSpec(String id, NetworkType requiredNetworkType, boolean requiresBatteryNotLow,
                    boolean requiresCharging, boolean requiresStorageNotLow) {
        this.id = id;
        this.requiredNetworkType = requiredNetworkType;
        this.requiresBatteryNotLow = requiresBatteryNotLow;
        this.requiresCharging = requiresCharging;
        this.requiresStorageNotLow = requiresStorageNotLow;
    }
}
