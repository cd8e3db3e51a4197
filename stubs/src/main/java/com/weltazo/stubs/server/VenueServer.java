/*
 * Serves the app's venue, location-server, tile and page requests, plus a Directions endpoint, on
 * localhost from one JSON data file read at start. handle chooses the answer by path after taking
 * off any /v{id} venue prefix, and turns any exception into a 500 with the exception text. Unlike
 * Google's Directions service, which geocodes place names and routes along roads, the directions
 * answer here only joins the given lat,lng points with straight lines.
 */
package com.weltazo.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the venue server (main API, per-venue API, location server, map tiles, pages) and
 * for the Google Directions API, serving stubs/data/venues.json on localhost. Each venue's base URL
 * is {base}v{id}/; update flags are each table's modified time when it is newer than the "since"
 * time of the request, else -1 with no rows.
 */
public final class VenueServer {

    private static final Pattern VENUE_PREFIX = Pattern.compile("^/v(\\d+)(/.*)$");
    private static final double EARTH_RADIUS_M = 6371000.0;

    private final JsonObject data;
    private final HttpServer server;
    private final String baseUrl;
    private final JsonArray analytics = new JsonArray();
    private volatile String updateAdvice = "no";
    private volatile String locatorType;
    private volatile boolean venueDetection = true;
    private volatile boolean trace = false;
    private final Map<String, int[]> devicePositions = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private long nextWeltazoId = 1000;

    private VenueServer(final File dataFile, final int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
    }

    /** Starts on the given port (0: any free one) with the data set stubs/data/venues.json. */
    public static VenueServer start(final int port) throws IOException {
        final VenueServer venueServer = new VenueServer(new File("stubs/data/venues.json"), port);
        venueServer.server.start();
        return venueServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the app's server setting, e.g. http://localhost:8080/ */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The init answer's update_needed: "no", "recommended" or "required". */
    public void setUpdateAdvice(final String advice) {
        updateAdvice = advice;
    }

    /** Location-server init offers only the venue's location models of this type, e.g. "CISCO_MSE" (null: all). */
    public void setLocatorType(final String type) {
        locatorType = type;
    }

    /** false: venue detection finds no venue (action 1, current ids 0) whatever is sent; the venue list is still served. */
    public void setVenueDetection(final boolean on) {
        venueDetection = on;
    }

    /** The location-server init answer's "trace" (server permits location logging). */
    public void setTrace(final boolean on) {
        trace = on;
    }

    /** Where the location engine sees the device with this MAC address (null: any device). */
    public void setDevicePosition(final String mac, final long mapId, final int x, final int y) {
        devicePositions.put(mac == null ? "*" : mac, new int[]{(int) mapId, x, y});
    }

    /** Every analytics upload received so far: [{"venue": id, "csv": the gunzipped text}]. */
    public synchronized JsonArray getAnalytics() {
        return analytics.deepCopy();
    }

    /** Usage: VenueServer [port [no|recommended|required]]; prints the base URL and keeps serving. */
    public static void main(final String[] args) throws IOException {
        final VenueServer venueServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            venueServer.setUpdateAdvice(args[1]);
        }
        System.out.println(venueServer.getBaseUrl());
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            long pathVenue = 0;
            final Matcher matcher = VENUE_PREFIX.matcher(path);
            if (matcher.matches()) {
                pathVenue = Long.parseLong(matcher.group(1));
                path = matcher.group(2);
            }
            if (path.equals("/init")) {
                sendJson(exchange, init());
            } else if (path.equals("/fetch_venue_json")) {
                sendJson(exchange, fetchVenue(query, parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8))));
            } else if (path.startsWith("/fetch_")) {
                sendJson(exchange, fetchTables(path, query));
            } else if (path.startsWith("/locator/")) {
                final String[] parts = path.split("/");
                send(exchange, 200, "application/octet-stream", fingerprints(pathVenue, Long.parseLong(parts[2]), parts[3]));
            } else if (path.startsWith("/ls/init/")) {
                final JsonObject answer = new JsonObject();
                answer.addProperty("trace", trace);
                final JsonObject venue = venueData(Long.parseLong(path.split("/")[4]));
                answer.add("location_models", venue == null ? new JsonArray() : locationModels(venue, path.split("/")[3]));
                sendJson(exchange, answer);
            } else if (path.equals("/ls/session")) {
                final String sid = "s" + (sessions.size() + 1);
                sessions.add(sid);
                final JsonObject session = new JsonObject();
                session.addProperty("sid", sid);
                session.addProperty("client_refresh", Long.parseLong(query.getOrDefault("refresh", "5")));
                final JsonObject answer = new JsonObject();
                answer.add("enginedata", session);
                sendJson(exchange, answer);
            } else if (path.startsWith("/engine/location/")) {
                final String[] parts = path.split("/");
                final int[] position = devicePositions.getOrDefault(parts[4], devicePositions.get("*"));
                if (!sessions.contains(parts[5]) || position == null) {
                    send(exchange, 404, "text/plain", "device not located".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                final JsonObject engine = new JsonObject();
                engine.addProperty("x", position[1]);
                engine.addProperty("y", position[2]);
                engine.addProperty("mapId", position[0]);
                final JsonObject answer = new JsonObject();
                answer.add("enginedata", engine);
                sendJson(exchange, answer);
            } else if (path.equals("/post_analytic_data")) {
                storeAnalytics(pathVenue, exchange);
                sendJson(exchange, new JsonObject());
            } else if (path.equals("/analytics")) {
                sendJson(exchange, getAnalytics());
            } else if (path.equals("/maps/api/directions/json")) {
                // Only origin, destination, waypoints and mode are read, and a key is neither
                // needed nor checked, where Google's service denies requests without one.
                sendJson(exchange, directions(query));
            } else if (path.endsWith(".png")) {
                send(exchange, 200, "image/png", placeholderPng(path));
            } else if (path.equals("/eula") || path.equals("/privacy") || path.endsWith(".html")) {
                final String html = "<html><body><h1>" + path.substring(path.lastIndexOf('/') + 1)
                        + "</h1><p>Local venue server page.</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject init() {
        final JsonObject answer = new JsonObject();
        answer.addProperty("update_needed", updateAdvice);
        answer.addProperty("update_url", baseUrl + "update.html");
        answer.addProperty("message", "no".equals(updateAdvice) ? "" : "A new version of the app is available.");
        answer.addProperty("location_server_url", baseUrl + "ls");
        final JsonObject locationServer = new JsonObject();
        locationServer.addProperty("cms_version", 2);
        locationServer.addProperty("url", baseUrl + "ls");
        final JsonArray locationServers = new JsonArray();
        locationServers.add(locationServer);
        answer.add("location_servers", locationServers);
        final JsonObject config = new JsonObject();
        config.addProperty("ble_scan_length", 2.0);
        config.addProperty("ble_locator_window", 3);
        config.addProperty("ble_num_initial_scans", 2);
        config.addProperty("wifi_locator_window", 3);
        answer.add("config", config);
        return answer;
    }

    /**
     * With scans in the form body (uid0=id|rssi, bssid0=...), the first venue one of whose access
     * points is heard, else none (outdoor); without scans the venue nearest to the given location
     * (within 2 km), else none; without either the first venue of the data set. Building, map and
     * cell: the nearest building, its lowest floor and that floor's first cell.
     */
    private synchronized JsonObject fetchVenue(final Map<String, String> query, final Map<String, String> form) {
        final Set<String> heard = new HashSet<>();
        for (Map.Entry<String, String> scan : form.entrySet()) {
            if (scan.getKey().startsWith("uid") || scan.getKey().startsWith("bssid")) {
                heard.add(scan.getValue().split("\\|")[0].toLowerCase());
            }
        }
        final boolean located = query.containsKey("latitude") && query.containsKey("longitude");
        final double lat = located ? Double.parseDouble(query.get("latitude")) : 0;
        final double lng = located ? Double.parseDouble(query.get("longitude")) : 0;
        final JsonArray venues = new JsonArray();
        JsonObject current = null;
        double best = 2000;
        for (JsonElement element : data.getAsJsonArray("venues")) {
            final JsonObject venue = element.getAsJsonObject().deepCopy();
            venue.addProperty("base_url", baseUrl + "v" + venue.get("venue_id").getAsLong() + "/");
            venues.add(venue);
            if (!heard.isEmpty()) {
                if (current == null) {
                    for (JsonElement ap : venueData(venue.get("venue_id").getAsLong()).getAsJsonArray("access_points")) {
                        if (heard.contains(ap.getAsJsonObject().get("mac").getAsString().toLowerCase())) {
                            current = venue;
                        }
                    }
                }
            } else if (!located && current == null) {
                current = venue;
            } else if (located) {
                final double distance = distance(lat, lng, venue.get("latitude").getAsDouble(), venue.get("longitude").getAsDouble());
                if (distance < best) {
                    best = distance;
                    current = venue;
                }
            }
        }
        if (!venueDetection) {
            current = null;
        }
        final JsonObject answer = new JsonObject();
        long weltazoId = query.containsKey("weltazoId") ? Long.parseLong(query.get("weltazoId")) : 0;
        answer.addProperty("weltazo_id", weltazoId > 0 ? weltazoId : nextWeltazoId++);
        answer.addProperty("action", current == null ? 1 : 0);
        long venueId = 0, buildingId = 0, mapId = 0, cellId = 0;
        if (current != null) {
            venueId = current.get("venue_id").getAsLong();
            final JsonObject venue = venueData(venueId);
            JsonObject building = null;
            for (JsonElement element : venue.getAsJsonArray("buildings")) {
                final JsonObject b = element.getAsJsonObject();
                if (building == null || (located && distance(lat, lng, b.get("latitude").getAsDouble(), b.get("longitude").getAsDouble())
                        < distance(lat, lng, building.get("latitude").getAsDouble(), building.get("longitude").getAsDouble()))) {
                    building = b;
                }
            }
            buildingId = building.get("building_id").getAsLong();
            int floor = Integer.MAX_VALUE;
            for (JsonElement element : venue.getAsJsonArray("maps")) {
                final JsonObject map = element.getAsJsonObject();
                if (map.get("building_id").getAsLong() == buildingId && map.get("floor").getAsInt() < floor) {
                    floor = map.get("floor").getAsInt();
                    mapId = map.get("map_id").getAsLong();
                }
            }
            for (JsonElement element : venue.getAsJsonArray("cells")) {
                if (cellId == 0 && element.getAsJsonObject().get("map_id").getAsLong() == mapId) {
                    cellId = element.getAsJsonObject().get("cell_id").getAsLong();
                }
            }
        }
        answer.addProperty("current_venue_id", venueId);
        answer.addProperty("current_building_id", buildingId);
        answer.addProperty("current_map_id", mapId);
        answer.addProperty("current_cell_id", cellId);
        answer.add("venues", venues);
        answer.add("venue_types", data.get("venue_types"));
        return answer;
    }

    private JsonElement fetchTables(final String path, final Map<String, String> query) throws Exception {
        final JsonObject venue = venueData(Long.parseLong(query.get("venue")));
        if (venue == null) {
            throw new IllegalArgumentException("unknown venue " + query.get("venue"));
        }
        final JsonObject answer = new JsonObject();
        switch (path) {
            case "/fetch_building_json":
                table(answer, venue, "buildings", "wf_building_flag", query.get("updateTime"));
                break;
            case "/fetch_map_json":
                table(answer, venue, "maps", "wf_map_update_flag", query.get("updateTime"));
                break;
            case "/fetch_cell_json":
                table(answer, venue, "cells", "wf_cell_update_flag", query.get("cellTime"));
                table(answer, venue, "exits", "wf_exit_update_flag", query.get("exitTime"));
                table(answer, venue, "connections", "wf_conn_update_flag", query.get("connTime"));
                table(answer, venue, "schedules", "wf_sched_update_flag", query.get("schedTime"));
                break;
            case "/fetch_content_json":
                table(answer, venue, "categories", "wf_category_update_flag", query.get("catTime"));
                table(answer, venue, "directories", "wf_directory_update_flag", query.get("dirTime"));
                table(answer, venue, "coupons", "wf_coupon_update_flag", query.get("coupTime"));
                table(answer, venue, "multimedia", "wf_multimedia_update_flag", query.get("mediaTime"));
                // the app plays and shows m_asset_url as it is: a relative one becomes the venue's file here
                for (JsonElement element : answer.getAsJsonArray("multimedia")) {
                    final JsonObject media = element.getAsJsonObject();
                    if (!media.get("m_asset_url").getAsString().startsWith("http")) {
                        media.addProperty("m_asset_url", baseUrl + "v" + query.get("venue") + "/" + media.get("m_asset_url").getAsString());
                    }
                }
                table(answer, venue, "notices", "wf_notice_update_flag", query.get("noticeTime"));
                table(answer, venue, "tags", "wf_tag_update_flag", query.get("tagTime"));
                break;
            case "/fetch_menu_json":
                table(answer, venue, "menus", "wf_menu_update_flag", query.get("updateTime"));
                break;
            case "/fetch_localization_json":
                final String type = query.containsKey("ble") ? "ble" : "wifi";
                final JsonArray locators = new JsonArray();
                for (JsonElement element : venue.getAsJsonArray("maps")) {
                    final long mapId = element.getAsJsonObject().get("map_id").getAsLong();
                    final JsonObject locator = new JsonObject();
                    locator.addProperty("map_id", mapId);
                    locator.addProperty("hash", md5(fingerprints(Long.parseLong(query.get("venue")), mapId, type)));
                    locator.addProperty("url", "locator/" + mapId + "/" + type);
                    locators.add(locator);
                }
                answer.add("venue_locator_data", locators);
                break;
            default:
                throw new IllegalArgumentException("unknown table " + path);
        }
        return answer;
    }

    private static void table(final JsonObject answer, final JsonObject venue, final String table, final String flag, final String since) {
        final long modified = venue.getAsJsonObject("modified").get(table).getAsLong();
        final boolean changed = since == null || modified > Long.parseLong(since);
        answer.addProperty(flag, changed ? modified : -1);
        answer.add(table, changed ? venue.get(table).deepCopy() : new JsonArray());
    }

    /** The venue's models (of the chosen type): a relative init_url made absolute, an empty macAddress the asking device's. */
    private JsonArray locationModels(final JsonObject venue, final String mac) {
        final JsonArray models = new JsonArray();
        for (JsonElement element : venue.getAsJsonArray("location_models")) {
            final JsonObject model = element.getAsJsonObject().deepCopy();
            if (locatorType == null || locatorType.equals(model.get("type").getAsString())) {
                if (!model.get("init_url").getAsString().isEmpty() && !model.get("init_url").getAsString().startsWith("http")) {
                    model.addProperty("init_url", baseUrl + model.get("init_url").getAsString());
                }
                if (model.get("macAddress").getAsString().isEmpty()) {
                    model.addProperty("macAddress", mac);
                }
                models.add(model);
            }
        }
        return models;
    }

    private JsonObject venueData(final long venueId) {
        final JsonElement venue = data.getAsJsonObject("venue_data").get(Long.toString(venueId));
        return venue == null ? null : venue.getAsJsonObject();
    }

    /**
     * The locator file of a map in FingerprintMap.read's format: one record per cell of the venue (so the
     * locator can follow the user to another floor), and for each access point ("wifi") or beacon ("ble") on
     * the cell's floor a mean RSSI falling off with distance (others keep the default).
     */
    private byte[] fingerprints(final long venueId, final long mapId, final String type) throws IOException {
        final JsonObject venue = venueData(venueId);
        final JsonArray cells = venue.getAsJsonArray("cells");
        final String emitters = "ble".equals(type) ? "beacons" : "access_points";
        final JsonArray accessPoints = venue.has(emitters) ? venue.getAsJsonArray(emitters) : new JsonArray();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[8]);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt((int) mapId);
        out.writeFloat(-100f);
        out.writeFloat(6f);
        out.writeInt(0);
        out.writeInt(cells.size());
        for (JsonElement element : cells) {
            final JsonObject cell = element.getAsJsonObject();
            out.writeLong(cell.get("map_id").getAsLong());
            out.writeLong(cell.get("cell_id").getAsLong());
            out.writeInt(cell.get("cell_x").getAsInt());
            out.writeInt(cell.get("cell_y").getAsInt());
        }
        out.writeInt(accessPoints.size());
        for (JsonElement element : accessPoints) {
            out.writeLong(Long.parseLong(element.getAsJsonObject().get("mac").getAsString().replace(":", ""), 16));
        }
        for (JsonElement element : cells) {
            final JsonObject cell = element.getAsJsonObject();
            final long cellMapId = cell.get("map_id").getAsLong();
            int count = 0;
            for (JsonElement ap : accessPoints) {
                count += ap.getAsJsonObject().get("map_id").getAsLong() == cellMapId ? 1 : 0;
            }
            out.writeInt(count);
            for (int j = 0; j < accessPoints.size(); j++) {
                final JsonObject ap = accessPoints.get(j).getAsJsonObject();
                if (ap.get("map_id").getAsLong() == cellMapId) {
                    final double d = Math.hypot(cell.get("cell_x").getAsInt() - ap.get("x").getAsInt(), cell.get("cell_y").getAsInt() - ap.get("y").getAsInt());
                    out.writeInt(j);
                    out.writeFloat((float) Math.max(-95, -35 - d / 12));
                }
            }
        }
        for (int k = 0; k < 2 * cells.size(); k++) {
            out.writeInt(0);
        }
        return bytes.toByteArray();
    }

    /** Keeps the gzip part "file" of a multipart upload, unpacked. */
    private void storeAnalytics(final long venueId, final HttpExchange exchange) throws IOException {
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        final byte[] body = readAll(exchange.getRequestBody());
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        final int start = text.indexOf("\r\n\r\n") + 4;
        final int end = text.indexOf("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9), start);
        final String csv = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body, start, end - start))), StandardCharsets.UTF_8);
        final JsonObject upload = new JsonObject();
        upload.addProperty("venue", venueId);
        upload.addProperty("csv", csv);
        synchronized (this) {
            analytics.add(upload);
        }
    }

    /** A straight route through origin, waypoints and destination, one leg and step per stretch. */
    private static JsonObject directions(final Map<String, String> query) {
        // A missing origin throws here, so the request ends as a 500, where Google's service
        // answers with status INVALID_REQUEST.
        final StringBuilder all = new StringBuilder(query.get("origin"));
        // Waypoints are split on | as in the real API, but each one must be a plain lat,lng.
        // Prefixes such as via: or optimize:true, and place names, fail in latLng, and the order
        // is never optimized.
        if (query.get("waypoints") != null && !query.get("waypoints").isEmpty()) {
            all.append('|').append(query.get("waypoints"));
        }
        all.append('|').append(query.get("destination"));
        final String[] points = all.toString().split("\\|");
        // Two fixed speeds stand in for real travel times: 13.9 m/s for driving and 1.4 m/s for
        // every other mode, bicycling and transit included. For example, 140 m on foot gives 100
        // s, shown as "2 mins".
        final double speed = "driving".equals(query.get("mode")) ? 13.9 : 1.4;
        final JsonArray legs = new JsonArray();
        final StringBuilder overview = new StringBuilder();
        long[] last = {0, 0};
        // Each stretch between consecutive points becomes one leg with a single straight step,
        // where Google's legs follow the road network in many steps.
        for (int i = 0; i + 1 < points.length; i++) {
            final double[] a = latLng(points[i]);
            final double[] b = latLng(points[i + 1]);
            final long meters = Math.round(distance(a[0], a[1], b[0], b[1]));
            final JsonObject step = new JsonObject();
            step.addProperty("travel_mode", query.get("mode") == null ? "WALKING" : query.get("mode").toUpperCase());
            step.add("start_location", point(a));
            step.add("end_location", point(b));
            final JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encodePolyline(new long[]{0, 0}, a, b));
            step.add("polyline", polyline);
            // The instruction names the next point as it was sent, with no turns or street names,
            // unlike Google's turn-by-turn text.
            step.addProperty("html_instructions", "Head straight to " + points[i + 1]);
            step.add("duration", valueText(Math.round(meters / speed), Math.round(meters / speed / 60) + " mins"));
            // The distance text is always in metres, for example "2500 m", where Google's service
            // shows longer distances in kilometres.
            step.add("distance", valueText(meters, meters + " m"));
            final JsonArray steps = new JsonArray();
            steps.add(step);
            final JsonObject leg = new JsonObject();
            leg.add("steps", steps);
            leg.add("start_location", point(a));
            leg.add("end_location", point(b));
            leg.addProperty("start_address", points[i]);
            leg.addProperty("end_address", points[i + 1]);
            leg.add("duration", step.get("duration"));
            leg.add("distance", step.get("distance"));
            legs.add(leg);
            overview.append(i == 0 ? encodePolyline(last, a, b) : encodePolyline(last, b));
        }
        final JsonObject route = new JsonObject();
        route.add("legs", legs);
        final JsonObject polyline = new JsonObject();
        polyline.addProperty("points", overview.toString());
        route.add("overview_polyline", polyline);
        final JsonArray routes = new JsonArray();
        routes.add(route);
        final JsonObject answer = new JsonObject();
        // Every request that parses gets status OK, even one with a zero-length route, where
        // Google's service can answer NOT_FOUND or ZERO_RESULTS.
        answer.addProperty("status", "OK");
        answer.add("routes", routes);
        return answer;
    }

    private static double[] latLng(final String text) {
        final String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static JsonObject point(final double[] latLng) {
        final JsonObject point = new JsonObject();
        point.addProperty("lat", latLng[0]);
        point.addProperty("lng", latLng[1]);
        return point;
    }

    private static JsonObject valueText(final long value, final String text) {
        final JsonObject object = new JsonObject();
        object.addProperty("value", value);
        object.addProperty("text", text);
        return object;
    }

    /** The encoded polyline format: E5 deltas from the previous point (last, updated). */
    private static String encodePolyline(final long[] last, final double[]... latLngs) {
        final StringBuilder sb = new StringBuilder();
        for (double[] latLng : latLngs) {
            for (int c = 0; c < 2; c++) {
                final long e5 = Math.round(latLng[c] * 1e5);
                long v = e5 - last[c];
                last[c] = e5;
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
        }
        return sb.toString();
    }

    private static double distance(final double lat1, final double lng1, final double lat2, final double lng2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLng = Math.toRadians(lng2 - lng1);
        final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    /** A light square with one filled circle, its colour taken from the name's first "_" part (a tile's map id). */
    private static byte[] placeholderPng(final String path) throws IOException {
        final String name = path.substring(path.lastIndexOf('/') + 1).split("[_.]")[0];
        final BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 128, 128);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillOval(24, 24, 80, 80);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(final byte[] bytes) throws Exception {
        final StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static Map<String, String> parseQuery(final String rawQuery) throws IOException {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(final HttpExchange exchange, final JsonElement json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body) throws IOException {
        readAll(exchange.getRequestBody());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
