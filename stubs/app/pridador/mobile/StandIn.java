package app.pridador.mobile;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in (remplaçant) du PC de l'utilisateur (Pridador sur le port 7777) et du site de
 * téléchargement, introuvables ici : sert en HTTP les fichiers de stubs/www
 * (manifest.webmanifest, la page, downloads.json et l'APK qu'il nomme).
 */
final class StandIn {
    static final Path WWW = Path.of("stubs/www").toAbsolutePath();

    static HttpServer serve(String host, int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 0);
        s.createContext("/", x -> {
            Path f = WWW.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            if (Files.isDirectory(f)) f = f.resolve("index.html");
            byte[] b = f.startsWith(WWW) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            x.sendResponseHeaders(b != null ? 200 : 404, b != null ? b.length : -1);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }
}
