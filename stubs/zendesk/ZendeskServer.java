// Stand-in for the Zendesk help desk's API (https://<zendeskAppName>.zendesk.com/api/v2), the server
// that ZendeskSupportService calls: a small working replacement on this machine, JDK only.
// POST /api/v2/uploads.json?filename=NAME keeps the body as an upload and answers 201
// {"upload":{"token":"..."}}. POST /api/v2/requests.json keeps the request in a new folder
// <folder>/<id>/: request.json as received, and each upload that its "uploads" tokens name, saved
// under its file name; it answers 201 {"request":{"id":<id>}}. An unknown token answers 422, any
// other call 404.
// Start: java -cp target/classes zendesk.ZendeskServer FOLDER PORT, then run the app with the system
// property zendesk.baseUrl=http://127.0.0.1:PORT.
package zendesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZendeskServer
{
    private static final Pattern UPLOADS = Pattern.compile("\"uploads\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern STRING = Pattern.compile("\"([^\"]*)\"");

    private final File folder;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private int lastId;

    private static class Upload
    {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data)
        {
            this.filename = filename;
            this.data = data;
        }
    }

    private ZendeskServer(File folder)
    {
        this.folder = folder;
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names)
        {
            if (name.matches("\\d+"))
                lastId = Math.max(lastId, Integer.parseInt(name));
        }
    }

    /** Serves the API on 127.0.0.1:port (0 picks a free port) and keeps the requests in folder. */
    public static HttpServer start(File folder, int port) throws IOException
    {
        folder.mkdirs();
        ZendeskServer api = new ZendeskServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v2/", exchange ->
        {
            try
            {
                api.handle(exchange);
            }
            finally
            {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        // Any method other than POST gets 404 here, so GET /api/v2/requests.json is not served,
        // although Zendesk itself answers it with a list of requests.
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            answer(exchange, 404, "{\"error\":\"Not found\"}");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/api/v2/uploads.json"))
        {
            String filename = "upload";
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&"))
            {
                if (param.startsWith("filename="))
                    filename = URLDecoder.decode(param.substring(9), StandardCharsets.UTF_8);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            uploads.put(token, new Upload(new File(filename).getName(), body));
            // The answer carries only the token, unlike Zendesk, whose upload object also
            // describes the stored attachment.
            answer(exchange, 201, "{\"upload\":{\"token\":\"" + token + "\"}}");
        }
        else if (path.equals("/api/v2/requests.json"))
        {
            List<Upload> files = new ArrayList<>();
            Matcher list = UPLOADS.matcher(new String(body, StandardCharsets.UTF_8));
            if (list.find())
            {
                Matcher token = STRING.matcher(list.group(1));
                while (token.find())
                {
                    Upload upload = uploads.get(token.group(1));
                    if (upload == null)
                    {
                        answer(exchange, 422, "{\"error\":\"Unknown upload token " + token.group(1) + "\"}");
                        return;
                    }
                    files.add(upload);
                }
            }
            int id;
            synchronized (this)
            {
                id = ++lastId;
            }
            File dir = new File(folder, String.valueOf(id));
            dir.mkdirs();
            Files.write(new File(dir, "request.json").toPath(), body);
            for (Upload upload : files)
                Files.write(new File(dir, upload.filename).toPath(), upload.data);
            System.out.println("ZendeskServer: request " + id + " with " + files.size() + " attachments in " + dir);
            answer(exchange, 201, "{\"request\":{\"id\":" + id + "}}");
        }
        else
        {
            answer(exchange, 404, "{\"error\":\"Not found\"}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 2)
        {
            System.err.println("usage: java -cp target/classes zendesk.ZendeskServer FOLDER PORT");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("ZendeskServer: http://127.0.0.1:" + server.getAddress().getPort()
                + ", requests in " + new File(args[0]).getAbsolutePath());
    }
}
