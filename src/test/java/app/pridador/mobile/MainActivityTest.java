package app.pridador.mobile;

import static app.pridador.mobile.Start.buttons;
import static app.pridador.mobile.Start.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 2, 4, 5, 6 et 8, contre le stand-in du PC sur 127.0.0.1:7777. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * No trailing slash: the app is expected to load PC + "/" and to store exactly this string
     * under "base".
     */
    static final String PC = "http://127.0.0.1:7777";
    /**
     * Shared by every test in the class; UpdateTest binds the same port, so each class must stop
     * its server before the next one starts.
     */
    static HttpServer pc;

    @BeforeClass public static void up() throws Exception {
        pc = StandIn.serve("127.0.0.1", 7777);
        // A reachable server whose manifest name is not Pridador's, so a saved base of PC +
        // "/autre" must fall back to the cloud page.
        serve(pc, "/autre/manifest.webmanifest", "{\"name\": \"Autre appli\"}");
    }
    /**
     * stop(0) closes at once without waiting for open exchanges.
     */
    @AfterClass public static void down() { pc.stop(0); }

    /** Ajoute au stand-in une réponse propre au test. */
    static void serve(HttpServer s, String path, String body) {
        // Encoded outside the handler so the length sent is a byte count: "é" is one char but two
        // UTF-8 bytes.
        byte[] b = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // createContext matches the longest path prefix, so this wins over StandIn's "/" context;
        // registering the same path twice throws IllegalArgumentException.
        s.createContext(path, x -> { x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });
    }
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("pridador", Context.MODE_PRIVATE); }

    /** Lance l'appli avec ce PC enregistré (ou aucun) et attend la première page ; pas de vérif de mise à jour. */
    static ActivityController<MainActivity> launch(String base) throws Exception {
        // Setting updAt to now makes the update check look recent, so no offer dialog appears.
        // commit() writes synchronously, before the activity reads the values. putString with null
        // removes "base", which gives the no-PC case.
        prefs().edit().putString("base", base).putLong("updAt", System.currentTimeMillis()).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The first load may wait on a background probe. until gives up silently after about 20 s,
        // and the assertions then fail.
        until(() -> url(c.get()) != null);
        return c;
    }
    /**
     * Null before any loadUrl; this is the last URL requested, not the page the WebView ended on.
     */
    static String url(MainActivity a) { return shadowOf(a.web).getLastLoadedUrl(); }
    static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers isForMainFrame with the flag and every other method with the Uri. That
        // only suits getUrl; a call expecting another type would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }
    /**
     * Returns the client's answer for a main-frame link: true means the app handled the URL itself
     * and the WebView must not load it.
     */
    static boolean navigate(MainActivity a, String url) { return shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, request(url, true)); }

    @Test public void opensTheSavedPcShownAtPageFinished() throws Exception {
        MainActivity a = launch(PC).get();
        assertEquals(PC + "/", url(a));
        assertEquals("Connexion…", a.msg.getText().toString());
        // The user agent must keep the WebView default and append this suffix.
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" PridadorApp/1.0"));
        // Robolectric's WebView loads nothing, so page-finished is fired by hand; only then should
        // the splash give way.
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, PC + "/");
        assertEquals(View.VISIBLE, a.web.getVisibility());
        assertEquals(View.GONE, a.splash.getVisibility());
    }

    @Test public void opensOnlineWithoutPcOrWhenTheSavedOneIsNotPridador() throws Exception {
        assertEquals(MainActivity.CLOUD + "/m/", url(launch(null).get()));
        assertEquals(MainActivity.CLOUD + "/m/", url(launch(PC + "/autre").get())); // une autre appli
    }

    @Test public void mainFrameErrorShowsOfflineScreenAndRetryStartsAgain() throws Exception {
        MainActivity a = launch(PC).get();
        // The error is on a sub-resource, with a null WebResourceError; it must not switch to the
        // offline screen.
        shadowOf(a.web).getWebViewClient().onReceivedError(a.web, request(PC + "/x.png", false), null);
        assertEquals("Connexion…", a.msg.getText().toString()); // une ressource secondaire ne compte pas
        shadowOf(a.web).getWebViewClient().onReceivedError(a.web, request(PC + "/", true), null);
        assertTrue(a.msg.getText().toString().startsWith("Pas de connexion"));
        assertEquals(List.of("Réessayer", "Mon PC sur le Wi-Fi"), buttons(a));
        // onPageFinished also fires for the error page; while failed, the splash must stay shown.
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, PC + "/");
        assertEquals(View.VISIBLE, a.splash.getVisibility()); // la page d'erreur ne s'affiche pas
        a.btns.getChildAt(0).performClick();
        assertEquals("Connexion…", a.msg.getText().toString());
        // failed clears only once the retry reaches the PC again.
        until(() -> !a.failed);
        assertEquals(PC + "/", url(a));
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, PC + "/");
        assertEquals(View.GONE, a.splash.getVisibility());
    }

    @Test public void qrCodePinIsSentOnceTheSavedPcAnswers() throws Exception {
        MainActivity a = launch(PC).get();
        // The scheme link is consumed; its six-digit pin waits in pendingPin until the saved PC
        // answers, then is loaded as a query and cleared.
        assertTrue(navigate(a, "pridador-app://wifi?pin=123456"));
        assertEquals("Recherche de ton PC sur le Wi-Fi…", a.msg.getText().toString());
        until(() -> url(a).endsWith("pin=123456"));
        assertEquals(PC + "/?pin=123456", url(a));
        assertNull(a.pendingPin);
        // With five digits the link is still consumed, but no pin is kept, and the plain base URL
        // is loaded again.
        assertTrue(navigate(a, "pridador-app://wifi?pin=12345")); // pas 6 chiffres : ignoré
        assertNull(a.pendingPin);
        until(() -> url(a).equals(PC + "/"));
        assertEquals(PC + "/", url(a));
    }

    /** Ouvre le dialogue « Adresse de ton PC » et rend son champ. */
    static EditText addressField(MainActivity a) {
        // Robolectric keeps the most recent AlertDialog, which is the one manual() just showed.
        a.manual();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Adresse de ton PC", shadowOf(d).getTitle().toString());
        // The field must be the first child of the dialog's custom view, or this cast fails.
        return (EditText) ((FrameLayout) shadowOf(d).getView()).getChildAt(0);
    }
    static void typeAddress(MainActivity a, String text) {
        addressField(a).setText(text);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    }
    /**
     * idle() runs what the click posted to the main looper, so the handler's effects are visible
     * on return.
     */
    static void click(AlertDialog d, int which) { d.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void addressTypedByHandGetsSchemeAndPortThenConnects() throws Exception {
        MainActivity a = launch(null).get();
        // An empty field changes nothing: the message stays as launched.
        typeAddress(a, "");
        assertEquals("Connexion…", a.msg.getText().toString()); // champ vide : rien
        typeAddress(a, " 127.0.0.1// ");
        assertEquals("Connexion à ton PC…", a.msg.getText().toString());
        until(() -> !url(a).startsWith(MainActivity.CLOUD));
        assertEquals(PC + "/", url(a));
        assertEquals(PC, prefs().getString("base", null));
        // Reopening the dialog prefills host:port without the scheme.
        assertEquals("127.0.0.1:7777", addressField(a).getText().toString()); // prérempli avec l'hôte enregistré
        // Nothing listens on 7778; the base saved earlier must stay, so a failing address is never
        // stored.
        typeAddress(a, "http://127.0.0.1:7778"); // rien n'y répond
        until(() -> a.msg.getText().toString().startsWith("Pas de connexion"));
        assertTrue(a.msg.getText().toString().startsWith("Pas de connexion"));
        assertEquals(PC, prefs().getString("base", null));
    }

    @Test public void linksUnderTheHostStayAndOthersOpenOutside() throws Exception {
        MainActivity a = launch(PC).get();
        // A link on the PC's own host stays in the WebView (false).
        assertFalse(navigate(a, PC + "/projets"));
        // Any other host is handed to the system as an ACTION_VIEW intent.
        assertTrue(navigate(a, "https://example.org/doc"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/doc", out.getDataString());
    }

    @Test public void backGoesBackInTheWebViewElseLeaves() throws Exception {
        MainActivity a = launch(PC).get();
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, PC + "/");
        shadowOf(a.web).setCanGoBack(true);
        a.onBackPressed();
        // With history, back calls goBack once and keeps the activity open.
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.web).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void cookiesAreSavedEveryFourSecondsOnlyInFront() throws Exception {
        ActivityController<MainActivity> c = launch(PC);
        MainActivity a = c.get();
        // Nine seconds spans two four-second periods, so a callback still queued shows it reposts
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(a.ui.hasCallbacks(a.saveCookies));
        // pause() must remove the pending save.
        c.pause();
        assertFalse(a.ui.hasCallbacks(a.saveCookies));
    }
}
