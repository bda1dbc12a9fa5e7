// Stand-in for Jenkins, not Jenkins: a small HTTP server on 127.0.0.1 that answers the two calls the Jenkins crawler
// makes (a job's builds, a build's console text), computed on each request from a folder laid out like a Jenkins home:
// jobs/<name>/builds/<number>/ holding `log` and `build.properties` (class, result, timestamp, duration).
// Run: java stubs/JenkinsStandIn.java PORT HOME USER TOKEN
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.StringJoiner;

public class JenkinsStandIn {

    public static void main(final String[] args) throws IOException {
        final Path home = Paths.get(args[1]);
        final String authorization = "Basic " + Base64.getEncoder()
                .encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/job/", exchange -> {
            try {
                final String[] parts = exchange.getRequestURI().getPath().split("/");
                final Path builds = home.resolve("jobs").resolve(parts.length > 2 ? parts[2] : "").resolve("builds");
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "text/plain", "Unauthorized");
                } else if (parts.length == 5 && parts[3].equals("api") && parts[4].equals("json") && Files.isDirectory(builds)) {
                    send(exchange, 200, "application/json", buildsJson(exchange, parts[2], builds));
                } else if (parts.length == 5 && parts[4].equals("consoleText") && Files.isRegularFile(builds.resolve(parts[3]).resolve("log"))) {
                    send(exchange, 200, "text/plain; charset=utf-8", Files.readString(builds.resolve(parts[3]).resolve("log")));
                } else {
                    send(exchange, 404, "text/plain", "Not found");
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Jenkins stand-in listening on http://127.0.0.1:" + args[0] + "/ serving " + home.toAbsolutePath());
    }

    /**
     * Unlike Jenkins, which shapes api/json by the tree query, this stub ignores the query and
     * always returns these seven fields per build.
     */
    private static String buildsJson(final HttpExchange exchange, final String job, final Path builds) throws IOException {
        final StringJoiner json = new StringJoiner(",", "{\"builds\":[", "]}");
        final int[] numbers = Arrays.stream(builds.toFile().list()).filter(name -> name.matches("\\d+")).mapToInt(Integer::parseInt).sorted().toArray();
        for (int i = numbers.length - 1; i >= 0; i--) {
            final Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(builds.resolve(String.valueOf(numbers[i])).resolve("build.properties"))) {
                properties.load(reader);
            }
            json.add(String.format("{\"_class\":\"%s\",\"number\":%d,\"url\":\"http://%s/job/%s/%d/\",\"fullDisplayName\":\"%s #%d\","
                            + "\"timestamp\":%d,\"duration\":%d,\"result\":\"%s\"}",
                    properties.getProperty("class"), numbers[i], exchange.getRequestHeaders().getFirst("Host"), job, numbers[i], job, numbers[i],
                    Long.parseLong(properties.getProperty("timestamp")), Long.parseLong(properties.getProperty("duration")),
                    properties.getProperty("result")));
        }
        return json.toString();
    }

    private static void send(final HttpExchange exchange, final int status, final String contentType, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
