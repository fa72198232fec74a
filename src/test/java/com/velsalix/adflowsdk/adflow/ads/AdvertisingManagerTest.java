package com.velsalix.adflowsdk.adflow.ads;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingManagerTest {
    @Test
    public void withoutPlayServicesTheIdIsNullOnTheMainThread() {
        boolean[] answered = new boolean[2];
        String[] id = {"not answered"};
        AdvertisingManager.retrieveGAIDIfAvailable(RuntimeEnvironment.getApplication(), gaid -> {
            answered[0] = true;
            answered[1] = Looper.myLooper() == Looper.getMainLooper();
            id[0] = gaid;
        });
        StandIn.await(() -> answered[0]);

        assertTrue(answered[1]);
        assertNull(id[0]);
        assertNull(AdvertisingManager.getGAID());
    }
}
