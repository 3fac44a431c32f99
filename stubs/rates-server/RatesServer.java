// Stand-in for the online exchange-rates service that the app reads: a small HTTP server (JDK
// only) that serves `latest` and `symbols` as JSON from a rates file.
//
// Run: java stubs/rates-server/RatesServer.java <rates file> [port, default 8089]
// The rates file has a line `base <CODE>`, then one line per currency: `<CODE> <rate> <full name>`.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;

public class RatesServer {
    public static void main(String[] args) throws IOException {
        Path ratesFile = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/latest", exchange -> answer(exchange, latest(ratesFile)));
        server.createContext("/symbols", exchange -> answer(exchange, symbols(ratesFile)));
        server.start();
        System.out.println("Rates server on http://localhost:" + port + "/ serving " + ratesFile);
    }

    /** The rates with the time of the request, in seconds. */
    static String latest(Path ratesFile) throws IOException {
        String base = "";
        StringJoiner rates = new StringJoiner(",");
        for (String[] line : lines(ratesFile)) {
            if (line[0].equals("base")) base = line[1];
            else rates.add(quote(line[0]) + ":" + Double.parseDouble(line[1]));
        }
        return "{\"success\":true,\"timestamp\":" + System.currentTimeMillis() / 1000
                + ",\"base\":" + quote(base) + ",\"rates\":{" + rates + "}}";
    }

    static String symbols(Path ratesFile) throws IOException {
        StringJoiner symbols = new StringJoiner(",");
        for (String[] line : lines(ratesFile))
            if (!line[0].equals("base")) symbols.add(quote(line[0]) + ":" + quote(line.length > 2 ? line[2] : line[0]));
        return "{\"success\":true,\"symbols\":{" + symbols + "}}";
    }

    static Iterable<String[]> lines(Path ratesFile) throws IOException {
        return Files.readAllLines(ratesFile).stream().map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(line -> line.split("\\s+", 3)).toList();
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
