package app.pridador.mobile;

import static app.pridador.mobile.MainActivityTest.click;
import static app.pridador.mobile.MainActivityTest.prefs;
import static app.pridador.mobile.Start.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Job 7 : mise à jour depuis le stand-in du site de téléchargement (127.0.0.1:7777, via updUrl). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Shared by all tests in the class and stopped after the last one.
     */
    static HttpServer site;

    @BeforeClass public static void up() throws Exception {
        site = StandIn.serve("127.0.0.1", 7777);
        // Set before any activity is built, to the same host as every updUrl below.
        System.setProperty("pridador.updHost", "http://127.0.0.1");
        // 1.0 sits below the 1.1 that the unchanged manifest offers, so no offer is expected.
        variant("/ancienne.json", "version", "1.0");
        // Two characters cannot equal a 64-hex SHA-256, so the APK check must fail.
        variant("/mauvaise-empreinte.json", "sha256", "00");
    }
    @AfterClass public static void down() { site.stop(0); }

    /** Le manifest de téléchargement du stand-in, une valeur changée. */
    static void variant(String path, String key, String value) throws Exception {
        // JSONObject.put returns the same object, so the nested put edits "mobile" in place and
        // the outer put stores it back.
        JSONObject m = new JSONObject(Files.readString(StandIn.WWW.resolve("downloads.json")));
        MainActivityTest.serve(site, path, m.put("mobile", m.getJSONObject("mobile").put(key, value)).toString());
    }

    static ActivityController<MainActivity> launch(String manifest) {
        // setup() runs the lifecycle up to resume, so the check starts on launch.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("updUrl", "http://127.0.0.1:7777" + manifest)).setup();
    }
    static AlertDialog offer() throws Exception {
        // The check is asynchronous; the offer is the most recent dialog once shown.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
    static ShadowPackageManager pm() { return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()); }
    static PackageInstaller installer() { return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller(); }

    @Test public void newerVersionIsDownloadedCheckedAndOffered() throws Exception {
        MainActivity a = launch("/downloads.json").get();
        assertEquals("Pridador Mobile 1.1", shadowOf(offer()).getTitle().toString());
        // The download goes to the cache directory under a name built from the version, and must
        // match the served file byte for byte.
        File apk = new File(a.getCacheDir(), "Pridador-1.1.apk");
        assertArrayEquals(Files.readAllBytes(StandIn.WWW.resolve("Pridador-1.1.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test public void nothingOfferedForAnOlderVersionAWrongSha256OrARecentCheck() throws Exception {
        // updAt is removed before each launch, so the check really runs and the manifest itself
        // must prevent an offer.
        for (String m : new String[]{"/ancienne.json", "/mauvaise-empreinte.json"}) { prefs().edit().remove("updAt").commit(); launch(m); }
        // One hour ago (3600000 ms) still counts as recent, so even the valid manifest is skipped.
        prefs().edit().putLong("updAt", System.currentTimeMillis() - 3600000L).commit();
        launch("/downloads.json");
        // Nothing appears to wait for, so a fixed sleep lets background work finish, then idle()
        // delivers anything posted.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void withoutPermissionAsksForItThenInstallsOnResume() throws Exception {
        ActivityController<MainActivity> c = launch("/downloads.json");
        click(offer(), AlertDialog.BUTTON_POSITIVE);
        Intent ask = shadowOf(c.get()).getNextStartedActivity();
        // Without install permission, accepting opens this app's unknown-sources setting and
        // starts no session.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:app.pridador.mobile", ask.getDataString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Autorise Pridador"));
        assertTrue(installer().getAllSessions().isEmpty());
        pm().setCanRequestPackageInstalls(true);
        // Granting the permission and then pause/resume must start exactly one install session.
        c.pause().resume();
        assertEquals(1, installer().getAllSessions().size());
    }

    @Test public void installResultComesBackThroughOnNewIntent() throws Exception {
        pm().setCanRequestPackageInstalls(true);
        ActivityController<MainActivity> c = launch("/downloads.json");
        click(offer(), AlertDialog.BUTTON_POSITIVE);
        int id = installer().getAllSessions().get(0).getSessionId();
        // Marking the session failed makes its result come back as an ACTION_INSTALL intent, which
        // is fed to onNewIntent.
        shadowOf(installer()).setSessionFails(id);
        Intent result = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_INSTALL, result.getAction());
        c.newIntent(result);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mise à jour annulée"));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status carries the system confirm intent in EXTRA_INTENT; the
        // activity must start it.
        Intent pending = new Intent(MainActivity.ACTION_INSTALL).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        c.newIntent(pending);
        assertEquals(confirm.getAction(), shadowOf(c.get()).getNextStartedActivity().getAction());
        // While paused, the confirm intent is held back and only started on resume.
        c.pause().newIntent(pending);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.resume();
        assertEquals(confirm.getAction(), shadowOf(c.get()).getNextStartedActivity().getAction());
    }

    @Test public void silentUpdateInstallsOnStopWithoutDialog() throws Exception {
        pm().setCanRequestPackageInstalls(true);
        // With this package as its own installer, no dialog is shown and the install waits for
        // onStop.
        pm().setInstallSourceInfo("app.pridador.mobile", "app.pridador.mobile", "app.pridador.mobile");
        ActivityController<MainActivity> c = launch("/downloads.json");
        // ready turns non-null once the update is downloaded and checked.
        until(() -> c.get().ready != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(installer().getAllSessions().isEmpty());
        c.pause().stop();
        assertEquals(1, installer().getAllSessions().size());
    }
}
