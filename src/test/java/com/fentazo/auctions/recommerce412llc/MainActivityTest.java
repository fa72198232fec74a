/*
 * Checks MainActivity under Robolectric. One test covers the delegate wiring, the presence of
 * FluentAdFlowPackage in MainApplication's packages, and the start sequence up to React Native.
 * The other covers back handling either side of API 31. React Native's native libraries are not
 * loadable here, so create is expected to fail with UnsatisfiedLinkError, and the test asserts on
 * the state at that point.
 */
package com.fentazo.auctions.recommerce412llc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.jalbenix.adflow.widget.FluentAdFlowPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import expo.modules.ReactActivityDelegateWrapper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersTheSplashScreenThenHandsOverToReactNative() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        ReactActivityDelegateWrapper wrapper = (ReactActivityDelegateWrapper) activity.getReactActivityDelegate();
        assertTrue(wrapper.getDelegate() instanceof DefaultReactActivityDelegate);
        assertEquals("main", wrapper.getMainComponentName());

        // getPackages is protected on ReactNativeHost, so it is reached by reflection and made
        // accessible.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<?> packages = (List<?>) getPackages.invoke(new MainApplication().getReactNativeHost());
        assertTrue(packages.stream().anyMatch(p -> p instanceof FluentAdFlowPackage));

        try {
            controller.create();
            // Reached only if create did not throw, which would mean the failure point moved.
            fail("React Native's start needs its native libraries");
        } catch (UnsatisfiedLinkError start) {
            // The splash screen swapped the launch theme for the app's theme before React Native started.
            assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
            // The error must come from ReactActivityDelegate.onCreate. That shows the theme switch
            // happened first and React Native's own start was reached.
            assertTrue(Arrays.stream(start.getStackTrace()).anyMatch(frame ->
                    frame.getClassName().equals("com.facebook.react.ReactActivityDelegate") && frame.getMethodName().equals("onCreate")));
        }
    }

    @Test
    public void backFinishesOnApi31AndLaterAndMovesTheTaskBackBefore() {
        // At the runtime's default SDK level, back finishes the activity.
        MainActivity current = Robolectric.buildActivity(MainActivity.class).get();
        current.invokeDefaultOnBackPressed();
        assertTrue(current.isFinishing());

        MainActivity older = Robolectric.buildActivity(MainActivity.class).get();
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to R (API 30) to take the older branch. finally restores it so later
        // tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            older.invokeDefaultOnBackPressed();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(older.isFinishing());
        // Below API 31, back moves the task to the back instead of finishing.
        assertTrue(shadowOf(older).isTaskMovedToBack());
    }
}
