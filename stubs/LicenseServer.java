/*
 * STAND-IN for the licence server, which cannot be had here. It is not the real licence server:
 * it prints each request's method and full URI and refuses every licence, always.
 *
 *   java stubs/LicenseServer.java 8089
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089 -cp target/classes TChatServer ...
 *
 * The server reaches it through the JVM's proxy settings, so the request line holds the full URI.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.getRequestBody().readAllBytes();
            byte[] refusal = "<VALIDATION>INVALID<VALIDATION><COMMENT>This licence is refused.<COMMENT>".getBytes();
            exchange.sendResponseHeaders(200, refusal.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(refusal);
            }
        });
        server.start();
        System.out.println("Licence server stand-in listening on port " + args[0]);
    }
}
