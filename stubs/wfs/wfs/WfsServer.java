// Stand-in for the WFS route server that MainActivity's MapOverlayLoader asks, which cannot be
// reached here: an HTTP server on 127.0.0.1 that answers GetFeature with the GeoJSON features of
// stubs/wfs/routes.geojson whose extent meets BBOX (minLon,minLat,maxLon,maxLat), at most
// maxFeatures of them.
package wfs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class WfsServer implements HttpHandler {
    private final JSONArray features;
    private final HttpServer server;

    /** Starts serving on a free port of 127.0.0.1. */
    public WfsServer(String dataFile) throws Exception {
        features = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getJSONArray("features");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base URL to give the app's overlay_url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/geoserver/oel/ows";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Parameter names keep their case here, so only request, BBOX and maxFeatures spelled
        // exactly so are read, though WFS treats parameter names as case-insensitive; typeName and
        // outputFormat are ignored.
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int status = 200;
        String body;
        try {
            body = answer(query);
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":\"" + e + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(Map<String, String> query) throws JSONException {
        if (!"GetFeature".equals(query.get("request"))) {
            throw new JSONException("only GetFeature is served");
        }
        // A request without BBOX fails with 400 here, though BBOX is optional in WFS.
        String[] box = query.get("BBOX").split(",");
        int max = query.containsKey("maxFeatures") ? Integer.parseInt(query.get("maxFeatures")) : Integer.MAX_VALUE;
        JSONArray found = new JSONArray();
        for (int i = 0; i < features.length() && found.length() < max; i++) {
            JSONObject feature = features.getJSONObject(i);
            double[] extent = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            extend(extent, feature.getJSONObject("geometry").getJSONArray("coordinates"));
            if (extent[0] <= Double.parseDouble(box[2]) && extent[2] >= Double.parseDouble(box[0])
                    && extent[1] <= Double.parseDouble(box[3]) && extent[3] >= Double.parseDouble(box[1])) {
                found.put(feature);
            }
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", found).toString();
    }

    /** Widens extent (minLon, minLat, maxLon, maxLat) by every [lon, lat] position in coordinates. */
    private static void extend(double[] extent, JSONArray coordinates) throws JSONException {
        if (!(coordinates.get(0) instanceof JSONArray)) {
            extent[0] = Math.min(extent[0], coordinates.getDouble(0));
            extent[1] = Math.min(extent[1], coordinates.getDouble(1));
            extent[2] = Math.max(extent[2], coordinates.getDouble(0));
            extent[3] = Math.max(extent[3], coordinates.getDouble(1));
        } else {
            for (int i = 0; i < coordinates.length(); i++) {
                extend(extent, coordinates.getJSONArray(i));
            }
        }
    }
}
