// Stand-in for the BI server: listens on 127.0.0.1, prints each POSTed record (one JSON object)
// with its path and answers 200. Not the real server. Run: java stubs/bi-server/BiServer.java [port]
// (port defaults to 18765, the one in src/main/assets/onesdk.properties).

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BiServer {
    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 18765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String record = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("BI " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + record);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("BI server stand-in on http://127.0.0.1:" + port);
    }
}
