/* Stand-in for the forum's server and the feeds' web hosts, which are not rebuilt: one HTTP server
 * on a loopback port. POST /xmlrpc answers the forum's XML-RPC calls (ForumHandler, with the
 * served org.apache.xmlrpc server); GET /feeds/<file> serves the sample files of stubs/server/feeds,
 * with {base} replaced by this server's address, and /feeds/episode.wav, a generated tone of some
 * hundred kilobytes sent slowly so that a download's progress shows. */
package forum;

import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ForumServer {
    public static final Path FEEDS = Paths.get("stubs/server/feeds");

    public final HttpServer http;
    public final ForumHandler forum = new ForumHandler();
    /** When set, /feeds/ answers only once it is counted down (10 s at most), as a slow host would. */
    public volatile CountDownLatch hold;

    /**
     * Starts on the given loopback port (0: a free one) with the forum's flags all on and two
     * users, alice (with an avatar) and bob.
     */
    public ForumServer(int port) throws Exception {
        for (String flag : new String[]{"guest_search", "sign_up", "messages", "conversations", "people", "statistics"}) {
            forum.flags.put(flag, true);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        forum.addUser("alice", "secret", getBase() + "/feeds/avatar.png");
        forum.addUser("bob", "secret", null);
        forum.addTopic("alice", "bob", "Welcome", "Hello Bob, welcome to the forum.", new Date());

        // A plain stream server: the local one takes its processor from a local client's config.
        XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
        };
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory(type -> request -> forum);
        mapping.addHandler("forum", ForumHandler.class);
        rpc.setHandlerMapping(mapping);
        http.createContext("/xmlrpc", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            try {
                rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                    public InputStream newInputStream() {
                        return exchange.getRequestBody();
                    }

                    public OutputStream newOutputStream() throws IOException {
                        exchange.sendResponseHeaders(200, 0);
                        return exchange.getResponseBody();
                    }

                    public void close() {
                        exchange.close();
                    }
                });
            } catch (Exception ex) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        http.createContext("/feeds/", exchange -> {
            String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
            byte[] body;
            if (name.equals("episode.wav")) {
                body = tone(300_000);
            } else if (Files.exists(FEEDS.resolve(name))) {
                body = Files.readAllBytes(FEEDS.resolve(name));
                if (!name.endsWith(".png")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("{base}", getBase()).getBytes(StandardCharsets.UTF_8);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            try {
                if (hold != null) {
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += 16384) {
                    out.write(body, i, Math.min(16384, body.length - i));
                    out.flush();
                    if (name.equals("episode.wav")) {
                        Thread.sleep(40);
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBase() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void addUser(String name, String password, String avatarUrl) {
        synchronized (forum) {
            forum.addUser(name, password, avatarUrl);
        }
    }

    public void addConversation(String author, String recipient, String title, String text, Date date) {
        synchronized (forum) {
            forum.addTopic(author, recipient, title, text, date);
        }
    }

    public void setFlag(String flag, boolean on) {
        synchronized (forum) {
            forum.flags.put(flag, on);
        }
    }

    /**
     * A mono 8-bit WAV file of the given data size: a 440 Hz tone.
     */
    private static byte[] tone(int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes());
        out.write(le(36 + size));
        out.write("WAVEfmt ".getBytes());
        out.write(le(16));
        out.write(new byte[]{1, 0, 1, 0});
        out.write(le(8000));
        out.write(le(8000));
        out.write(new byte[]{1, 0, 8, 0});
        out.write("data".getBytes());
        out.write(le(size));
        for (int i = 0; i < size; i++) {
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return out.toByteArray();
    }

    private static byte[] le(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
