/*
 * ConstraintController hands every broadcast-triggered reread to execute.
 */
package work.executor;

/**
 * Runs the constraint controllers' work when the device state changes, off the thread the
 * change was broadcast on if the implementation chooses.
 */
public interface TaskExecutor {

    void execute(Runnable task);
}
