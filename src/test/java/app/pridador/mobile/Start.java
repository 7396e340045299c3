package app.pridador.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Démarrage de l'appli : lance MainActivity sous Robolectric, avec le stand-in de stubs/
 * sur 127.0.0.1:7777 comme site de téléchargement, et affiche ce que montre l'écran.
 * Lancé par `mvn test -Dtest=Start` (hors des tests par défaut).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        HttpServer site = StandIn.serve("127.0.0.1", 7777);
        System.setProperty("pridador.updHost", "http://127.0.0.1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("updUrl", "http://127.0.0.1:7777/downloads.json")).setup().get();
        until(() -> shadowOf(a.web).getLastLoadedUrl() != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, shadowOf(a.web).getLastLoadedUrl()); // page chargée
        System.out.println(screen(a));
        site.stop(0);
    }

    /** Fait tourner la boucle principale jusqu'à ce que ok soit vrai (20 s au plus). */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
    }

    static List<String> buttons(MainActivity a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.btns.getChildCount(); i++) l.add(((Button) a.btns.getChildAt(i)).getText().toString());
        return l;
    }

    static String screen(MainActivity a) {
        StringBuilder o = new StringBuilder("WebView " + (a.web.getVisibility() == View.VISIBLE ? "visible" : "masquée")
                + " : " + shadowOf(a.web).getLastLoadedUrl() + "\n");
        if (a.splash.getVisibility() == View.VISIBLE) {
            o.append("Écran d'attente : ").append(a.msg.getText()).append("\n").append(buttons(a)).append("\n");
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) o.append("Dialogue : ").append(shadowOf(d).getTitle()).append("\n");
        return o.toString();
    }
}
