/*
 * Gives every Robolectric test a fresh StubServer before it runs, on the port taken from the app's
 * server address. After each test it blanks three static singleton fields by reflection, so the
 * next test has to build them again.
 */
package com.ebay.app;

import com.ebay.android.frlib.StandardTracking;
import com.ebay.app.networking.NetworkManager;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * Base of the app's Robolectric tests: starts the stand-in servers before each test and, since
 * Robolectric keeps static state between tests where a phone would start a new process, drops the
 * once-per-process tracking, user manager and network singletons after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startServers() throws Exception {
        startServer();
    }

    /** Starts the stand-in servers (stubs/server) on the port of the app's server setting. */
    public static void startServer() throws Exception {
        // Stopping first means every call, whether from @Before or from StartApp directly, begins
        // from a stopped server.
        StubServer.stop();
        String address = AppHelper.getServerAddress();
        StubServer.start(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
    }

    @After
    public void endProcess() throws Exception {
        clear(StandardTracking.class, "mSingleton");
        clear(UserManager.class, "singleton");
        clear(NetworkManager.class, "sharedInstance");
    }

    private static void clear(Class<?> owner, String staticField) throws Exception {
        // getDeclaredField finds only fields declared on that exact class. setAccessible lets the
        // set go through whatever the field's access is.
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }
}
