/*
 * Stand-in for the school portal (an outside sign-in service), not the portal itself: a plain
 * JDK HTTP server that answers the app's API calls from the small JSON files in its data folder
 * and serves static files and a few HTML pages. Accounts live in memory (a password change lasts
 * until it stops). Started by the README (### School portal):
 *
 *   PortalServer [--port 8088] [--data stubs/portal/data] [--uploads target/portal-uploads]
 *
 * API (JSON; "success":"10000" is success): GET /Home/GetUserInfo?loginName&password (password is
 * the MD5 hex of the account's password, as PasswordEncoder.encode gives it), GET
 * /File/GetClassFiles?orgID&FileType, POST /Home/UpdateApiPassWord
 * (UserID, oldPassWord = MD5 hex of the current one, newPassWord), POST /Home/UpdateMyProfile
 * (multipart, part "file"). Pages: /JumpPageByApp.aspx?LoginName&Password signs in (cookie) and
 * shows the home page; other pages under /Views/ need that cookie. "{base}" in the data files
 * becomes http://host:port of the request.
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PortalServer implements Closeable {
    private static final String SESSION_COOKIE = "PortalSession";

    private final HttpServer server;
    private final File data;
    private final File uploads;
    /** account name -> {"password": plain text, "UserInfo": {...}} */
    private final JsonObject accounts;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public PortalServer(int port, File data, File uploads) throws IOException {
        this.data = data;
        this.uploads = uploads;
        this.accounts = JsonParser.parseString(read(new File(data, "accounts.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + params.keySet());
        try {
            switch (path) {
                case "/Home/GetUserInfo":
                    login(exchange, params, base);
                    break;
                case "/File/GetClassFiles":
                    JsonObject classFiles = JsonParser.parseString(read(new File(data, "class-files.json")).replace("{base}", base)).getAsJsonObject();
                    JsonObject ofClass = classFiles.getAsJsonObject(String.valueOf(params.get("orgID")));
                    sendJson(exchange, ofClass == null || !ofClass.has(String.valueOf(params.get("FileType")))
                            ? failure("No files for this class") : success(ofClass.get(params.get("FileType"))));
                    break;
                case "/Home/UpdateApiPassWord":
                    changePassword(exchange, params);
                    break;
                case "/Home/UpdateMyProfile":
                    uploadPhoto(exchange, contentType, body, base);
                    break;
                case "/JumpPageByApp.aspx":
                    JsonObject account = accounts.getAsJsonObject(String.valueOf(params.get("LoginName")));
                    if (account != null && account.get("password").getAsString().equals(params.get("Password"))) {
                        String session = UUID.randomUUID().toString();
                        sessions.add(session);
                        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
                        sendFile(exchange, new File(data, "www/home.html"));
                    } else {
                        sendFile(exchange, new File(data, "www/expired.html"));
                    }
                    break;
                default:
                    sendStatic(exchange, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, failure(String.valueOf(e)));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> params, String base) throws IOException {
        JsonObject account = accounts.getAsJsonObject(String.valueOf(params.get("loginName")));
        if (account == null || !md5(account.get("password").getAsString()).equals(params.get("password"))) {
            JsonObject result = new JsonObject();
            result.addProperty("Success", false);
            result.addProperty("ErrorMsg", "Wrong account or password");
            sendJson(exchange, success(result));
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        JsonObject result = new JsonObject();
        result.addProperty("Success", true);
        result.add("UserInfo", JsonParser.parseString(account.get("UserInfo").toString().replace("{base}", base)));
        sendJson(exchange, success(result));
    }

    private void changePassword(HttpExchange exchange, Map<String, String> params) throws IOException {
        for (Map.Entry<String, JsonElement> entry : accounts.entrySet()) {
            JsonObject account = entry.getValue().getAsJsonObject();
            if (account.getAsJsonObject("UserInfo").get("UserID").getAsString().equals(params.get("UserID"))) {
                String newPassword = params.get("newPassWord");
                if (!md5(account.get("password").getAsString()).equals(params.get("oldPassWord"))) {
                    sendJson(exchange, failure("The current password is wrong"));
                } else if (newPassword == null || newPassword.isEmpty()) {
                    sendJson(exchange, failure("The new password is empty"));
                } else {
                    account.addProperty("password", newPassword);
                    sendJson(exchange, success(null));
                }
                return;
            }
        }
        sendJson(exchange, failure("No such user"));
    }

    /** Keeps the multipart part "file" under the uploads folder and makes it the account's photo. */
    private void uploadPhoto(HttpExchange exchange, String contentType, byte[] body, String base) throws IOException {
        int at = contentType.indexOf("boundary=");
        Map<String, byte[]> parts = new HashMap<>();
        String fileName = null;
        if (at >= 0) {
            String boundary = "--" + contentType.substring(at + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                int nameAt = part.indexOf("name=\"");
                if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                    continue;
                }
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
                parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
                int fileAt = part.indexOf("filename=\"");
                if (name.equals("file") && fileAt >= 0 && fileAt < headerEnd) {
                    fileName = new File(part.substring(fileAt + 10, part.indexOf('"', fileAt + 10))).getName();
                }
            }
        }
        String userId = parts.containsKey("CreateUID") ? new String(parts.get("CreateUID"), StandardCharsets.UTF_8) : null;
        JsonObject userInfo = null;
        for (Map.Entry<String, JsonElement> entry : accounts.entrySet()) {
            JsonObject info = entry.getValue().getAsJsonObject().getAsJsonObject("UserInfo");
            if (info.get("UserID").getAsString().equals(userId)) {
                userInfo = info;
            }
        }
        if (fileName == null || fileName.isEmpty() || userInfo == null) {
            sendJson(exchange, failure(userInfo == null ? "No such user" : "No file"));
            return;
        }
        uploads.mkdirs();
        String stored = userId + "-" + System.currentTimeMillis() + "-" + fileName;
        Files.write(new File(uploads, stored).toPath(), parts.get("file"));
        userInfo.addProperty("PictureFileID", "{base}/uploads/" + stored);
        JsonObject result = new JsonObject();
        result.addProperty("Url", base + "/uploads/" + stored);
        sendJson(exchange, success(result));
    }

    private void sendStatic(HttpExchange exchange, String path) throws IOException {
        File file;
        if (path.startsWith("/uploads/")) {
            file = new File(uploads, path.substring(9));
        } else if (path.startsWith("/Views/") && !hasSession(exchange)) {
            file = new File(data, "www/expired.html");
        } else {
            file = new File(data, path.startsWith("/files/") ? path : "www" + path);
        }
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        sendFile(exchange, file);
    }

    private boolean hasSession(HttpExchange exchange) {
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1])) {
                return true;
            }
        }
        return false;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".json") ? "application/json"
                : name.endsWith(".html") || name.endsWith(".aspx") ? "text/html; charset=utf-8" : "application/octet-stream";
        send(exchange, type, Files.readAllBytes(file.toPath()));
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject success(JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("success", "10000");
        if (data != null) {
            json.add("Data", data);
        }
        return json;
    }

    /** The app reads the message as "errormsg" or as "ErrorMsg" depending on the call: both. */
    private static JsonObject failure(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", "0");
        json.addProperty("errormsg", message);
        json.addProperty("ErrorMsg", message);
        return json;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return values;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = 8088;
        File data = new File("stubs/portal/data");
        File uploads = new File("target/portal-uploads");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--data": data = new File(args[i + 1]); break;
                case "--uploads": uploads = new File(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        PortalServer server = new PortalServer(port, data, uploads);
        System.out.println("School portal stand-in on http://127.0.0.1:" + server.getPort() + " (data " + data + ")");
    }
}
