// Stand-in for the launcher's web hosts (launcher-host.example, launcher.example), the Microsoft
// sign-in (login.live.com) and the profile service (api.minecraftservices.com, textures.minecraft.net),
// all on one HTTPS server of this machine. Run: java stubs/server/standin/StandInServer.java [dataDir] [keystore] [port]
// - static files from the data folder; launcherupdate/files_<name>.json computed from launcherupdate/<name>/
// - POST /api/error_report: the "gamelog" file and "error_report" field stored under error_reports/, 204
// - /oauth20_authorize.srf: a page to sign in with a player name, redirecting to /oauth20_desktop.srf#...
// - POST /oauth20_token.srf: tokens from a refresh token, or from an email and a password
// - GET /minecraft/profile: id, name and skins (skins/<name>.png) for an access token it issued
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final long TOKEN_LIFETIME_SEC = 86400;
    private static final Pattern PLAYER_NAME = Pattern.compile("\\w{3,16}");
    private static final String HOSTS = "launcher-host.example,dns:launcher.example,dns:login.live.com,dns:api.minecraftservices.com,dns:textures.minecraft.net,dns:localhost";

    private final File dataDir;
    /** token -> player name; "refresh." + token for refresh tokens. Kept in tokens.properties. */
    private final Properties tokens = new Properties();

    private StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        File tokensFile = new File(dataDir, "tokens.properties");
        if (tokensFile.exists()) {
            try (InputStream input = new FileInputStream(tokensFile)) {
                tokens.load(input);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
        File keystore = new File(args.length > 1 ? args[1] : "target/standin.p12");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(dataDir, keystore, port);
        System.out.println("Stand-in server on 127.0.0.1:" + port + ", data in " + dataDir.getAbsolutePath());
    }

    /** Starts the server; makes its self-signed key store with keytool when there is none. */
    public static HttpsServer start(File dataDir, File keystore, int port) throws Exception {
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-alias", "standin", "-dname", "CN=launcher.example", "-ext", "SAN=dns:" + HOSTS, "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            store.load(input, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        StandInServer standIn = new StandInServer(dataDir);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                standIn.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        System.out.println(method + " " + exchange.getRequestHeaders().getFirst("Host") + path);
        if (path.equals("/api/error_report") && method.equals("POST")) {
            storeErrorReport(exchange);
        } else if (path.equals("/oauth20_authorize.srf")) {
            authorize(exchange);
        } else if (path.equals("/oauth20_desktop.srf")) {
            send(exchange, 200, "text/html", "<html><body></body></html>");
        } else if (path.equals("/oauth20_token.srf") && method.equals("POST")) {
            token(exchange);
        } else if (path.equals("/minecraft/profile")) {
            profile(exchange);
        } else if (path.startsWith("/launcherupdate/files_") && path.endsWith(".json")) {
            String name = path.substring("/launcherupdate/files_".length(), path.length() - ".json".length());
            send(exchange, 200, "application/json", filesIndex(new File(dataDir, "launcherupdate/" + name)));
        } else {
            File file = new File(dataDir, path).getCanonicalFile();
            if (!file.toPath().startsWith(dataDir.getCanonicalFile().toPath()) || !file.isFile()) {
                send(exchange, 404, "text/plain", "Not found");
            } else {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            }
        }
    }

    /** Relative path -> sha256 hash and size of every file under dir; {} when dir is missing. */
    static String filesIndex(File dir) throws Exception {
        List<String> entries = new ArrayList<>();
        listFiles(dir, "", entries);
        return "{" + String.join(",", entries) + "}";
    }

    private static void listFiles(File dir, String prefix, List<String> entries) throws Exception {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, prefix + child.getName() + "/", entries);
            } else {
                StringBuilder hash = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(child.toPath()))) {
                    hash.append(String.format("%02x", b));
                }
                entries.add(json(prefix + child.getName()) + ":{\"hash\":\"" + hash + "\",\"size\":" + child.length() + "}");
            }
        }
    }

    private void storeErrorReport(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int boundaryIndex = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryIndex < 0) {
            send(exchange, 400, "application/json", "{\"explain\":\"multipart/form-data attendu\"}");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + contentType.substring(boundaryIndex + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1);
        File reportDir = new File(dataDir, "error_reports/" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(new Date()));
        reportDir.mkdirs();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            try (OutputStream output = new FileOutputStream(new File(reportDir, name.equals("gamelog") ? "gamelog.log" : name + ".txt"))) {
                output.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
            }
            start = next;
        }
        exchange.sendResponseHeaders(204, -1);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String redirect = "https://login.live.com/oauth20_desktop.srf";
        if (query.containsKey("deny")) {
            redirect(exchange, redirect + "#error=access_denied&error_description=The+user+has+denied+access+to+the+scope+requested+by+the+client+application.");
        } else if (query.containsKey("name") && PLAYER_NAME.matcher(query.get("name")).matches()) {
            redirect(exchange, redirect + "#" + issueTokens(query.get("name")) + "&token_type=bearer");
        } else {
            send(exchange, 200, "text/html; charset=utf-8", "<html><body style=\"font-family:sans-serif\"><h2>Connexion Microsoft (stand-in)</h2>"
                    + (query.containsKey("name") ? "<p style=\"color:red\">Nom de joueur invalide.</p>" : "")
                    + "<form method=\"get\" action=\"/oauth20_authorize.srf\"><p>Nom de joueur : <input id=\"name\" name=\"name\"></p>"
                    + "<p><input id=\"login\" type=\"submit\" value=\"Se connecter\"> <input id=\"deny\" type=\"submit\" name=\"deny\" value=\"Refuser\"></p></form></body></html>");
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String name = null;
        if ("refresh_token".equals(form.get("grant_type"))) {
            name = tokens.getProperty("refresh." + form.get("refresh_token"));
        } else if ("password".equals(form.get("grant_type")) && form.get("username") != null && !form.getOrDefault("password", "").isEmpty()) {
            String localPart = form.get("username").replaceAll("@.*", "").replaceAll("\\W", "_");
            name = localPart.length() > 16 ? localPart.substring(0, 16) : localPart;
        }
        if (name == null || !PLAYER_NAME.matcher(name).matches()) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        StringBuilder body = new StringBuilder("{");
        for (Map.Entry<String, String> entry : parseForm(issueTokens(name)).entrySet()) {
            body.append(body.length() > 1 ? "," : "").append(json(entry.getKey())).append(":").append(json(entry.getValue()));
        }
        send(exchange, 200, "application/json", body.append("}").toString());
    }

    private void profile(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String name = authorization == null ? null : tokens.getProperty(authorization.replaceFirst("^Bearer ", ""));
        if (name == null || authorization.startsWith("Bearer refresh.")) {
            send(exchange, 401, "application/json", "{\"error\":\"UNAUTHORIZED\"}");
            return;
        }
        // Unlike the profile service, whose ids are not derived from the name, the id here is the
        // name-based UUID of "OfflinePlayer:" plus the name, so a given name always gets the same
        // id.
        String id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String skins = new File(dataDir, "skins/" + name + ".png").isFile()
                ? "{\"id\":\"" + id + "\",\"state\":\"ACTIVE\",\"url\":\"https://textures.minecraft.net/skins/" + name + ".png\",\"variant\":\"CLASSIC\"}" : "";
        // The reply holds only id, name and skins; the real profile service also returns a capes
        // list.
        send(exchange, 200, "application/json", "{\"id\":\"" + id + "\",\"name\":" + json(name) + ",\"skins\":[" + skins + "]}");
    }

    /** @return the form-encoded access_token, refresh_token and expires_in of a new sign-in */
    private synchronized String issueTokens(String name) throws IOException {
        // Tokens are random UUIDs without dashes and are never removed or checked for age here, so
        // unlike real tokens they never expire, even though expires_in announces 86400 seconds.
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        tokens.setProperty(accessToken, name);
        tokens.setProperty("refresh." + refreshToken, name);
        dataDir.mkdirs();
        try (OutputStream output = new FileOutputStream(new File(dataDir, "tokens.properties"))) {
            tokens.store(output, "Tokens issued by the stand-in sign-in");
        }
        return "access_token=" + accessToken + "&refresh_token=" + refreshToken + "&expires_in=" + TOKEN_LIFETIME_SEC;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> result = new HashMap<>();
        if (form == null) return result;
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
