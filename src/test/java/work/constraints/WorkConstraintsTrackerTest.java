/*
 * Checks that WorkConstraintsTracker reports work needing a connected network as unmet while the
 * shadowed ConnectivityManager shows a disconnected network, and as met once a connected one is
 * set and a CONNECTIVITY_ACTION broadcast is delivered. With Runnable::run as the executor,
 * whatever the tracker submits runs at once on the calling thread. The callback collects the
 * reported ids into met and unmet, and the assertions read those lists.
 */
package work.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import model.WorkSpec;

@RunWith(RobolectricTestRunner.class)
// The work code needs no part of the app: a plain Application stands for it.
@Config(application = android.app.Application.class)
public class WorkConstraintsTrackerTest {

    private final List<String> met = new ArrayList<>();
    private final List<String> unmet = new ArrayList<>();

    @Test
    @SuppressWarnings("deprecation")
    public void networkWorkWaitsUntilTheDeviceIsOnline() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, type, subtype, availability and state: an available
        // Wi-Fi network that is disconnected, so the device counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        WorkConstraintsTracker tracker = new WorkConstraintsTracker(context, Runnable::run,
                new ConstraintsCallback() {
                    @Override
                    public void onAllConstraintsMet(List<String> workSpecIds) {
                        met.addAll(workSpecIds);
                    }

                    @Override
                    public void onConstraintsUnmet(List<String> workSpecIds) {
                        unmet.addAll(workSpecIds);
                    }
                });

        tracker.replaceWorkSpecs(Arrays.asList(
                new WorkSpec("upload", WorkSpec.NetworkType.CONNECTED, false, false, false),
                new WorkSpec("sync", WorkSpec.NetworkType.CONNECTED, false, false, false)));
        assertFalse(tracker.areConstraintsMet("upload"));
        // Both ids arrive as unmet right after replaceWorkSpecs, in the order the specs were
        // given.
        assertEquals(Arrays.asList("upload", "sync"), unmet);
        assertTrue(met.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // The connected network is set before the broadcast so that whatever reacts to it reads
        // the new state; idle() then runs the queued delivery on the main looper before the
        // checks.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.areConstraintsMet("upload"));
        assertEquals(Arrays.asList("upload", "sync"), met);
    }
}
