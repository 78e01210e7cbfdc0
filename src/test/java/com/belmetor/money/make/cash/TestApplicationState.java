/*
 * Starts the local backend server on port 18080, serving from stubs/backend, before the app's own
 * onCreate runs. It also declares the advertising-id service action unbindable. The server lives
 * in a static field that TestSupport.backend() reads, so it is created only while that field is
 * null.
 */
package com.belmetor.money.make.cash;

import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

import backend.BackendServer;

/**
 * The host's part, which Robolectric makes in place of ApplicationState: the backend stand-in runs
 * on this machine before the app starts, and the advertising-id service Facebook's SDK binds to is
 * declared absent, as on a device without Play services.
 */
public class TestApplicationState extends ApplicationState {

    public static BackendServer backend;

    @Override
    public void onCreate() {
        if (backend == null) {
            try {
                // Port 18080 is also the host in ShareTest's invitation deep link.
                backend = new BackendServer(18080, new File("stubs/backend"));
                backend.start();
            } catch (BindException e) {
                // Another Robolectric sandbox of this JVM already serves the port.
            } catch (IOException e) {
                // Any other I/O failure stops the application from starting.
                throw new IllegalStateException(e);
            }
        }
        // Declared before super.onCreate, so any bind to that action during the app's startup is
        // refused.
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
