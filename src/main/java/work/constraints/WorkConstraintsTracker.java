/*
 * Combines seven per-constraint controllers into one met-or-not answer for each work spec id and
 * reports the result to a single callback. The controllers call back into this tracker.
 * onAllConstraintsMet re-checks each reported id against every controller and forwards only the
 * ids that none of them constrain, while unmet reports pass straight through. replaceWorkSpecs
 * gives the new work specs to every controller, and reset resets each one. All of these methods
 * run under one private lock, so a check never interleaves with a replacement.
 */
package work.constraints;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import logger.Logger;

import model.WorkSpec;

import work.constraints.controllers.BatteryChargingController;
import work.constraints.controllers.BatteryNotLowController;
import work.constraints.controllers.ConstraintController;
import work.constraints.controllers.NetworkConnectedController;
import work.constraints.controllers.NetworkMeteredController;
import work.constraints.controllers.NetworkNotRoamingController;
import work.constraints.controllers.NetworkUnmeteredController;
import work.constraints.controllers.StorageNotLowController;
import work.executor.TaskExecutor;

public class WorkConstraintsTracker implements ConstraintController.ConstraintListener  {

    private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");
    private final ConstraintsCallback listener;
    /**
     * The order is fixed in the constructor; areConstraintsMet stops at the first controller that
     * constrains an id, so this order decides which class name gets logged.
     */
    private final ConstraintController<?>[] controllers;


    /**
     * A private monitor rather than this, so outside code that synchronizes on the tracker does
     * not contend with these methods.
     */
    private final Object lock;

    public WorkConstraintsTracker(  Context context,   TaskExecutor taskExecutor, ConstraintsCallback listener) {

        // The controllers receive the application context, not the context passed in.
        Context appContext = context.getApplicationContext();
        this.listener = listener;
        controllers = new ConstraintController[]{
                new BatteryNotLowController(appContext, taskExecutor),
                new BatteryChargingController(appContext, taskExecutor),
                new StorageNotLowController(appContext, taskExecutor),
                new NetworkUnmeteredController(appContext, taskExecutor),
                new NetworkNotRoamingController(appContext, taskExecutor),
                new NetworkConnectedController(appContext, taskExecutor),
                new NetworkMeteredController(appContext, taskExecutor)
        };
        lock = new Object();

    }

    @Override
    public void onAllConstraintsMet(  List<String> workSpecIds) {
        synchronized (lock) {
            // A controller reporting met speaks only for its own constraint. For example, ids [a,
            // b] where b is still constrained by a network controller are forwarded as [a]. The
            // listener is called even when the list ends up empty.
            List<String> matchingWorkSpecIds = new ArrayList<>();
            for (String workSpecId : workSpecIds) {
                // areConstraintsMet takes the same lock again; Java monitors are reentrant, so
                // this does not block.
                if (areConstraintsMet(workSpecId)) {
                    Logger.get().debug(TAG, String.format("Constraints met for %s", workSpecId));
                    matchingWorkSpecIds.add(workSpecId);
                }
            }

            // Notify our listener of all the WorkSpecs that match.
            if (listener != null) {
                listener.onAllConstraintsMet(matchingWorkSpecIds);
            }
        }
    }


    @Override
    public void onConstraintsUnmet(List<String> workSpecIds) {
        synchronized (lock) {
            if (listener != null) {
                // A single unmet constraint is enough to make an id unmet, so the list is
                // forwarded without re-checking.
                listener.onConstraintsUnmet(workSpecIds);
            }
        }
    }
    public boolean areConstraintsMet( String workSpecId) {
        synchronized (lock) {
            for (ConstraintController<?> controller : controllers) {
                if (controller.isConstrained(workSpecId)) {
                    Logger.get().debug(
                            TAG,
                            String.format(
                                    "Work %s constrained by %s", workSpecId, controller.getClass().getSimpleName()));
                    return false;
                }
            }
        }
        // Also true for an id that no controller constrains, including one that no controller has
        // ever been given.
        return true;
    }

    public void replaceWorkSpecs(  Iterable<WorkSpec> workSpecs) {
        synchronized (lock) {
            for (ConstraintController<?> controller : controllers) {
                // Listeners are cleared on every controller before any replace and restored only
                // after all replaces finish, so this tracker is never registered while some
                // controllers still hold the old work specs.
                controller.setListener(null);
            }
            for (ConstraintController<?> controller : controllers) {
                controller.replace(workSpecs);
            }
            for (ConstraintController<?> controller : controllers) {
                controller.setListener(this);
            }
        }
    }

    /**
     * Holds the lock so a reset cannot interleave with a check or a replacement.
     */
    public void reset() {
        synchronized (lock) {
            for (ConstraintController<?> controller : controllers) {
                controller.reset();
            }
        }
    }

}
