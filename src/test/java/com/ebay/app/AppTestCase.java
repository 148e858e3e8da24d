package com.ebay.app;

import com.ebay.android.frlib.StandardTracking;
import com.ebay.app.networking.NetworkManager;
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
 * once-per-process tracking and network singletons after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startServers() throws Exception {
        startServer();
    }

    /** Starts the stand-in servers (stubs/server) on the port of the app's server setting. */
    public static void startServer() throws Exception {
        StubServer.stop();
        String address = AppHelper.getServerAddress();
        StubServer.start(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
    }

    @After
    public void endProcess() throws Exception {
        Field singleton = StandardTracking.class.getDeclaredField("mSingleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Field network = NetworkManager.class.getDeclaredField("sharedInstance");
        network.setAccessible(true);
        network.set(null, null);
    }
}
