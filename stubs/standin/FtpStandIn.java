/*
 * Stand-in for the classroom's FTP server (an outside program): Apache FtpServer on loopback
 * with one user whose home is a folder, and an HTTP view of the same folder. The teacher's
 * session info names them as ftpUrl (ftp://user:password@host:port) and httpUrl; the chat and
 * the QA answers upload there and are fetched back over HTTP.
 *
 *   FtpStandIn [--dir target/ftp-root] [--port 2121] [--http 8021] [--user student] [--password student]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Collections;

public class FtpStandIn {

    private static final String HOST = "127.0.0.1";

    private final FtpServer ftp;
    private final HttpServer http;
    private final int ftpPort;
    private final String user;
    private final String password;

    private FtpStandIn(File root, int port, int httpPort, String user, String password)
            throws IOException, FtpException {
        this.user = user;
        this.password = password;
        root.mkdirs();
        final File home = root.getCanonicalFile();

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(HOST);
        data.setPassiveExternalAddress(HOST);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getPath());
        account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(account);
        ftp = factory.createServer();
        ftp.start();
        ftpPort = factory.getListener("default").getPort();

        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
                File file = new File(home, path).getCanonicalFile();
                if (!file.toPath().startsWith(home.toPath()) || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
                exchange.close();
            }
        });
        http.start();
    }

    /** Starts both servers on loopback; a port of 0 takes a free one. */
    public static FtpStandIn start(File root, int port, int httpPort, String user, String password)
            throws IOException, FtpException {
        return new FtpStandIn(root, port, httpPort, user, password);
    }

    /** What MsgHDSessionInfo.ftpUrl carries. */
    public String ftpUrl() {
        return "ftp://" + user + ":" + password + "@" + HOST + ":" + ftpPort;
    }

    /** What MsgHDSessionInfo.httpUrl carries. */
    public String httpUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ftp.stop();
    }

    public static void main(String[] args) throws Exception {
        String dir = "target/ftp-root";
        int port = 2121;
        int httpPort = 8021;
        String user = "student";
        String password = "student";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir": dir = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--http": httpPort = Integer.parseInt(args[i + 1]); break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        FtpStandIn server = start(new File(dir), port, httpPort, user, password);
        System.out.println("FTP stand-in serving " + new File(dir).getAbsolutePath());
        System.out.println("  ftpUrl  " + server.ftpUrl());
        System.out.println("  httpUrl " + server.httpUrl());
        Thread.currentThread().join();
    }
}
