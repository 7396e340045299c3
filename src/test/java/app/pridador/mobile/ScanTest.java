package app.pridador.mobile;

import static app.pridador.mobile.MainActivityTest.*;
import static app.pridador.mobile.Start.buttons;
import static app.pridador.mobile.Start.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 3 : scan() frappe à toutes les adresses de chaque /24 local, il ne tourne donc que dans
 * l'espace réseau privé de la commande de test (README), où v0 (10.77.0.1/24) est le PC de test.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The base the scan must find and save, without trailing slash.
     */
    static final String HOST = "http://10.77.0.1:7777";

    @BeforeClass public static void insideTheTestNamespace() throws Exception {
        // An up interface other than loopback, v0 or v1 would let the /24 sweep probe a real
        // network, so the whole class fails first.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            assertTrue("scan() ne tourne que dans l'espace réseau de test (README) : " + ni.getName(),
                    !ni.isUp() || ni.isLoopback() || ni.getName().equals("v0") || ni.getName().equals("v1"));
        assertNotNull("v0 (10.77.0.1/24) manque : lancer la commande de test du README", NetworkInterface.getByName("v0"));
    }

    @Test public void searchFindsThePcOnTheWifiAndSavesIt() throws Exception {
        HttpServer pc = StandIn.serve("10.77.0.1", 7777);
        try {
            MainActivity a = launch(null).get();
            a.search();
            // searching stays true until the sweep ends, found or not.
            until(() -> !a.searching);
            assertEquals(HOST + "/", url(a));
            assertEquals(HOST, prefs().getString("base", null));
        } finally { pc.stop(0); }
    }

    @Test public void nothingFoundOffersOnlineRetryAndAddress() throws Exception {
        MainActivity a = launch(PC + "/ailleurs").get(); // le PC enregistré ne répond plus
        a.search();
        until(() -> !a.searching);
        assertTrue(a.msg.getText().toString().startsWith("Je n'ai pas trouvé ton PC."));
        assertEquals(List.of("Utiliser Pridador en ligne", "Rechercher à nouveau", "Entrer l'adresse"), buttons(a));
        // The third button, « Entrer l'adresse », must open the address dialog.
        a.btns.getChildAt(2).performClick();
        assertEquals("Adresse de ton PC", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Clears the URL first, so the cloud URL checked next comes from the online button and not
        // from an earlier fallback load.
        a.web.loadUrl("about:blank");
        a.btns.getChildAt(0).performClick();
        assertEquals(MainActivity.CLOUD + "/m/", url(a));
    }
}
