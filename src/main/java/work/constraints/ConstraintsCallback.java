/*
 * Its two methods mirror ConstraintController.ConstraintListener, and each takes work spec ids as
 * a list of strings.
 */
package work.constraints;

import java.util.List;

/**
 * Hears from WorkConstraintsTracker which work specs have all their constraints met and which
 * have some constraint unmet.
 */
public interface ConstraintsCallback {

    void onAllConstraintsMet(List<String> workSpecIds);

    void onConstraintsUnmet(List<String> workSpecIds);
}
