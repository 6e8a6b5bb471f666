/*
 * Part of the stand-in servers (see the README): the HTTP host they share, on 127.0.0.1 only.
 */
package stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public abstract class StandInServer {

    private HttpServer server;

    /**
     * answers one request
     * @return the reply's body, sent with status 200
     */
    protected abstract byte[] answer(HttpExchange exchange, byte[] body) throws Exception;

    /**
     * starts on 127.0.0.1 at the port, 0 for a free one
     * @return the server's address, http://127.0.0.1:port
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                byte[] reply;
                try {
                    reply = answer(exchange, read(exchange.getRequestBody()));
                } catch (Exception e) {
                    exchange.sendResponseHeaders(500, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
                if (reply.length > 0) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(reply);
                    }
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** runs the server from the command line until the process is stopped */
    static void serve(StandInServer server, String[] args) throws Exception {
        System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        Thread.currentThread().join();
    }
}
