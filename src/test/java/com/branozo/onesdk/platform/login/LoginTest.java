/*
 * Tests LoginController when no login platform is set, driving it through PurchaseActivity's
 * static login calls, plus one case where a platform is injected. setUp builds a PurchaseActivity
 * and reads the not-found string from its resources. The tests expect that string both as the
 * toast text and as the message passed to nativeLoginComplete. The calls complete on the main
 * looper, so each one is followed by idling it before toasts and recorded native calls are
 * checked.
 */
package com.branozo.onesdk.platform.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.branozo.NativeCalls;
import com.branozo.monsters.PurchaseActivity;
import com.branozo.onesdk.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives channel login through PurchaseActivity's static calls. This build packages no channel
 * plug-in, so LoginController takes its path for no platform.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Purchase.class})
public class LoginTest {
    private String _notFound;

    @Before
    public void setUp() {
        NativeCalls.reset();
        // Reading the string from the activity's resources keeps the assertions matching whatever
        // the resource says.
        _notFound = Robolectric.buildActivity(PurchaseActivity.class).setup().get()
                .getString(R.string.onesdk_login_platform_not_found);
    }

    private static void idle() {
        // Runs every task already due on the main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginWithoutPlatformToastsAndReportsFailure() {
        PurchaseActivity.login("guest");
        idle();
        assertEquals(_notFound, ShadowToast.getTextOfLatestToast());
        // The failure arrives as the arguments false, -1, "" and the not-found message.
        assertEquals(Arrays.asList(false, -1, "", _notFound), NativeCalls.last("nativeLoginComplete"));
    }

    @Test
    public void otherCallsWithoutPlatformDoNothingOrAnswerNeutrally() {
        PurchaseActivity.logout();
        idle();
        assertEquals(_notFound, ShadowToast.getTextOfLatestToast());
        // Logout shows the toast but sends no login result.
        assertNull(NativeCalls.last("nativeLoginComplete"));

        assertEquals("", PurchaseActivity.whereAPKForm());
        assertFalse(PurchaseActivity.exitGame());

        // Comparing the toast count before and after shows that openBBS and initStatistic show no
        // toast.
        int toasts = ShadowToast.shownToastCount();
        PurchaseActivity.openBBS();
        PurchaseActivity.initStatistic();
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(NativeCalls.last("nativeLoginComplete"));
    }

    @Test
    public void inviteFriendsGoesToTheChannelsPlatform() {
        final String[] invited = new String[1];
        // Puts an anonymous LoginPlatform into the controller's private platform field; only
        // inviteFriends does anything, storing the ext it receives.
        ReflectionHelpers.setField(LoginController.getInstance(), "platform", new LoginPlatform(null, null) {
            @Override
            protected void login(String ext) {
            }

            @Override
            protected void logout() {
            }

            @Override
            protected void inviteFriends(String ext) {
                invited[0] = ext;
            }
        });
        LoginController.getInstance().inviteFriends("{\"friend\":\"f1\"}");
        // The ext string reaches the platform unchanged.
        assertEquals("{\"friend\":\"f1\"}", invited[0]);
    }
}
