/*
 * Stand-in for the maker's data-report server, which can't be had. It listens on this machine at
 * the address of DataReport_Config.Url in src/main/assets/app_config.json and keeps every event it
 * receives: one line "<event>\t<body>" printed and appended to the log file.
 *
 * Run: java stubs/reportserver/ReportServer.java [port] [log file]   (defaults: 18090, reports.log)
 */
package reportserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ReportServer {

    public static HttpServer start(int port, File log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/report", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String event = query != null && query.startsWith("event=")
                    ? URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8) : "";
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String line = event + "\t" + body.replace("\n", "\\n") + "\n";
            System.out.print(line);
            synchronized (ReportServer.class) {
                try (FileOutputStream out = new FileOutputStream(log, true)) {
                    out.write(line.getBytes(StandardCharsets.UTF_8));
                }
            }
            exchange.sendResponseHeaders(event.isEmpty() ? 400 : 200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        File log = new File(args.length > 1 ? args[1] : "reports.log");
        start(port, log);
        System.out.println("report server on 127.0.0.1:" + port + ", log: " + log.getAbsolutePath());
    }
}
