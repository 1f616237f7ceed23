/*
 * Drives MeasurementManager against MeasurementServiceStandIn, which records each service call as
 * a list whose first element is the method name, and checks the order and arguments of those
 * calls. The client runs its work on an ExecutorService held in its executor field, so the tests
 * never read the log directly but poll through callsFor until enough entries appear. setUp clears
 * the shared log and the failure switch under the class lock, the same lock the polling takes, so
 * one test's calls cannot carry over into the next.
 */
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.os.RemoteException;

import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;
import com.renroRix.musicplayer.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeasurementManagerTest {

    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        synchronized (MeasurementServiceStandIn.class) {
            MeasurementServiceStandIn.calls.clear();
            MeasurementServiceStandIn.failNext = false;
        }
    }

    /** The calls that concern the given context, once there are at least n of them (waits up to 5 s). */
    private static List<List<Object>> callsFor(Object context, int n) throws InterruptedException {
        List<List<Object>> mine = new ArrayList<>();
        // Polls every 10 ms until a 5000 ms deadline. Each pass rebuilds the list from scratch so
        // no call is counted twice, and on timeout the last partial list goes into the error
        // message.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            mine.clear();
            synchronized (MeasurementServiceStandIn.class) {
                // A call belongs to the context when its second element is that object.
                // logHealthData entries are kept in every case, because their second element is
                // the level rather than a context.
                for (List<Object> call : MeasurementServiceStandIn.calls)
                    if (call.get(1) == context || call.get(0).equals("logHealthData"))
                        mine.add(call);
            }
            if (mine.size() >= n)
                return mine;
        }
        throw new AssertionError("service calls: " + mine);
    }

    // Launching the home screen initialises the service with the computed params, then reports the screen.
    @Test
    public void launchInitialisesAndReportsScreen() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for two calls, initialize and then setCurrentScreen. The params object is the
        // third element of the initialize entry.
        List<List<Object>> calls = callsFor(home, 2);
        assertEquals("initialize", calls.get(0).get(0));
        InitializationParams params = (InitializationParams) calls.get(0).get(2);
        assertEquals(13001L, params.clientVersion);
        assertEquals(1L, params.serviceVersion);
        assertFalse(params.localServiceNewer);
        assertEquals("MeasurementManager", params.tag);
        assertEquals("app", params.origin);
        assertEquals(lib.app.getPackageName(), params.name);
        assertNull(params.state);
        // The screen report carries the activity, the app_name string as the screen name, and the
        // class name, in that order.
        assertEquals(Arrays.<Object>asList("setCurrentScreen", home, home.getString(R.string.app_name), "MainActivity"), calls.get(1));
    }

    // Rules: origin, name and tag are sent only together; a failed service call goes to the service as level-5 health data and the client goes on;
    // a failed initialisation stops the client, so a screen queued behind it never reaches the service.
    @Test
    public void partialOriginAndFailedCall() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only name is given and origin and tag are null, so under the all-or-nothing rule none of
        // the three reaches the service.
        MeasurementManager client = new MeasurementManager(activity, null, "name", null);
        InitializationParams params = (InitializationParams) callsFor(activity, 1).get(0).get(2);
        assertNull(params.tag);
        assertNull(params.origin);
        assertNull(params.name);

        // failNext makes the next service call fail. The client must turn that failure into one
        // logHealthData entry, which becomes the second recorded call.
        MeasurementServiceStandIn.failNext = true;
        client.setCurrentScreen(activity, "Screen", "Class");
        List<Object> health = callsFor(activity, 2).get(1);
        assertEquals(Arrays.asList("logHealthData", 5, "Error with data collection. Data lost."), health.subList(0, 3));
        assertTrue(health.get(3) instanceof RemoteException);
        assertEquals(Arrays.asList(null, null), health.subList(4, 6));
        // A later call still reaches the service, which shows the client kept running after the
        // failed call.
        client.setCurrentScreen(activity, "Next", "Class");
        assertEquals(Arrays.<Object>asList("setCurrentScreen", activity, "Next", "Class"), callsFor(activity, 3).get(2));

        MeasurementManager failed;
        // failNext is set before construction so that the initialisation is the call that fails.
        // setCurrentScreen is queued while the class lock is still held.
        synchronized (MeasurementServiceStandIn.class) {
            MeasurementServiceStandIn.failNext = true;
            failed = new MeasurementManager(activity, "app", "name", null);
            failed.setCurrentScreen(activity, "Lost", "Class");
        }
        // The executor field is private, so reflection reads it. awaitTermination returning true
        // shows the failed client shut its executor down within 5 s.
        Field executor = MeasurementManager.class.getDeclaredField("executor");
        executor.setAccessible(true);
        assertTrue(((ExecutorService) executor.get(failed)).awaitTermination(5, TimeUnit.SECONDS));
        // Still three entries for this context: the failed initialisation and the queued Lost
        // screen added none, not even health data.
        assertEquals(3, callsFor(activity, 3).size());
    }
}
