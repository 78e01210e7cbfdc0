package com.belmetor.money.make.cash;

import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.util.DeviceUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: wait for the app's network answers, and a signed-in user. */
public final class TestSupport {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    private TestSupport() {
    }

    public static BackendServer backend() {
        return TestApplicationState.backend;
    }

    /** Idles the main looper until the condition holds (the app answers on other threads). */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 200; i++) {
                shadowOf(getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(25);
            }
            shadowOf(getMainLooper()).idle();
            assertTrue("condition not met in time", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A fresh email and device id for each user, as the backend binds one account to a device. */
    public static String newEmail() {
        return "user" + COUNTER.incrementAndGet() + "-" + System.nanoTime() + "@example.com";
    }

    /** Signs a new user up through the app's own User.signUp, so the app holds its tokens. */
    public static String signedInUser() {
        final String email = newEmail();
        DeviceUtils.setDeviceId("device-" + email);
        final boolean[] done = new boolean[1];
        User.getInstance().signUp(ApplicationState.getAppContext(), email, "secret1", new IDataResponseEventListener() {
            @Override
            public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
                done[0] = true;
            }

            @Override
            public void onError(NetworkManager.RequestId requestId, String errorMsg) {
                throw new AssertionError(errorMsg);
            }
        });
        waitFor(() -> done[0]);
        return email;
    }
}
