/*
 * Full-screen activity that shows a web app inside a WebView behind a native waiting screen, and
 * keeps its own APK up to date. On launch, start() probes the last saved host on a worker thread
 * and loads it if it answers, otherwise it loads the online address; a deep link or a button runs
 * search(), which tries the saved host and then scans the local /24 networks. The fields base,
 * searching and failed are shared between these loaders and the WebViewClient, which reveals the
 * WebView only after a successful main-frame load. checkUpdate, offerUpdate and install form the
 * update path, and the installer's result comes back through onNewIntent.
 */
package app.pridador.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Charge la PWA Pridador dans une WebView plein écran : l'hôte connu s'il est
 * joignable, sinon la version en ligne. Le PC peut aussi être recherché sur le
 * Wi-Fi (port 7777) ou saisi à la main. Gère aussi les mises à jour de l'APK.
 */
public class MainActivity extends Activity {
    static final String CLOUD = "https://mobile-cloud.example";
    static final int PORT = 7777;
    static final int BG = 0xFF020A12, ACCENT = 0xFF1FB5D6;

    WebView web;
    LinearLayout splash, btns;
    TextView msg;
    ProgressBar spin;
    SharedPreferences prefs;
    String base;               // hôte actuellement chargé
    /**
     * Worker threads never touch views directly; they post their results to the main looper
     * through this handler.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set by search() and cleared by each loader and by offline(); onPageFinished keeps the
     * WebView hidden while it is true, and search() uses it to refuse a second concurrent scan.
     */
    volatile boolean searching;
    boolean failed;            // la dernière navigation main-frame a échoué
    // PIN d'appairage reçu via pridador-app://wifi?pin=NNNNNN.
    // Transmis une fois à la page une fois connecté (puis purgé), jamais stocké.
    String pendingPin = null;

    /** Écrit régulièrement les cookies sur disque tant que l'appli est au premier plan. */
    final Runnable saveCookies = new Runnable() {
        @Override public void run() {
            CookieManager.getInstance().flush();
            // Reschedules itself every 4 s; onResume posts it and onPause removes it, so only one
            // chain runs while the activity is in the foreground.
            ui.postDelayed(this, 4000);
        }
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        prefs = getSharedPreferences("pridador", MODE_PRIVATE);
        // barre de statut / nav assorties au fond, contenu en plein écran
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        // marge intérieure = barres système + clavier
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets t = ins.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime());
                v.setPadding(t.left, t.top, t.right, t.bottom);
            } else {
                v.setPadding(ins.getSystemWindowInsetLeft(), ins.getSystemWindowInsetTop(),
                             ins.getSystemWindowInsetRight(), ins.getSystemWindowInsetBottom());
            }
            return ins;
        });
        // The WebView and the splash share the root FrameLayout; the splash, added later, draws on
        // top until onPageFinished sets it to GONE.
        web = new WebView(this);
        // WebView masquée jusqu'à la fin du premier chargement (cf. onPageFinished)
        web.setVisibility(View.INVISIBLE);
        // même teinte la zone de chargement (évite le flash blanc de WebView)
        web.setBackgroundColor(BG);
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setMediaPlaybackRequiresUserGesture(true);
        // The installed versionName is appended to the default user agent, so the loaded pages can
        // tell they run inside this app and which version it is.
        st.setUserAgentString(st.getUserAgentString() + " PridadorApp/" + myVersion());
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // QR du PC → pridador-app://wifi?pin=NNNNNN : capture le PIN
                // (injecté une fois l'hôte trouvé) et lance la recherche du PC
                if ("pridador-app".equals(u.getScheme()) && "wifi".equals(u.getHost())) {
                    // The pin is kept only if it is exactly six digits; anything else clears
                    // pendingPin. search() is still called, and if a scan is already running it
                    // returns at once while the new pin stays set.
                    String pin = u.getQueryParameter("pin");
                    pendingPin = (pin != null && pin.matches("\\d{6}")) ? pin : null;
                    search();
                    return true;
                }
                // Only URLs under the currently loaded base stay in the WebView; with base null,
                // every link goes out.
                if (base != null && u.toString().startsWith(base)) return false; // PWA : reste ici
                // Any other link is handed to an external viewer; if no app can open it, the
                // exception is swallowed and the tap does nothing.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true; // liens externes → navigateur
            }
            // All three conditions must hold: no scan running, no main-frame error since the last
            // load() or loadCloud(), and a real http(s) page, so the splash is never removed over
            // an error or during a search.
            @Override public void onPageFinished(WebView v, String url) { if (!searching && !failed && url.startsWith("http")) { web.setVisibility(View.VISIBLE); splash.setVisibility(View.GONE); } }
            // Only main-frame errors switch to the offline screen; failed stays true until load()
            // or loadCloud() resets it, which keeps onPageFinished from revealing the failed page.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // échec réseau au chargement : propre écran hors-ligne, pas l'erreur Chrome nue
                if (r.isForMainFrame()) { failed = true; web.stopLoading(); web.setVisibility(View.INVISIBLE); offline(); }
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // écran d'attente : logo, titre, progression, message et boutons
        splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setPadding(dp(32), 0, dp(32), 0);
        ImageView mascot = new ImageView(this);
        mascot.setImageResource(R.mipmap.ic_launcher);
        splash.addView(mascot, new LinearLayout.LayoutParams(dp(88), dp(88)));
        TextView title = new TextView(this);
        title.setText("PRIDADOR");
        title.setGravity(Gravity.CENTER);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(24);
        title.setLetterSpacing(0.3f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, dp(14), 0, dp(18));
        splash.addView(title);
        spin = new ProgressBar(this);
        spin.getIndeterminateDrawable().setTint(ACCENT);
        splash.addView(spin, new LinearLayout.LayoutParams(dp(36), dp(36)));
        msg = new TextView(this);
        msg.setTextColor(0xFFB8CCD8);
        msg.setTextSize(15);
        msg.setGravity(Gravity.CENTER);
        msg.setLineSpacing(0, 1.2f);
        msg.setPadding(0, dp(16), 0, dp(16));
        splash.addView(msg);
        btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.VERTICAL);
        btns.setGravity(Gravity.CENTER_HORIZONTAL);
        splash.addView(btns, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // The connection chain and the update check both start here, and each runs its network
        // work on its own thread.
        start();
        checkUpdate(false);
    }

    /**
     * Falls back to "0" if the package info cannot be read, which makes any published version
     * compare as newer.
     */
    String myVersion() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return "0"; } }
    /**
     * Compares dotted versions numerically part by part, and a missing part counts as 0: "1.10" vs
     * "1.9" gives 10 > 9, so 1; "2.0" vs "2" gives 0 vs 0, so 0 (equal).
     */
    static int cmp(String a, String b) { String[] x = a.split("\\."), y = b.split("\\."); for (int i = 0; i < Math.max(x.length, y.length); i++) { int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0; if (p != q) return p < q ? -1 : 1; } return 0; }
    /**
     * Non-digits are removed before parsing, so "3-beta" gives 3; a part with no digits leaves an
     * empty string, parseInt throws, and the part counts as 0.
     */
    static int parse(String s) { try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (Exception e) { return 0; } }
    /**
     * Reads the whole body into memory with an 8 s connect and a 15 s read timeout; HTTP statuses
     * of 400 and above make getInputStream throw, and the caller's catch absorbs it.
     */
    static byte[] get(String url) throws Exception { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(15000); c.setRequestProperty("User-Agent", "PridadorApp"); try (InputStream is = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream()) { byte[] b = new byte[16384]; int n; while ((n = is.read(b)) > 0) bo.write(b, 0, n); return bo.toByteArray(); } finally { c.disconnect(); } }
    /**
     * Each byte becomes two lowercase hex digits, and negative bytes format unsigned (-1 gives
     * "ff"), so the result can be compared with a hex SHA-256 string.
     */
    static String hex(byte[] d) { StringBuilder o = new StringBuilder(); for (byte x : d) o.append(String.format("%02x", x)); return o.toString(); }
    static final String UPDATES = "https://downloads.example/downloads.json";
    static final String ACTION_INSTALL = "app.pridador.mobile.INSTALL";
    /**
     * ready is the verified APK in the cache dir and readyVersion its version; askedSources marks
     * a pending trip to the install-permission settings; pendingConfirm holds an installer prompt
     * received while paused; resumed tracks foreground state for onNewIntent.
     */
    File ready; String readyVersion; boolean askedSources; Intent pendingConfirm; boolean resumed;

    void checkUpdate(boolean force) {
        long now = System.currentTimeMillis();
        // Once an APK is downloaded, later calls only re-offer it and never download again during
        // this activity's life.
        if (ready != null) { offerUpdate(); return; }   // un téléchargement a déjà eu lieu : re-proposer
        // The timestamp is stored before the fetch, so a failed check still counts: with force
        // false, at most one attempt per 10,800,000 ms (3 h).
        if (!force && now - prefs.getLong("updAt", 0) < 3 * 3600000L) return; // ≤1 vérif/3 h
        prefs.edit().putLong("updAt", now).apply();
        // Dev/test : manifest de remplacement via l'extra d'intent updUrl (hôte de l'émulateur,
        // ou celui que donne la propriété système pridador.updHost)
        final String updOverride = getIntent() != null ? getIntent().getStringExtra("updUrl") : null;
        // The updUrl intent extra is used only if it begins with the host prefix from the system
        // property, or with the default prefix; otherwise the built-in manifest URL applies.
        final String updUrl = (updOverride != null && updOverride.startsWith(System.getProperty("pridador.updHost", "http://10.0.2.2"))) ? updOverride : UPDATES;
        new Thread(() -> {
            try {
                byte[] meta = get(updUrl);
                JSONObject m = new JSONObject(new String(meta, "UTF-8")).getJSONObject("mobile");
                String latest = m.getString("version");
                // Stops unless the manifest's mobile.version is strictly newer, e.g. "1.10"
                // against an installed "1.9".
                if (cmp(latest, myVersion()) <= 0) return;
                String path = m.getString("url");
                // A relative path resolves against the manifest's directory: for a manifest at
                // dir/list.json and path app.apk, the APK is fetched from dir/app.apk.
                String apkUrl = path.startsWith("http") ? path : updUrl.substring(0, updUrl.lastIndexOf('/') + 1) + path;
                byte[] apk = get(apkUrl);
                String sha = m.optString("sha256", "");
                // A non-empty sha256 must match the digest of the downloaded bytes, ignoring case;
                // otherwise the APK is dropped and nothing is written.
                if (!sha.isEmpty() && !sha.equalsIgnoreCase(hex(MessageDigest.getInstance("SHA-256").digest(apk)))) return; // empreinte différente = on jette
                File dest = new File(getCacheDir(), "Pridador-" + latest + ".apk");
                try (FileOutputStream fo = new FileOutputStream(dest)) { fo.write(apk); }
                // The file and version are published on the main thread, so offerUpdate and
                // install only read ready there.
                ui.post(() -> { ready = dest; readyVersion = latest; offerUpdate(); });
            } catch (Exception ignored) { }
        }).start();
    }

    /** Vrai si l'appli a été installée par elle-même, sur Android 12+, avec la
        permission « Installer des apps » : la mise à jour peut alors se faire
        sans confirmation. */
    boolean silentOk() {
        // All three checks must pass: API 31+, the install-packages permission granted, and this
        // package recorded as its own installer; any exception counts as false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !getPackageManager().canRequestPackageInstalls()) return false;
        try { return getPackageName().equals(getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()); }
        catch (Exception e) { return false; }
    }

    void offerUpdate() {
        // When a silent install is possible, no dialog is shown; onStop installs in the background
        // instead.
        if (ready == null || isFinishing() || silentOk()) return;
        // thème explicite pour le dialogue
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Pridador Mobile " + readyVersion)
            .setMessage("La nouvelle version est prête. L'installer maintenant ? Après celle-ci, les mises à jour se feront toutes seules.")
            .setPositiveButton("Mettre à jour", (d, w) -> install())
            .setNegativeButton("Plus tard", null).show();
    }

    /** Installe l'APK téléchargé via une session PackageInstaller ; le résultat
        revient par onNewIntent (ACTION_INSTALL). */
    void install() {
        if (ready == null) return;
        // Without the install permission on API 26+, the app opens the settings page instead and
        // sets askedSources, so onResume calls install() again once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            askedSources = true;
            Toast.makeText(this, "Autorise Pridador à installer ses mises à jour, puis reviens dans l'appli", Toast.LENGTH_LONG).show();
            try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) { }
            return;
        }
        PackageInstaller.Session session = null;
        try {
            PackageInstaller pi = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(getPackageName());
            // On API 31+ the session asks to skip the user prompt; silentOk() checks the
            // conditions under which the system may honour this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            int id = pi.createSession(params);
            session = pi.openSession(id);
            // The whole cached APK is streamed into a single session entry, and its length is
            // declared up front.
            try (OutputStream out = session.openWrite("pridador", 0, ready.length())) {
                try (InputStream in = new FileInputStream(ready)) {
                    byte[] b = new byte[65536];
                    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                }
                // fsync runs before the stream closes, so the bytes are on disk before commit.
                session.fsync(out);
            }
            // The status callback targets this activity with ACTION_INSTALL and arrives in
            // onNewIntent; on API 31+ it must be mutable so the installer can add its status
            // extras.
            PendingIntent done = PendingIntent.getActivity(this, 7, new Intent(this, MainActivity.class).setAction(ACTION_INSTALL),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            session.commit(done.getIntentSender());
            session.close();
        } catch (Exception e) {
            if (session != null) session.abandon(); // écriture ou commit raté : la session ne reste pas ouverte
            Toast.makeText(this, "Mise à jour impossible : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        if (!ACTION_INSTALL.equals(i.getAction())) return;
        // A missing status reads as -999, which falls into the failure branch and shows the toast.
        int s = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (s == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent c = i.getParcelableExtra(Intent.EXTRA_INTENT);
            // The installer's confirmation screen is launched now if the activity is in the
            // foreground; otherwise it is kept and onResume launches it.
            if (c != null) { c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); if (resumed) startActivity(c); else pendingConfirm = c; }
        } else if (s != PackageInstaller.STATUS_SUCCESS) {
            String detail = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Toast.makeText(this, "Mise à jour annulée" + (detail != null ? " : " + detail : ""), Toast.LENGTH_LONG).show();
        }
    }

    /** Chaîne de connexion : cache d'hôte d'abord, fallback cloud sinon. */
    void start() {
        // Reads the host stored by load(); the probe runs off the main thread because isPridador
        // does network I/O.
        final String saved = prefs.getString("base", null);
        status("Connexion…", true);
        new Thread(() -> {
            // If there is no saved host or it fails the probe, the online address is loaded;
            // start() never scans the network itself.
            boolean ok = saved != null && isPridador(saved);
            ui.post(() -> { if (ok) load(saved); else loadCloud(); });
        }).start();
    }

    /** Mode en ligne de secours. */
    void loadCloud() {
        // Resets searching and failed, so onPageFinished can reveal the page once it loads.
        base = CLOUD; searching = false; failed = false;
        web.loadUrl(CLOUD + "/m/");
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(14) = round(38.5) = 39 px.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    Button button(String label, boolean primary, View.OnClickListener cb) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(15);
        int fg = primary ? BG : 0xFFFFFFFF;  // blanc sur fond foncé : lisible partout, "clair" ou non
        b.setTextColor(fg);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        if (primary) bg.setColor(ACCENT);
        else { bg.setColor(0x14FFFFFF); bg.setStroke(dp(1), 0x26FFFFFF); }
        b.setBackground(bg);
        b.setStateListAnimator(null); // pas d'ombre/relief grisé
        b.setOnClickListener(cb);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(240), dp(48));
        p.topMargin = dp(10);
        b.setLayoutParams(p);
        return b;
    }

    /**
     * Every call clears the buttons, so callers such as offline() and search() must add their
     * buttons after calling it.
     */
    void status(String m, boolean busy) {
        msg.setText(m);
        spin.setVisibility(busy ? View.VISIBLE : View.GONE);
        btns.removeAllViews();
        splash.setVisibility(View.VISIBLE);
    }

    void offline() {
        searching = false;
        status("Pas de connexion.\nVérifie que ton téléphone a Internet (Wi-Fi ou données mobiles).", false);
        // Retry runs the whole start() chain again, including the saved-host probe.
        btns.addView(button("Réessayer", true, v -> start()));
        btns.addView(button("Mon PC sur le Wi-Fi", false, v -> search()));
    }

    void load(String u) {
        // Each successful host is saved as the new cache for start(), search() and the manual
        // dialog's prefill; resetting failed and searching lets onPageFinished show the page.
        base = u; prefs.edit().putString("base", u).apply(); searching = false; failed = false;
        web.loadUrl(u + "/"); // spinner jusqu'à la vraie fin de chargement
    }

    /** Test Pridador rapide : le manifest de l'hôte doit mentionner « Pridador ». */
    static boolean isPridador(String u) {
        HttpURLConnection c = null;
        try {
            // The probe fetches the host's web manifest with short timeouts (1.2 s connect, 1.5 s
            // read) and accepts only status 200.
            c = (HttpURLConnection) new URL(u + "/manifest.webmanifest").openConnection();
            c.setConnectTimeout(1200); c.setReadTimeout(1500);
            if (c.getResponseCode() != 200) return false;
            InputStream is = c.getInputStream();
            // Only the first read, up to 512 bytes, is checked for the marker word, so the word
            // must appear early in the manifest.
            byte[] b = new byte[512]; int n = is.read(b);
            return n > 0 && new String(b, 0, n, "UTF-8").contains("Pridador");
        } catch (Exception e) { return false; }
        finally { if (c != null) c.disconnect(); }
    }

    void connect(String u) {
        // An empty or null address falls back to a network search.
        if (u == null || u.isEmpty()) { search(); return; }
        status("Connexion à ton PC…", true);
        new Thread(() -> {
            boolean ok = isPridador(u);
            ui.post(() -> { if (ok) load(u); else offline(); });
        }).start();
    }

    void search() {
        // searching is set on the main thread before the worker starts, so repeated taps or links
        // cannot start overlapping scans.
        if (searching) return;
        searching = true;
        web.setVisibility(View.INVISIBLE); // jamais de page d'erreur brute derrière l'écran
        status("Recherche de ton PC sur le Wi-Fi…", true);
        new Thread(() -> {
            String cache = prefs.getString("base", null);
            // The saved host is tried first because one probe is much faster than a full subnet
            // scan.
            String found = (cache != null && isPridador(cache)) ? cache : scan();
            ui.post(() -> {
                searching = false;
                if (found != null) {
                    if (pendingPin != null) {
                        // QR du PC : on charge l'hôte puis on transmet le PIN
                        // une seule fois via ?pin=
                        String p = pendingPin; pendingPin = null;
                        // load() records base and resets the flags; then the same host is loaded
                        // again with ?pin=, and pendingPin is already cleared, so the pin is sent
                        // only once.
                        load(found);
                        web.loadUrl(found + "/?pin=" + p);
                    } else load(found);
                } else {
                    status("Je n'ai pas trouvé ton PC.\nVérifie que Pridador est ouvert, que Pridador Mobile est activé dans ses Paramètres (Appli téléphone), et que ton téléphone est sur le même Wi-Fi.", false);
                    btns.addView(button("Utiliser Pridador en ligne", true, v -> loadCloud()));
                    btns.addView(button("Rechercher à nouveau", false, v -> search()));
                    btns.addView(button("Entrer l'adresse", false, v -> manual()));
                }
            });
        }).start();
    }

    /** Scan parallèle de tous les /24 locaux sur le port Pridador. */
    static String scan() {
        // Builds the list of distinct /24 prefixes from every up, non-loopback interface with a
        // private IPv4 address; an address a.b.c.d gives the prefix "a.b.c.".
        List<String> prefixes = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        String ip = a.getHostAddress();
                        String p = ip.substring(0, ip.lastIndexOf('.') + 1);
                        if (!prefixes.contains(p)) prefixes.add(p);
                    }
                }
            }
        } catch (Exception ignored) { }
        final AtomicReference<String> hit = new AtomicReference<>();
        // Each prefix gives 254 tasks (hosts 1 to 254) on 48 threads; with no prefixes, the pool
        // is shut down at once and null is returned.
        ExecutorService pool = Executors.newFixedThreadPool(48);
        for (String p : prefixes) {
            for (int i = 1; i < 255; i++) {
                final String ip = p + i;
                pool.execute(() -> {
                    // Tasks that start after a host has been found return immediately.
                    if (hit.get() != null) return;
                    // A TCP connect with a 450 ms timeout filters out hosts without the port open
                    // before the slower HTTP probe.
                    try (Socket s = new Socket()) { s.connect(new InetSocketAddress(ip, PORT), 450); }
                    catch (Exception e) { return; }
                    String u = "http://" + ip + ":" + PORT;
                    // compareAndSet keeps the first host that passes the probe, even if several
                    // tasks succeed at once.
                    if (isPridador(u)) hit.compareAndSet(null, u);
                });
            }
        }
        pool.shutdown();
        // Waits at most 25 s for the queued tasks, then interrupts the rest; whatever was found by
        // then is returned, possibly null.
        try { pool.awaitTermination(25, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        pool.shutdownNow();
        return hit.get();
    }

    /** Saisie manuelle d'IP[:port] si le scan échoue (réseau invité, etc.). */
    void manual() {
        EditText in = new EditText(this);
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        in.setHint("192.168.1.20:7777");
        // Prefills the field with the saved host minus its scheme, or leaves it empty if none is
        // stored.
        in.setText(prefs.getString("base", "").replace("http://", ""));
        FrameLayout box = new FrameLayout(this);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(in, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // thème explicite, comme dans offerUpdate
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Adresse de ton PC")
            .setMessage("Elle est affichée sur le PC : Pridador → Paramètres → Appli téléphone.")
            .setView(box)
            .setPositiveButton("Se connecter", (d, w) -> {
                // Trailing slashes are removed so the port check below can match the end of the
                // string.
                String u = in.getText().toString().trim().replaceAll("/+$", "");
                if (u.isEmpty()) return;
                if (!u.startsWith("http")) u = "http://" + u;
                // URL nue sans port : on suffixe :7777 (le port par défaut de Pridador),
                // sinon "http://192.168.1.20" → port http 80
                if (!u.matches("^https?://[^/]+:\\d+$")) u += ":" + PORT;
                connect(u);
            })
            .setNegativeButton("Annuler", null).show();
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history only while the page is visible; over the splash, it gets
        // the default behaviour.
        if (web.getVisibility() == View.VISIBLE && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Restarts the 4 s cookie flush that onPause stopped.
        ui.post(saveCookies);
        // confirmation d'installation reçue pendant l'absence : l'afficher maintenant
        if (pendingConfirm != null) { Intent c = pendingConfirm; pendingConfirm = null; try { startActivity(c); } catch (Exception ignored) { } return; }
        // If a confirmation is pending, it is launched and the method returns, skipping the
        // permission retry and the update check for this resume.
        if (askedSources && ready != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls())) {
            askedSources = false;
            install();
        } else if (prefs != null) checkUpdate(false); // re-vérifie si une version plus récente est disponible
    }
    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        // The periodic flush stops, and one last flush runs right away so nothing written since
        // the last tick is lost.
        ui.removeCallbacks(saveCookies);
        CookieManager.getInstance().flush();
    }
    @Override protected void onStop() {
        // A cached APK that can install silently is installed when the activity leaves the screen;
        // otherwise offerUpdate has already shown, or will show, the dialog.
        super.onStop();
        // cookies écrits sur disque pour retrouver la session à la prochaine ouverture
        CookieManager.getInstance().flush();
        // en arrière-plan : installation sans confirmation si possible
        if (ready != null && silentOk()) install();
    }
}
