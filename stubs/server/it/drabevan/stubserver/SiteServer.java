/*
 * Stand-in for the site's backend server (the real one can't be had), written from the app's calls
 * in GRInterface, GRCache, GRUser, DataDownloaderService and the screens: JSON-RPC on {domain}RPC2,
 * GeoJSON category lists, tour JSON, GPX files, elevation PNGs, placeholder images and plain info
 * pages, all computed from the sample data in stubs/server/site.json. Comprensori are served on the
 * same server, each on its own loopback host (its "domain", as the app's cache keys need: they keep
 * only scheme and host) and also under http://<host>/<path>/, each with the items published on its
 * own site.
 */
package it.drabevan.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SiteServer {

    public static final String DEFAULT_DATA = "stubs/server/site.json";

    private static final List<String> TYPES = List.of("poi", "accomodation", "track", "statictrack");
    private static final Pattern CATEGORY_TREE = Pattern.compile("resources\\.get_(\\w+?)category_visible_tree");
    private static final Pattern RESOURCE = Pattern.compile("resources\\.get_(poi|accomodation|track|statictrack)");
    private static final String[] RENDITIONS = {"_roadbook", "_app", "_display"};
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final double EARTH_RADIUS = 6371008.8;

    private static HttpServer server;
    private static ExecutorService executor;
    private static JsonObject data;
    private static JsonArray users;

    /** args: [port (default 80)] [data file (default stubs/server/site.json)] */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        if (start(port, args.length > 1 ? args[1] : DEFAULT_DATA))
            System.out.println("Site stand-in listening on http://localhost" + (port == 80 ? "" : ":" + port) + "/");
        else
            System.out.println("Port " + port + " is already in use");
    }

    public static boolean start(int port) {
        return start(port, DEFAULT_DATA);
    }

    /**
     * Returns true when this JVM serves the port (started now or before), false when the port is
     * already taken by another process (for example a server started by hand).
     */
    public static synchronized boolean start(int port, String dataFile) {
        if (server != null)
            return true;
        try {
            data = JsonParser.parseString(Files.readString(Path.of(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
            users = data.getAsJsonArray("users").deepCopy();
            HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
            executor = Executors.newCachedThreadPool();
            s.setExecutor(executor);
            s.createContext("/", SiteServer::handle);
            s.start();
            server = s;
            return true;
        } catch (BindException e) {
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The request's view of the site: main site, or a comprensorio on its host or under its path. */
    private record Req(String host, JsonObject comp, boolean byPath) {
        String base() {
            return "http://" + host + "/" + (byPath ? comp.get("path").getAsString() + "/" : "");
        }

        int site() {
            return (comp == null ? data.getAsJsonObject("site").get("id") : comp.get("site")).getAsInt();
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            List<String> parts = new ArrayList<>();
            for (String p : ex.getRequestURI().getPath().split("/"))
                if (!p.isEmpty())
                    parts.add(p);
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "localhost" : host;
            JsonObject comp = null;
            boolean byPath = false;
            for (JsonElement c : data.getAsJsonArray("comprensori"))
                if (host.split(":")[0].equals(c.getAsJsonObject().get("host").getAsString()))
                    comp = c.getAsJsonObject();
                else if (!parts.isEmpty() && parts.get(0).equals(c.getAsJsonObject().get("path").getAsString())) {
                    comp = c.getAsJsonObject();
                    byPath = true;
                }
            if (byPath)
                parts.remove(0);
            Req r = new Req(host, comp, byPath);

            if ("POST".equals(ex.getRequestMethod()) && parts.equals(List.of("RPC2")))
                rpc(ex, r);
            else if ("GET".equals(ex.getRequestMethod()))
                get(ex, r, parts);
            else
                send(ex, 405, "text/plain", new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- JSON-RPC

    private static void rpc(HttpExchange ex, Req r) throws IOException {
        JsonObject call = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> params = new ArrayList<>();
        for (JsonElement e : call.getAsJsonArray("params"))
            params.add(e.getAsString());
        JsonObject answer = new JsonObject();
        answer.add("id", call.get("id"));
        try {
            answer.add("result", call(call.get("method").getAsString(), params, r));
            answer.add("error", JsonNull.INSTANCE);
        } catch (RuntimeException e) {
            answer.add("result", JsonNull.INSTANCE);
            answer.addProperty("error", e.toString());
        }
        sendJson(ex, answer, r);
    }

    private static JsonElement call(String method, List<String> p, Req r) {
        switch (method) {
            case "itfts.search":
                return search(p.get(0), p.get(1), r);
            case "resources.find_neighbours":
                return neighbours(p.get(0), p.get(1), Double.parseDouble(p.get(2)), r);
            case "resources.statictrack_find_neighbours":
                return routeNeighbours(p.get(0), Double.parseDouble(p.get(1)), r);
            case "photologue.get_gallery":
                return gallery(p.get(0));
            case "photologue.get_photo":
                return photo(p.get(0), r);
            case "resources.get_visible_tours":
                return tours(r);
            case "itsites.get_current":
                return currentSite(r);
            case "itsites.get_itsite":
                return comprensorioSite(p.get(0), r);
            case "itprofile.check_user":
                return checkUser(p.get(0), p.get(1));
            case "itprofile.register_user":
                return registerUser(p.get(0), p.get(1), p.get(2), p.get(3), p.get(4));
        }
        Matcher m = CATEGORY_TREE.matcher(method);
        if (m.matches())
            return categoryTree(m.group(1), p.get(0), r);
        m = RESOURCE.matcher(method);
        if (m.matches()) {
            JsonObject item = byPk(data.getAsJsonArray(m.group(1)), p.get(0));
            return item == null || !visible(item, r.site()) ? JsonNull.INSTANCE : entry(m.group(1), item, r);
        }
        throw new IllegalArgumentException("unknown method " + method);
    }

    private static JsonArray categoryTree(String type, String lang, Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement c : data.getAsJsonObject("categories").getAsJsonArray(type))
            out.add(categoryNode(c.getAsJsonObject(), lang, r));
        return out;
    }

    private static JsonObject categoryNode(JsonObject c, String lang, Req r) {
        JsonObject n = new JsonObject();
        n.addProperty("id_real", c.get("id").getAsInt());
        n.addProperty("name", text(c, "name", lang));
        n.addProperty("slug", c.get("slug").getAsString());
        n.addProperty("icon", iconUrl(r, c.get("slug").getAsString()));
        JsonArray children = new JsonArray();
        for (JsonElement ch : c.getAsJsonArray("children"))
            children.add(categoryNode(ch.getAsJsonObject(), lang, r));
        n.add("children", children);
        return n;
    }

    private static JsonArray search(String query, String lang, Req r) {
        String q = query.toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        for (String type : TYPES)
            for (JsonObject item : items(type)) {
                String name = text(item, "name", lang);
                if (!visible(item, r.site()) || name == null || !name.toLowerCase(Locale.ROOT).contains(q))
                    continue;
                JsonObject o = new JsonObject();
                o.addProperty("class", type);
                o.addProperty("id", item.get("pk").getAsInt());
                o.addProperty("name", name);
                o.addProperty("icon", iconUrl(r, categories(item).get(0)));
                o.addProperty("geom", wkt(geometry(item)));
                out.add(o);
            }
        return out;
    }

    /** Items of every model within radius metres of the item; the app filters status, dates and sites. */
    private static JsonObject neighbours(String type, String pk, double radius, Req r) {
        JsonObject source = byPk(data.getAsJsonArray(type), pk);
        List<List<double[]>> from = geometry(source);
        JsonObject out = new JsonObject();
        for (String t : TYPES) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject item : items(t)) {
                if (item == source)
                    continue;
                double d = distance(from, geometry(item));
                if (d <= radius) {
                    JsonObject e = entry(t, item, r);
                    e.addProperty("distance", Math.round(d));
                    found.add(e);
                }
            }
            found.sort(Comparator.comparingDouble(e -> e.get("distance").getAsDouble()));
            JsonArray arr = new JsonArray();
            found.forEach(arr::add);
            out.add(t, arr);
        }
        return out;
    }

    /** Visible POIs and accommodations within radius metres of the static track's line. */
    private static JsonArray routeNeighbours(String pk, double radius, Req r) {
        List<List<double[]>> lines = geometry(byPk(data.getAsJsonArray("statictrack"), pk));
        double[] start = lines.get(0).get(0);
        List<JsonObject> found = new ArrayList<>();
        for (String t : List.of("poi", "accomodation"))
            for (JsonObject item : items(t)) {
                if (!visible(item, r.site()))
                    continue;
                double[] p = geometry(item).get(0).get(0);
                double toLine = Double.MAX_VALUE;
                for (List<double[]> line : lines)
                    toLine = Math.min(toLine, toLine(p, line));
                if (toLine <= radius) {
                    JsonObject e = entry(t, item, r);
                    e.addProperty("distance", Math.round(haversine(start, p)));
                    e.addProperty("distance_to_line", Math.round(toLine));
                    found.add(e);
                }
            }
        found.sort(Comparator.comparingDouble(e -> e.get("distance_to_line").getAsDouble()));
        JsonArray out = new JsonArray();
        found.forEach(out::add);
        return out;
    }

    private static JsonElement gallery(String pk) {
        JsonObject g = byPk(data.getAsJsonArray("galleries"), pk);
        if (g == null)
            return JsonNull.INSTANCE;
        JsonArray pub = new JsonArray();
        for (JsonElement id : g.getAsJsonArray("photos")) {
            JsonObject photo = byPk(data.getAsJsonArray("photos"), id.getAsString());
            if (photo.get("is_public").getAsBoolean())
                pub.add(id.getAsString());
        }
        JsonObject fields = new JsonObject();
        fields.add("title_it", g.get("title_it"));
        fields.add("title_en", g.get("title_en"));
        JsonObject out = record(g.get("pk"), "photologue.gallery", fields);
        out.add("public_photos", pub);
        return out;
    }

    private static JsonElement photo(String pk, Req r) {
        JsonObject photo = byPk(data.getAsJsonArray("photos"), pk);
        if (photo == null)
            return JsonNull.INSTANCE;
        JsonObject fields = photo.deepCopy();
        fields.remove("pk");
        fields.addProperty("image_url", photoUrl(r, fields.remove("image").getAsString(), "_roadbook"));
        return record(photo.get("pk"), "photologue.photo", fields);
    }

    private static JsonArray tours(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject tour : items("tours")) {
            if (!visible(tour, r.site()))
                continue;
            JsonObject fields = tour.deepCopy();
            fields.remove("pk");
            fields.addProperty("main_image_url", photoUrl(r, fields.remove("image").getAsString(), "_app"));
            fields.addProperty("gpx", "gpx/" + gpxName(tour));
            out.add(record(tour.get("pk"), "tour", fields));
        }
        return out;
    }

    private static JsonObject currentSite(Req r) {
        JsonObject fields = (r.comp() == null ? data.getAsJsonObject("site") : r.comp()).deepCopy();
        fields.remove("id");
        fields.remove("pk");
        fields.remove("path");
        fields.remove("host");
        fields.addProperty("site", r.site());
        if (r.comp() == null) {
            JsonArray comps = new JsonArray();
            for (JsonElement c : data.getAsJsonArray("comprensori"))
                comps.add(comprensorio(c.getAsJsonObject(), r));
            fields.add("comprensori", comps);
        } else {
            fields.add("comprensori", JsonNull.INSTANCE);
        }
        return record(new JsonPrimitive(r.site()), "itsites.itsite", fields);
    }

    private static JsonObject comprensorio(JsonObject c, Req r) {
        JsonObject fields = c.deepCopy();
        fields.remove("pk");
        fields.remove("path");
        fields.addProperty("domain", fields.remove("host").getAsString() + r.host().replaceFirst("^[^:]*", ""));
        return record(c.get("pk"), "itsites.itsite", fields);
    }

    private static JsonElement comprensorioSite(String pk, Req r) {
        JsonObject c = byPk(data.getAsJsonArray("comprensori"), pk);
        if (c == null)
            return JsonNull.INSTANCE;
        int site = c.get("site").getAsInt();
        JsonObject count = new JsonObject();
        count.addProperty("tour", (int) items("tours").stream().filter(t -> visible(t, site)).count());
        for (String type : TYPES) {
            int all = 0, unbound = 0;
            for (JsonObject item : items(type))
                if (visible(item, site)) {
                    all++;
                    if (type.endsWith("track") && toursOf(type, item, site).isEmpty())
                        unbound++;
                }
            count.addProperty(type, all);
            if (type.endsWith("track"))
                count.addProperty("unbound_" + type, unbound);
        }
        JsonObject out = comprensorio(c, r);
        out.getAsJsonObject("fields").add("resource_count", count);
        return out;
    }

    private static synchronized JsonElement checkUser(String user, String password) {
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if ((u.get("username").getAsString().equalsIgnoreCase(user) || u.get("email").getAsString().equalsIgnoreCase(user))
                    && u.get("password").getAsString().equals(password)) {
                JsonObject out = u.deepCopy();
                out.remove("password");
                out.add("user", out.remove("id"));
                return out;
            }
        }
        return JsonNull.INSTANCE;
    }

    private static synchronized JsonElement registerUser(String username, String password, String email, String first, String last) {
        if (username.isBlank() || password.isEmpty())
            return JsonNull.INSTANCE;
        int id = 0;
        for (JsonElement e : users) {
            if (e.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username))
                return JsonNull.INSTANCE;
            id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
        }
        JsonObject u = new JsonObject();
        u.addProperty("id", ++id);
        u.addProperty("username", username);
        u.addProperty("password", password);
        u.addProperty("email", email);
        u.addProperty("first_name", first);
        u.addProperty("last_name", last);
        users.add(u);
        return new JsonPrimitive(id);
    }

    /** One resource as the RPC sends it: pk, model and all stored fields plus the computed ones. */
    private static JsonObject entry(String type, JsonObject item, Req r) {
        JsonObject f = item.deepCopy();
        f.remove("pk");
        f.remove("point");
        f.remove("lines");
        JsonElement image = f.remove("image");
        List<List<double[]>> g = geometry(item);
        f.addProperty("geom", wkt(g));
        f.addProperty("image_url", image == null ? null : photoUrl(r, image.getAsString(), "_roadbook"));
        if (!f.has("gallery"))
            f.add("gallery", JsonNull.INSTANCE);
        if (type.endsWith("track")) {
            double length = 0, up = 0, down = 0, max = -Double.MAX_VALUE;
            for (List<double[]> line : g)
                for (int i = 0; i < line.size(); i++) {
                    max = Math.max(max, line.get(i)[2]);
                    if (i > 0) {
                        length += haversine(line.get(i - 1), line.get(i));
                        double d = line.get(i)[2] - line.get(i - 1)[2];
                        if (d > 0) up += d;
                        else down -= d;
                    }
                }
            f.addProperty("length", Math.round(length));
            f.addProperty("climb_up", Math.round(up));
            f.addProperty("climb_down", Math.round(down));
            f.addProperty("max_height", Math.round(max));
        }
        return record(item.get("pk"), type, f);
    }

    /** A model instance as the RPC sends it. */
    private static JsonObject record(JsonElement pk, String model, JsonObject fields) {
        JsonObject out = new JsonObject();
        out.add("pk", pk);
        out.addProperty("model", model);
        out.add("fields", fields);
        return out;
    }

    // ---------------------------------------------------------------- GET

    private static void get(HttpExchange ex, Req r, List<String> parts) throws IOException {
        int n = parts.size();
        String last = n == 0 ? "" : parts.get(n - 1);
        boolean resource = n >= 4 && parts.get(1).equals("resource");
        if (n == 6 && resource && parts.get(2).equals("map") && parts.get(4).equals("category") && last.endsWith(".json")) {
            sendJson(ex, categoryList(parts.get(3), strip(last), parts.get(0), r), r);
        } else if (n == 4 && resource && parts.get(2).equals("tour") && last.endsWith(".json")) {
            sendJson(ex, tourJson(strip(last), parts.get(0), r), r);
        } else if (n == 5 && resource && parts.get(2).endsWith("elevation") && last.endsWith(".png")) {
            JsonObject track = byPk(data.getAsJsonArray(parts.get(2).equals("elevation") ? "track" : "statictrack"), parts.get(3));
            sendBytes(ex, "image/png", track == null ? null : elevationPng(geometry(track)));
        } else if (n == 3 && parts.get(0).equals("static") && parts.get(1).equals("gpx") && last.endsWith(".gpx")) {
            JsonObject tour = null;
            for (JsonObject t : items("tours"))
                if (gpxName(t).equals(last) && visible(t, r.site()))
                    tour = t;
            sendBytes(ex, "application/gpx+xml", tour == null ? null : gpx(tour).getBytes(StandardCharsets.UTF_8));
        } else if (n == 3 && parts.get(0).equals("media") && parts.get(1).equals("icons") && last.endsWith(".png")) {
            boolean known = false;
            for (String type : TYPES)
                known |= categorySlugs(data.getAsJsonObject("categories").getAsJsonArray(type), strip(last), true).contains(strip(last));
            sendBytes(ex, "image/png", known ? placeholder(strip(last), 64, 64, "png") : null);
        } else if (n == 3 && parts.get(0).equals("media") && parts.get(1).equals("photos") && last.endsWith(".jpg")) {
            String name = strip(last);
            int w = 320, h = 240;
            for (String rendition : RENDITIONS)
                if (name.endsWith(rendition)) {
                    name = name.substring(0, name.length() - rendition.length());
                    w = rendition.equals("_display") ? 640 : rendition.equals("_roadbook") ? 480 : 320;
                    h = w * 3 / 4;
                }
            sendBytes(ex, "image/jpeg", imageNames().contains(name) ? placeholder(name, w, h, "jpg") : null);
        } else if (!last.contains(".")) {
            String html = page(parts, r);
            sendBytes(ex, "text/html; charset=utf-8", html == null ? null : html.getBytes(StandardCharsets.UTF_8));
        } else {
            sendBytes(ex, "text/plain", null);
        }
    }

    /** GeoJSON of the visible items in the category or any of its subcategories. */
    private static JsonObject categoryList(String type, String slug, String lang, Req r) {
        JsonArray cats = data.getAsJsonObject("categories").getAsJsonArray(type);
        Set<String> slugs = cats == null ? Set.of() : categorySlugs(cats, slug, false);
        if (slugs.isEmpty())
            return null;
        JsonArray features = new JsonArray();
        for (JsonObject item : items(type)) {
            if (!visible(item, r.site()) || Collections.disjoint(categories(item), slugs))
                continue;
            JsonObject p = new JsonObject();
            p.addProperty("id", item.get("pk").getAsInt());
            p.addProperty("slug", item.get("slug").getAsString());
            p.addProperty("name", text(item, "name", lang));
            if (type.endsWith("track")) {
                JsonArray tourIds = new JsonArray();
                toursOf(type, item, r.site()).forEach(t -> tourIds.add(t.get("pk")));
                if (type.equals("track"))
                    p.add("tour_id", tourIds);
                else
                    p.add("tour_id", tourIds.isEmpty() ? JsonNull.INSTANCE : tourIds.get(0));
                addTrackFacts(p, type, item, r);
            }
            features.add(feature(point(geometry(item).get(0).get(0)), p));
        }
        return featureCollection(features);
    }

    /** What lists and tours show of a track or static track. */
    private static void addTrackFacts(JsonObject o, String type, JsonObject item, Req r) {
        o.addProperty("difficulty_foot", orEmpty(item, "difficulty_foot"));
        o.addProperty("difficulty_cycle", orEmpty(item, "difficulty_cycle"));
        o.add("length", entry(type, item, r).getAsJsonObject("fields").get("length"));
        o.addProperty("main_image_url", mainImage(item, r));
    }

    /** The tour (by pk or slug) as one feature: its whole path and its tracks and static tracks. */
    private static JsonObject tourJson(String key, String lang, Req r) {
        JsonObject tour = visibleByKey("tours", key, r);
        if (tour == null)
            return null;
        JsonObject p = new JsonObject();
        p.add("id", tour.get("pk"));
        p.add("slug", tour.get("slug"));
        p.addProperty("name", text(tour, "name", lang));
        p.addProperty("roadbook_description", text(tour, "rb_description", lang));
        p.add("category", tour.get("category"));
        p.addProperty("gpx_url", r.base() + "static/gpx/" + gpxName(tour));
        p.addProperty("main_image_url", photoUrl(r, tour.get("image").getAsString(), "_app"));
        JsonArray path = new JsonArray();
        for (String type : List.of("track", "statictrack")) {
            JsonObject exported = new JsonObject();
            for (JsonObject item : tourMembers(tour, type)) {
                if (!visible(item, r.site()))
                    continue;
                JsonObject e = new JsonObject();
                e.add("slug", item.get("slug"));
                e.addProperty("name", text(item, "name", lang));
                e.addProperty("icon_url", iconUrl(r, categories(item).get(0)));
                addTrackFacts(e, type, item, r);
                exported.add(item.get("pk").getAsString(), e);
                for (List<double[]> line : geometry(item)) {
                    JsonArray l = new JsonArray();
                    line.forEach(c -> l.add(point(c).get("coordinates")));
                    path.add(l);
                }
            }
            p.add("exported_" + type + "s", exported);
        }
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "MultiLineString");
        geometry.add("coordinates", path);
        JsonArray features = new JsonArray();
        features.add(feature(geometry, p));
        return featureCollection(features);
    }

    /** GPX 1.1: one trk per track of the tour, one trkseg per line, points with elevation. */
    private static String gpx(JsonObject tour) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gpx version=\"1.1\" creator=\"site stand-in\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
                .append(" <metadata><name>").append(xml(text(tour, "name", "it"))).append("</name></metadata>\n");
        for (String type : List.of("track", "statictrack"))
            for (JsonObject item : tourMembers(tour, type)) {
                b.append(" <trk>\n  <name>").append(xml(text(item, "name", "it"))).append("</name>\n");
                for (List<double[]> line : geometry(item)) {
                    b.append("  <trkseg>\n");
                    for (double[] c : line)
                        b.append("   <trkpt lat=\"").append(c[0]).append("\" lon=\"").append(c[1])
                                .append("\"><ele>").append(Math.round(c[2])).append("</ele></trkpt>\n");
                    b.append("  </trkseg>\n");
                }
                b.append(" </trk>\n");
            }
        return b.append("</gpx>\n").toString();
    }

    /** Altitude profile: elevation against distance along the track. */
    private static byte[] elevationPng(List<List<double[]>> lines) {
        List<double[]> profile = new ArrayList<>();
        double dist = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        double[] prev = null;
        for (List<double[]> line : lines)
            for (double[] c : line) {
                if (prev != null)
                    dist += haversine(prev, c);
                profile.add(new double[]{dist, c[2]});
                min = Math.min(min, c[2]);
                max = Math.max(max, c[2]);
                prev = c;
            }
        double lo = Math.floor((min - 50) / 100) * 100, hi = Math.ceil((max + 50) / 100) * 100;
        int w = 600, h = 200;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(220, 220, 220));
        for (double e = lo; e <= hi; e += 100) {
            int y = (int) (h - (e - lo) / (hi - lo) * h);
            g.drawLine(0, y, w, y);
        }
        Polygon area = new Polygon();
        area.addPoint(0, h);
        for (double[] p : profile)
            area.addPoint((int) (p[0] / Math.max(dist, 1) * (w - 1)), (int) (h - (p[1] - lo) / (hi - lo) * h));
        area.addPoint(w - 1, h);
        g.setColor(new Color(170, 210, 150));
        g.fillPolygon(area);
        g.setColor(new Color(40, 110, 40));
        g.setStroke(new BasicStroke(2f));
        g.drawPolyline(Arrays.copyOfRange(area.xpoints, 1, area.npoints - 1), Arrays.copyOfRange(area.ypoints, 1, area.npoints - 1), area.npoints - 2);
        g.dispose();
        return encode(img, "png");
    }

    private static byte[] placeholder(String name, int w, int h, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.35f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(img, format);
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A plain page for the site's info link, the banners' links and the shared item URLs. */
    private static String page(List<String> parts, Req r) {
        String lang = !parts.isEmpty() && parts.get(0).length() == 2 ? parts.get(0) : "it";
        JsonObject subject = r.comp() != null ? r.comp() : data.getAsJsonObject("site");
        String description = "description";
        if (parts.size() == 4 && parts.get(1).equals("resource")) {
            String type = parts.get(2);
            subject = TYPES.contains(type) || type.equals("tour") ? visibleByKey(type.equals("tour") ? "tours" : type, parts.get(3), r) : null;
            if (subject == null)
                return null;
            if (subject.has("rb_description_it"))
                description = "rb_description";
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + xml(text(subject, "name", lang))
                + "</title></head>\n<body><h1>" + xml(text(subject, "name", lang)) + "</h1>\n<div>"
                + text(subject, description, lang) + "</div></body></html>\n";
    }

    // ---------------------------------------------------------------- helpers

    private static List<JsonObject> items(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(key))
            out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonObject byPk(JsonArray list, String pk) {
        for (JsonElement e : list)
            if (e.getAsJsonObject().get("pk").getAsString().equals(pk))
                return e.getAsJsonObject();
        return null;
    }

    /** The last item of the list with this pk or slug that is visible on the request's site. */
    private static JsonObject visibleByKey(String list, String key, Req r) {
        JsonObject found = null;
        for (JsonObject o : items(list))
            if ((o.get("pk").getAsString().equals(key) || o.get("slug").getAsString().equals(key)) && visible(o, r.site()))
                found = o;
        return found;
    }

    /** Published (status 1, within publish_on/suspend_on) on the given site. */
    private static boolean visible(JsonObject item, int site) {
        if (item.has("status") && item.get("status").getAsInt() != 1)
            return false;
        String today = LocalDate.now().toString();
        String publish = str(item, "publish_on"), suspend = str(item, "suspend_on");
        if (publish != null && publish.compareTo(today) > 0)
            return false;
        if (suspend != null && suspend.compareTo(today) <= 0)
            return false;
        for (JsonElement s : item.getAsJsonArray("sites"))
            if (s.getAsInt() == site)
                return true;
        return false;
    }

    private static List<JsonObject> toursOf(String type, JsonObject item, int site) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject tour : items("tours"))
            if (visible(tour, site) && tour.getAsJsonArray(type + "s").contains(item.get("pk")))
                out.add(tour);
        return out;
    }

    private static List<JsonObject> tourMembers(JsonObject tour, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement pk : tour.getAsJsonArray(type + "s"))
            out.add(byPk(data.getAsJsonArray(type), pk.getAsString()));
        return out;
    }

    private static List<String> categories(JsonObject item) {
        JsonElement c = item.get("category");
        List<String> out = new ArrayList<>();
        if (c.isJsonArray())
            c.getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        else
            out.add(c.getAsString());
        return out;
    }

    /** The slug and its descendants' slugs when found in the tree, else an empty set. */
    private static Set<String> categorySlugs(JsonArray cats, String slug, boolean inside) {
        Set<String> out = new HashSet<>();
        for (JsonElement e : cats) {
            JsonObject c = e.getAsJsonObject();
            boolean in = inside || c.get("slug").getAsString().equals(slug);
            if (in)
                out.add(c.get("slug").getAsString());
            out.addAll(categorySlugs(c.getAsJsonArray("children"), slug, in));
        }
        return out;
    }

    private static Set<String> imageNames() {
        Set<String> out = new HashSet<>();
        for (String key : List.of("photos", "tours", "poi", "accomodation", "track", "statictrack"))
            for (JsonObject o : items(key))
                if (o.has("image"))
                    out.add(o.get("image").getAsString());
        return out;
    }

    private static String mainImage(JsonObject item, Req r) {
        if (item.has("image"))
            return photoUrl(r, item.get("image").getAsString(), "_app");
        if (item.has("gallery")) {
            JsonElement pub = ((JsonObject) gallery(item.get("gallery").getAsString())).getAsJsonArray("public_photos");
            if (!pub.getAsJsonArray().isEmpty())
                return photoUrl(r, byPk(data.getAsJsonArray("photos"), pub.getAsJsonArray().get(0).getAsString()).get("image").getAsString(), "_app");
        }
        return null;
    }

    private static String photoUrl(Req r, String name, String rendition) {
        return r.base() + "media/photos/" + name + rendition + ".jpg";
    }

    private static String iconUrl(Req r, String slug) {
        return r.base() + "media/icons/" + slug + ".png";
    }

    private static String gpxName(JsonObject tour) {
        return "tour-" + tour.get("slug").getAsString() + ".gpx";
    }

    private static String text(JsonObject o, String key, String lang) {
        String s = str(o, key + "_" + lang);
        return s != null ? s : str(o, key + "_it");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String orEmpty(JsonObject o, String key) {
        String s = str(o, key);
        return s == null ? "" : s;
    }

    private static String strip(String fileName) {
        return fileName.substring(0, fileName.lastIndexOf('.'));
    }

    /** Escapes markup and writes non-ASCII characters as references, whatever charset the reader assumes. */
    private static String xml(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '"') b.append("&quot;");
            else if (c > 127) b.append("&#").append((int) c).append(';');
            else b.append(c);
        }
        return b.toString();
    }

    // Geometry: [lat, lng, ele] points; a point item is one line of one point.

    private static List<List<double[]>> geometry(JsonObject item) {
        List<List<double[]>> out = new ArrayList<>();
        JsonArray lines = new JsonArray();
        if (item.has("point")) {
            JsonArray one = new JsonArray();
            one.add(item.get("point"));
            lines.add(one);
        } else {
            lines = item.getAsJsonArray("lines");
        }
        for (JsonElement l : lines) {
            List<double[]> line = new ArrayList<>();
            for (JsonElement c : l.getAsJsonArray()) {
                JsonArray a = c.getAsJsonArray();
                line.add(new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.size() > 2 ? a.get(2).getAsDouble() : 0});
            }
            out.add(line);
        }
        return out;
    }

    private static String wkt(List<List<double[]>> g) {
        if (g.size() == 1 && g.get(0).size() == 1)
            return "POINT (" + g.get(0).get(0)[1] + " " + g.get(0).get(0)[0] + ")";
        List<String> lines = new ArrayList<>();
        for (List<double[]> line : g) {
            List<String> pts = new ArrayList<>();
            for (double[] c : line)
                pts.add(c[1] + " " + c[0]);
            lines.add("(" + String.join(", ", pts) + ")");
        }
        return "MULTILINESTRING (" + String.join(", ", lines) + ")";
    }

    private static JsonObject point(double[] c) {
        JsonArray coords = new JsonArray();
        coords.add(c[1]);
        coords.add(c[0]);
        JsonObject p = new JsonObject();
        p.addProperty("type", "Point");
        p.add("coordinates", coords);
        return p;
    }

    private static JsonObject featureCollection(JsonArray features) {
        JsonObject fc = new JsonObject();
        fc.addProperty("type", "FeatureCollection");
        fc.add("features", features);
        return fc;
    }

    private static JsonObject feature(JsonObject geometry, JsonObject properties) {
        JsonObject f = new JsonObject();
        f.addProperty("type", "Feature");
        f.add("geometry", geometry);
        f.add("properties", properties);
        return f;
    }

    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Metres from p to the nearest point of the polyline (the nearest point found in a local plane). */
    private static double toLine(double[] p, List<double[]> line) {
        if (line.size() == 1)
            return haversine(p, line.get(0));
        double best = Double.MAX_VALUE, k = Math.cos(Math.toRadians(p[0]));
        for (int i = 1; i < line.size(); i++) {
            double[] a = line.get(i - 1), b = line.get(i);
            double ax = (a[1] - p[1]) * k, ay = a[0] - p[0], dx = (b[1] - a[1]) * k, dy = b[0] - a[0];
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
            best = Math.min(best, haversine(p, new double[]{a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])}));
        }
        return best;
    }

    private static double distance(List<List<double[]>> a, List<List<double[]>> b) {
        double best = Double.MAX_VALUE;
        for (List<double[]> la : a)
            for (List<double[]> lb : b) {
                for (double[] p : la)
                    best = Math.min(best, toLine(p, lb));
                for (double[] p : lb)
                    best = Math.min(best, toLine(p, la));
            }
        return best;
    }

    // ---------------------------------------------------------------- responses

    /** JSON with non-ASCII characters escaped, since the app reads bodies in the platform charset. */
    private static void sendJson(HttpExchange ex, JsonElement json, Req r) throws IOException {
        if (json == null) {
            sendBytes(ex, "application/json", null);
            return;
        }
        String s = GSON.toJson(json).replace("{base}", r.base());
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray())
            b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        send(ex, 200, "application/json", b.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static void sendBytes(HttpExchange ex, String type, byte[] body) throws IOException {
        if (body == null)
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
        else
            send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            ex.getResponseBody().write(body);
        ex.close();
    }
}
