/*
 * Wraps the JDK's com.sun.net.httpserver server bound to the loopback address. serve stores a
 * type, bytes and an optional gate for each path in a concurrent map that the handler reads on the
 * server's threads. The handler writes half the body, flushes, waits on the gate, then writes the
 * rest. Tests call serve before the app requests a path, and close when done.
 */
package com.quaritec.djremix_thomasarya_viral;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on this machine for the tests' downloads: a path answers with the type and bytes
 * a test gave it, others with 404. With a gate, half of the bytes go out, then the rest once the
 * gate opens.
 */
final class TestHttpServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Maps each path to {type, bytes, gate}. The map is concurrent because server threads read it
     * while the tests write to it.
     */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    TestHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Object[] file = files.get(exchange.getRequestURI().getPath());
            if (file == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = (byte[]) file[1];
                exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // For example, 20000 bytes go out as 10000 now and 10000 after the gate, and 5
                    // bytes split into 2 then 3.
                    out.write(bytes, 0, bytes.length / 2);
                    out.flush();
                    if (file[2] != null)
                        ((CountDownLatch) file[2]).await(10, TimeUnit.SECONDS);
                    out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
                } catch (InterruptedException | IOException e) {
                    // The client went away
                }
            }
            exchange.close();
        });
        server.start();
    }

    String serve(String path, String type, byte[] bytes, CountDownLatch gate) {
        files.put(path, new Object[] {type, bytes, gate});
        // The url is built from the port actually bound, which also works when 0 was asked for.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
