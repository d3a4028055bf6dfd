// Stand-in for the Cuadra app's backend, which can't be had here. It serves every endpoint that
// data/Api.kt calls, plus the Socrata query of Socrata.cityTrend (/resource/4rxi-8m8d.json), on
// in-memory state and the files beside it: bogota.json (areas, places, monthly counts) and
// release.json + release.txt (the latest app release). No mail is sent: sign-in codes come back
// in the reply. Start: java stubs/server/Server.java [port]   (8787 by default)
import static java.lang.Math.*;

import com.sun.net.httpserver.*;
import java.io.ByteArrayOutputStream;
import java.net.*;
import java.nio.file.*;
import java.text.Normalizer;
import java.time.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;

public class Server {
  static final class E extends RuntimeException { final int code; E(int c, String m) { super(m); code = c; } }
  record Raw(String type, byte[] body) {}
  record Zone(int aid, String kind, String name, int locAid, double lat, double lon, double r, double rate, double factor) {}
  static final class Rep { String id, type, reporter, install; double lat, lon, trust; long created, expires; Map<String, Boolean> votes = new HashMap<>(); }
  static final class Trip {
    String id, token, from, dest, status, reason, install, email; Double lat, lon; double ax, ay, progress;
    long started, lastPing, movedAt; Long ended; int minutes; Integer remaining; boolean offRoute, sos;
    List<String[]> contacts = new ArrayList<>(); Map<String, String> helpers = new LinkedHashMap<>(); Set<Integer> clips = new HashSet<>();
  }

  // As in ReportType: ttl in minutes, public (shown on the map).
  static final Map<String, int[]> TYPES = Map.of("ATRACO", new int[]{240, 1}, "CELULAR", new int[]{240, 1},
    "FLETEO", new int[]{360, 1}, "COSQUILLEO", new int[]{180, 1}, "TESTIGO", new int[]{120, 1}, "GRUPO", new int[]{90, 1},
    "OSCURO", new int[]{360, 1}, "POLICIA", new int[]{60, 1}, "LLEGUE", new int[]{0, 0});
  static final Map<String, Double> KMH = Map.of("walk", 4.8, "bike", 14.0, "moto", 25.0, "car", 20.0);
  static final Map<String, String> LABELS = Map.of("a_salvo", "Está a salvo", "alerta", "No respondió al chequeo de seguridad",
    "SOS", "Pidió ayuda (SOS)", "silencio", "Sin señal del celular", "detenido", "Lleva varios minutos sin moverse",
    "fuera_de_ruta", "Se salió de la ruta", "retrasado", "Va con retraso", "llegó", "Llegó bien", "en_camino", "En camino");
  static final long MIN = 60_000L;

  static Path dir = Path.of("stubs/server");
  static Map<String, Object> data, areasDoc;
  static String generatedAt, years;
  static final String[] layers = new String[24];
  static double[] hourly;
  static final List<Zone> zones = new ArrayList<>();
  static final Map<String, Double> cellRisk = new HashMap<>();
  static final Map<String, String> codes = new HashMap<>(), tokens = new HashMap<>(), reporters = new HashMap<>();
  static final Map<String, Long> codeUntil = new HashMap<>();
  static final Set<String> signedIn = new HashSet<>();
  static final Map<String, LocalDate> mailed = new HashMap<>();
  static final List<Rep> reports = new ArrayList<>();
  static final Map<String, Trip> trips = new HashMap<>();
  static final List<Object> feedback = new ArrayList<>();
  static final Random rnd = new Random();

  public static void main(String[] a) throws Exception {
    for (String s : ProcessHandle.current().info().arguments().orElse(new String[0]))
      if (s.endsWith("Server.java")) dir = Path.of(s).toAbsolutePath().getParent();
    data = json(Files.readString(dir.resolve("bogota.json")));
    build();
    int port = a.length > 0 ? Integer.parseInt(a[0]) : 8787;
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    s.createContext("/", Server::handle);   // the default executor is one thread: the state needs no locks
    s.start();
    System.out.println("Cuadra server stand-in on http://127.0.0.1:" + port);
  }

  // ── Areas document and risk layer from the data file ──

  static void build() {
    List<Object> ys = list(data.get("years"));
    int y0 = (int) d(ys.get(0)), y1 = (int) d(ys.get(ys.size() - 1));
    years = y0 == y1 ? "" + y0 : y0 + "–" + y1;
    generatedAt = OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString();
    List<Map<String, Object>> locs = maps(data.get("localities")), bars = maps(data.get("barrios"));
    double h = 0, pop = 0;
    for (var l : locs) if (!"municipio".equals(l.get("kind"))) { h += d(l.get("homicides")); pop += d(l.get("pop")); }
    double cityRate = h / (y1 - y0 + 1) / pop * 1e5;
    List<Object> out = new ArrayList<>();
    for (var l : locs) {
      double rate = d(l.get("homicides")) / (y1 - y0 + 1) / d(l.get("pop")) * 1e5;
      String kind = (String) l.getOrDefault("kind", "localidad");
      zones.add(new Zone(zones.size(), kind, (String) l.get("name"), -1, d(l.get("lat")), d(l.get("lon")), d(l.get("r")), rate, 1));
      out.add(m("aid", zones.size() - 1, "kind", kind, "name", l.get("name"), "rate", r2(rate), "homicides", l.get("homicides"),
        "pop", l.get("pop"), "barrios", bars.stream().filter(b -> l.get("name").equals(b.get("locality"))).count()));
    }
    // A barrio's tone: its 123 calls per inhabitant against its locality's barrios (factor, rank).
    for (var b : bars) {
      Zone loc = zones.stream().filter(z -> z.name.equals(b.get("locality"))).findFirst().orElseThrow();
      List<Double> dens = bars.stream().filter(o -> o.get("locality").equals(b.get("locality")))
        .map(o -> d(o.get("calls")) / d(o.get("pop"))).sorted().toList();
      double own = d(b.get("calls")) / d(b.get("pop")), f = own / dens.stream().mapToDouble(x -> x).average().orElse(own);
      zones.add(new Zone(zones.size(), "barrio", (String) b.get("name"), loc.aid, d(b.get("lat")), d(b.get("lon")), d(b.get("r")), loc.rate, f));
      out.add(m("aid", zones.size() - 1, "kind", "barrio", "name", b.get("name"), "locality", loc.name, "localityAid", loc.aid,
        "rate", r2(loc.rate), "rank", dens.size() > 1 ? r2((double) dens.indexOf(own) / (dens.size() - 1)) : 0.5,
        "of", dens.size(), "factor", r2(f), "pop", b.get("pop")));
    }
    areasDoc = m("years", ys, "cityRate", r2(cityRate), "textureYears", data.get("textureYears"), "sources", data.get("sources"),
      "generatedAt", generatedAt, "areas", out);
    // Hex cells (HexGrid's) inside each locality: its homicide rate against the city's gives the
    // risk, fading a little to the edge; inside a barrio its factor tones it. Written "risk", "cell",
    // "aid" in that order, as BaseRisk.index reads them.
    // The data file's hourly profile scales every cell by the hour of the day, one layer per hour.
    hourly = list(data.get("hourly")).stream().mapToDouble(x -> d(x)).toArray();
    List<String[]> feats = new ArrayList<>();
    for (Zone z : zones) {
      if (z.kind.equals("barrio")) continue;
      int[] c = cell(z.lat, z.lon);
      int n = (int) ceil(z.r / (sqrt(3) * SIZE)) + 1;
      for (int dq = -n; dq <= n; dq++) for (int dr = max(-n, -dq - n); dr <= min(n, -dq + n); dr++) {
        int q = c[0] + dq, r = c[1] + dr; String id = q + ":" + r;
        double[] ctr = center(q, r); double dist = hav(z.lat, z.lon, ctr[0], ctr[1]);
        if (dist > z.r || cellRisk.containsKey(id)) continue;
        double risk = min(1, z.rate / (2.5 * cityRate)) * (0.8 + 0.2 * (1 - dist / z.r));
        int aid = z.aid;
        for (Zone b : zones) if (b.locAid == z.aid && hav(b.lat, b.lon, ctr[0], ctr[1]) <= b.r) {
          aid = b.aid; risk *= max(0.8, min(1.25, b.factor)); break;
        }
        cellRisk.put(id, min(1, risk));
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
          "\"cell\":\"%s\",\"aid\":%d},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[", id, aid));
        for (int i = 0; i <= 6; i++)
          sb.append(String.format(Locale.ROOT, "%s[%.6f,%.6f]", i > 0 ? "," : "",
            ctr[1] + SIZE * cos(PI / 180.0 * (60 * (i % 6))) / mLon(), ctr[0] + SIZE * sin(PI / 180.0 * (60 * (i % 6))) / MLAT));
        feats.add(new String[]{id, sb.append("]]}}").toString()});
      }
    }
    for (int hr = 0; hr < 24; hr++) {
      StringJoiner sj = new StringJoiner(",", "{\"type\":\"FeatureCollection\",\"features\":[", "]}");
      for (String[] f : feats)
        sj.add(String.format(Locale.ROOT, "{\"type\":\"Feature\",\"properties\":{\"risk\":%.3f,", riskIn(f[0], hr)) + f[1]);
      layers[hr] = sj.toString();
    }
  }

  // HexGrid.kt in Java (flat-top hexes around the same origin), so cell ids match the app's.
  static final double OLAT = 4.65, OLON = -74.10, SIZE = 115.0, MLAT = 111_320.0;
  static double mLon() { return MLAT * cos(OLAT * PI / 180.0); }
  static int[] cell(double lat, double lon) {
    double x = (lon - OLON) * mLon(), y = (lat - OLAT) * MLAT;
    double q = (2.0 / 3.0 * x) / SIZE, r = (-1.0 / 3.0 * x + sqrt(3.0) / 3.0 * y) / SIZE, s = -q - r;
    double rq = rint(q), rr = rint(r), rs = rint(s), dq = abs(rq - q), dr = abs(rr - r), ds = abs(rs - s);
    if (dq > dr && dq > ds) rq = -rr - rs; else if (dr > ds) rr = -rq - rs;
    return new int[]{(int) rq, (int) rr};
  }
  static double[] center(int q, int r) {
    return new double[]{OLAT + (sqrt(3.0) / 2.0 * q + sqrt(3.0) * r) * SIZE / MLAT, OLON + q * 1.5 * SIZE / mLon()};
  }
  static double riskIn(String id, int h) { return min(1, cellRisk.getOrDefault(id, 0.0) * hourly[h]); }
  static double riskAt(double lat, double lon, int h) { int[] c = cell(lat, lon); return riskIn(c[0] + ":" + c[1], h); }
  static double hav(double la1, double lo1, double la2, double lo2) {
    double a = pow(sin(toRadians(la2 - la1) / 2), 2) + cos(toRadians(la1)) * cos(toRadians(la2)) * pow(sin(toRadians(lo2 - lo1) / 2), 2);
    return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a));
  }

  // ── HTTP ──

  static void handle(HttpExchange x) {
    int code = 200; Object out;
    try { out = route(x); }
    catch (E e) { code = e.code; out = m("error", e.getMessage()); }
    catch (Exception e) { code = 400; out = m("error", "Petición no válida: " + e); }
    try {
      Raw r = out instanceof Raw o ? o : new Raw("application/json; charset=utf-8", js(out).getBytes(UTF));
      byte[] b = r.body;
      x.getResponseHeaders().set("Content-Type", r.type);
      if (b.length > 1024 && String.valueOf(x.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
        var bo = new ByteArrayOutputStream();
        try (var g = new GZIPOutputStream(bo)) { g.write(b); }
        b = bo.toByteArray();
        x.getResponseHeaders().set("Content-Encoding", "gzip");
      }
      boolean head = x.getRequestMethod().equals("HEAD");
      x.sendResponseHeaders(code, head ? -1 : b.length);
      if (!head) x.getResponseBody().write(b);
    } catch (Exception e) { System.err.println("reply failed: " + e); }
    x.close();
  }

  static Object route(HttpExchange x) throws Exception {
    // HEAD (the app's check that the base map answers) is served as GET without the body.
    String meth = x.getRequestMethod().replace("HEAD", "GET"), path = x.getRequestURI().getPath(), rq = x.getRequestURI().getRawQuery();
    String[] p = path.substring(1).split("/");
    Map<String, String> q = new HashMap<>();
    if (rq != null) for (String kv : rq.split("&"))
      if (kv.indexOf('=') > 0) q.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), UTF), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF));
    byte[] raw = x.getRequestBody().readAllBytes();
    Headers hd = x.getRequestHeaders();
    Map<String, Object> b = String.valueOf(hd.getFirst("Content-Type")).contains("json") && raw.length > 0 ? json(new String(raw, UTF)) : new HashMap<>();
    String base = "http://" + hd.getFirst("Host"), install = hd.getFirst("X-Install-Id"), auth = hd.getFirst("Authorization");
    String email = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null, id = p.length > 1 ? p[1] : null;
    long now = System.currentTimeMillis();
    String key = meth + " " + (id != null && Set.of("reports", "trips", "t").contains(p[0]) ? p[0] + "/*" + (p.length > 2 ? "/" + p[2] : "") : path.substring(1));
    return switch (key) {
      case "GET risk" -> { city(q); yield m("geoJson", layers[hour(q)], "flat", false, "label", "oficial", "generatedAt", generatedAt, "years", years); }
      case "GET areas" -> { city(q); yield areasDoc; }
      case "GET reports" -> {
        double lat = dbl(q.get("lat")), lon = dbl(q.get("lon")), radius = dbl(q.get("radius"));
        List<Object> l = new ArrayList<>();
        for (Rep r : reports) if (live(r, now) && hav(lat, lon, r.lat, r.lon) <= radius) l.add(rep(r, q.get("reporter"), install));
        yield m("reports", l);
      }
      case "POST reports" -> {
        if (email == null) throw new E(401, auth != null ? "Tu sesión venció: verifica tu correo otra vez." : "Verifica tu correo para reportar.");
        if (!TYPES.containsKey(str(b, "type"))) throw new E(400, "Tipo de reporte desconocido.");
        Rep r = newReport(str(b, "type"), num(b, "lat"), num(b, "lon"), reporter(email), install, now);
        Double dl = num(b, "deviceLat"), dn = num(b, "deviceLon");
        if (dl != null && dn != null && hav(r.lat, r.lon, dl, dn) > 2000) throw new E(400, "Solo puedes reportar cerca de donde estás.");
        reports.add(r);
        yield m("report", rep(r, r.reporter, install), "trust", r2(trust(r.reporter)), "note", TYPES.get(r.type)[1] == 0 ? "Gracias: queda registrado, no se muestra en el mapa." : null);
      }
      case "POST reports/*/vote" -> {
        // One vote per phone (install id); a new one replaces it.
        Rep r = report(id);
        r.votes.put(install != null ? install : str(b, "reporterId"), Boolean.TRUE.equals(b.get("saw")));
        yield m("report", rep(r, str(b, "reporterId"), install));
      }
      case "DELETE reports/*" -> {
        Rep r = report(id);
        if (!(install != null && install.equals(r.install)) && !(email != null && reporter(email).equals(r.reporter)))
          throw new E(403, "Solo quien lo reportó puede borrarlo.");
        reports.remove(r);
        yield m("ok", true);
      }
      case "POST auth/start" -> {
        String e = mail(str(b, "email")), c = String.format("%06d", rnd.nextInt(1_000_000));
        if (!valid(e)) throw new E(400, "Ese correo no parece válido.");
        codes.put(e, c); codeUntil.put(e, now + 10 * MIN);
        yield m("ok", true, "code", c);
      }
      case "POST auth/verify" -> {
        String e = mail(str(b, "email")), tok = UUID.randomUUID().toString();
        if (!codes.containsKey(e) || codeUntil.get(e) < now) throw new E(400, "El código venció: pide uno nuevo.");
        if (!codes.get(e).equals(String.valueOf(b.get("code")).trim())) throw new E(400, "Código incorrecto.");
        codes.remove(e); tokens.put(tok, e); signedIn.add(e);
        yield m("token", tok, "reporterId", reporter(e), "trust", r2(trust(reporter(e))));
      }
      case "POST contacts/invite" -> {
        String kind = String.valueOf(b.getOrDefault("kind", "invitacion"));
        if (!kind.equals("invitacion") && !kind.equals("simulacro")) throw new E(400, "Tipo de correo desconocido.");
        List<Object> l = new ArrayList<>();
        for (var c : maps(b.get("contacts"))) {
          // An invitation goes out once a day at most and never to a confirmed contact; a drill always goes.
          String e = mail(str(c, "email"));
          boolean send = valid(e) && (kind.equals("simulacro") || !state(e).equals("confirmed") && !LocalDate.now().equals(mailed.get(e)));
          if (send) mailed.put(e, LocalDate.now());
          l.add(m("email", e, "status", state(e), "sentNow", send));
        }
        yield m("contacts", l);
      }
      case "POST contacts/status" -> m("contacts", list(b.get("emails")).stream().map(o -> m("email", mail((String) o), "status", state(mail((String) o)))).toList());
      case "POST feedback" -> {
        if (str(b, "kind") == null || str(b, "message") == null) throw new E(400, "Falta el mensaje.");
        b.put("install", install); b.put("receivedAt", now);
        feedback.add(b);
        yield m("ok", true);
      }
      case "GET feedback" -> m("count", feedback.size(), "items", feedback);
      case "POST sos" -> {
        // Without a verified e-mail an install gets three SOS an hour.
        if (email == null && trips.values().stream().filter(t -> t.sos && t.email == null && Objects.equals(t.install, install) && t.started > now - 60 * MIN).count() >= 3)
          throw new E(429, "Límite de SOS sin correo verificado: llama al 123.");
        Trip t = newTrip(b, install, email, now);
        t.sos = true; t.status = t.dest = "SOS"; t.lat = num(b, "lat"); t.lon = num(b, "lon");
        boolean reported = email != null && t.lat != null && t.lon != null;
        if (reported) reports.add(newReport("ATRACO", t.lat, t.lon, reporter(email), install, now));
        yield m("trip", trip(t, base), "smsSent", t.contacts.stream().filter(c -> valid(c[1])).count(), "smsTotal", t.contacts.size(), "reported", reported);
      }
      case "POST trips" -> {
        Trip t = newTrip(b, install, email, now);
        t.dest = str(b, "destName"); t.minutes = (int) d(b.getOrDefault("minutes", 0.0));
        boolean announce = Boolean.TRUE.equals(b.get("announce"));
        yield m("trip", trip(t, base), "smsSent", announce ? t.contacts.stream().filter(c -> valid(c[1])).count() : 0, "smsTotal", announce ? t.contacts.size() : 0);
      }
      case "POST trips/*/ping" -> {
        Trip t = owned(id, q);
        at(t, b, now);
        t.progress = d(b.getOrDefault("progress", 0.0)); t.remaining = (int) d(b.getOrDefault("remainingMin", 0.0));
        t.offRoute = Boolean.TRUE.equals(b.get("offRoute"));
        if (t.lat != null && (t.movedAt == t.started || hav(t.ax, t.ay, t.lat, t.lon) > 30)) { t.ax = t.lat; t.ay = t.lon; t.movedAt = now; }
        yield m("ok", true, "status", status(t, now));
      }
      case "POST trips/*/alert" -> {
        Trip t = owned(id, q);
        if (!t.sos) t.status = "alerta";
        t.reason = str(b, "reason"); at(t, b, now);
        yield m("ok", true, "status", t.status);
      }
      case "POST trips/*/end" -> {
        Trip t = owned(id, q);
        String s = String.valueOf(b.getOrDefault("status", "cancelled"));
        t.status = switch (s) { case "arrived" -> "llegó"; case "safe" -> "a_salvo"; case "cancelled" -> "cancelado"; default -> s; };
        t.ended = now; at(t, b, now);
        yield m("ok", true, "status", t.status);
      }
      case "POST trips/*/audio" -> {
        Trip t = owned(id, q);
        if (raw.length == 0) throw new E(400, "Audio vacío.");
        t.clips.add(Integer.parseInt(q.getOrDefault("n", "0")));
        yield m("clips", t.clips.size());
      }
      case "GET trips/*/helpers" -> m("helpers", helpers(tripOf(id)));
      case "POST trips/*/respond" -> {
        Trip t = tripOf(id);
        String kind = String.valueOf(b.get("kind")), name = str(b, "name");
        if (!Set.of("coming", "called", "seen").contains(kind)) throw new E(400, "Respuesta desconocida.");
        // Without a name, the one the sender saved for this contact; "seen" never hides a stronger answer.
        if (name == null && email != null) for (String[] c : t.contacts) if (c[1].equals(email)) name = c[0];
        if (name == null) name = "Un contacto";
        if (!kind.equals("seen") || !t.helpers.containsKey(name)) t.helpers.put(name, kind);
        yield m("ok", true, "helpers", helpers(t));
      }
      case "GET trips/*/view" -> {
        Trip t = tripOf(id);
        yield m("status", status(t, now), "fromName", t.from, "destName", t.dest, "lat", t.lat, "lon", t.lon, "lastPing", t.lastPing,
          "remainingMin", t.remaining, "endedAt", t.ended, "helpers", helpers(t));
      }
      case "GET t/*" -> page(tripOf(id), now);
      case "GET alerts" -> {
        // Trips in trouble, not ended, that name the signed-in e-mail among their contacts.
        List<Object> l = new ArrayList<>();
        for (Trip t : trips.values()) {
          String st = status(t, now);
          if (email != null && t.ended == null && Set.of("SOS", "alerta", "silencio").contains(st)) for (String[] c : t.contacts) if (c[1].equals(email))
            l.add(m("tripId", t.id, "fromName", t.from, "youAre", c[0], "status", st, "startedAt", t.started, "lastPing", t.lastPing,
              "audioClips", t.clips.size(), "url", base + "/t/" + t.id, "helpers", helpers(t)));
        }
        yield m("alerts", l);
      }
      case "GET route" -> routes(q, now);
      case "GET places" -> places(q);
      case "GET release" -> {
        Map<String, Object> r = release();
        yield m("versionCode", r.get("versionCode"), "versionName", r.get("versionName"), "notes", r.get("notes"),
          "size", Files.size(dir.resolve((String) r.get("file"))), "mandatory", r.get("mandatory"), "url", base + "/release/file");
      }
      case "GET release/file" -> new Raw("application/vnd.android.package-archive", Files.readAllBytes(dir.resolve((String) release().get("file"))));
      case "GET resource/4rxi-8m8d.json" -> trend(q);
      // The base map's style: a plain dark background (no tiles are served here).
      case "GET styles/dark" -> m("version", 8, "name", "dark", "sources", m(),
        "layers", List.of(m("id", "fondo", "type", "background", "paint", m("background-color", "#0B0E14"))));
      default -> throw new E(404, "No existe: " + meth + " " + path);
    };
  }

  static Map<String, Object> release() throws Exception { return json(Files.readString(dir.resolve("release.json"))); }
  static void city(Map<String, String> q) { if (!"bogota".equals(q.get("city"))) throw new E(404, "Ciudad no disponible."); }

  // ── Reports ──

  static Rep newReport(String type, Double lat, Double lon, String reporter, String install, long now) {
    if (lat == null || lon == null) throw new E(400, "Falta la ubicación.");
    Rep r = new Rep();
    r.id = UUID.randomUUID().toString(); r.type = type; r.lat = lat; r.lon = lon; r.reporter = reporter; r.install = install;
    r.trust = trust(reporter); r.created = now; r.expires = now + TYPES.get(type)[0] * MIN;
    return r;
  }
  static boolean live(Rep r, long now) { return TYPES.get(r.type)[1] == 1 && r.expires > now; }
  static Rep report(String id) { return reports.stream().filter(r -> r.id.equals(id)).findFirst().orElseThrow(() -> new E(404, "Ese reporte ya no existe.")); }
  static int votes(Rep r, boolean saw) { return (int) r.votes.values().stream().filter(v -> v == saw).count(); }
  static Map<String, Object> rep(Rep r, String reporter, String install) {
    int c = votes(r, true), dn = votes(r, false);
    return m("id", r.id, "type", r.type, "lat", r.lat, "lon", r.lon, "createdAt", r.created, "expiresAt", r.expires,
      "score", r2(max(0, min(1, r.trust + 0.15 * c - 0.2 * dn))), "mine", r.reporter.equals(reporter) || install != null && install.equals(r.install),
      "corroborations", c, "denials", dn);
  }
  /** A reporter's trust grows when others confirm their reports and falls when they deny them. */
  static double trust(String reporter) {
    double t = 0.35;
    for (Rep r : reports) if (r.reporter.equals(reporter)) t += 0.05 * votes(r, true) - 0.08 * votes(r, false);
    return max(0.05, min(0.95, t));
  }
  static String reporter(String email) { return reporters.computeIfAbsent(email, e -> "r-" + UUID.randomUUID().toString().substring(0, 8)); }

  // ── Sign-in and contacts ──

  static String mail(String e) { return e == null ? "" : e.trim().toLowerCase(Locale.ROOT); }
  /** A mail that can go out: a name, @, a domain and a top-level domain of two letters or more. */
  static boolean valid(String e) { return e.matches("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}"); }
  static String state(String e) { return !valid(e) ? "error" : signedIn.contains(e) ? "confirmed" : mailed.containsKey(e) ? "sent" : "none"; }

  // ── Trips and SOS ──

  static Trip newTrip(Map<String, Object> b, String install, String email, long now) {
    Trip t = new Trip();
    t.id = Long.toString(60_466_176L + floorMod(rnd.nextLong(), 2_116_316_160L), 36); t.token = UUID.randomUUID().toString();
    t.from = str(b, "myName"); t.install = install; t.email = email; t.status = "en_camino";
    t.started = t.lastPing = t.movedAt = now;
    for (var c : maps(b.get("contacts"))) t.contacts.add(new String[]{str(c, "name"), mail(str(c, "email"))});
    trips.put(t.id, t);
    return t;
  }
  static Map<String, Object> trip(Trip t, String base) { return m("id", t.id, "token", t.token, "url", base + "/t/" + t.id); }
  static Trip tripOf(String id) { return Optional.ofNullable(trips.get(id)).orElseThrow(() -> new E(404, "Ese trayecto no existe.")); }
  static Trip owned(String id, Map<String, String> q) {
    Trip t = tripOf(id);
    if (!t.token.equals(q.get("token"))) throw new E(403, "Token del trayecto no válido.");
    if (t.ended != null) throw new E(409, "El trayecto ya terminó.");
    return t;
  }
  static void at(Trip t, Map<String, Object> b, long now) { if (num(b, "lat") != null) { t.lat = num(b, "lat"); t.lon = num(b, "lon"); t.lastPing = now; } }
  /** What followers see: the stored state, or what the pings tell of a trip under way. */
  static String status(Trip t, long now) {
    if (t.ended != null || !t.status.equals("en_camino")) return t.status;
    if (now - t.lastPing > 5 * MIN) return "silencio";
    if (t.offRoute) return "fuera_de_ruta";
    if (now - t.movedAt > 6 * MIN) return "detenido";
    return t.minutes > 0 && now > t.started + t.minutes * 90_000L + 5 * MIN ? "retrasado" : "en_camino";
  }
  static List<String> helpers(Trip t) {
    return t.helpers.entrySet().stream().map(h -> h.getKey() + switch (h.getValue()) {
      case "coming" -> " va en camino"; case "called" -> " llamó al 123"; default -> " vio la alerta"; }).toList();
  }
  /** The follow page behind the trip's link. */
  static Raw page(Trip t, long now) {
    StringBuilder s = new StringBuilder("<!doctype html><meta charset=utf-8><meta http-equiv=refresh content=20><title>Cuadra · trayecto en vivo</title><h2>")
      .append(esc(t.from == null ? "Tu contacto" : t.from)).append(t.sos ? "" : " va a " + esc(t.dest)).append("</h2><p><b>")
      .append(LABELS.getOrDefault(status(t, now), "Trayecto terminado")).append(t.reason == null ? "" : ": " + esc(t.reason)).append("</b><p>Última señal hace ").append((now - t.lastPing) / MIN).append(" min")
      .append(t.lat == null ? "" : String.format(Locale.ROOT, " en %.5f, %.5f", t.lat, t.lon))
      .append(t.remaining == null || t.ended != null ? "" : String.format(" · %d %% del camino, llega en unos %d min", round(t.progress * 100), t.remaining));
    for (String h : helpers(t)) s.append("<p>👥 ").append(esc(h));
    return new Raw("text/html; charset=utf-8", s.append("<p><a href='tel:123'>Llamar al 123</a>").toString().getBytes(UTF));
  }
  static String esc(String s) { return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;"); }

  // ── Routes: the straight line and two detours, scored on the risk layer ──

  static Object routes(Map<String, String> q, long now) {
    double[] o = ll(q.get("from")), d = ll(q.get("to"));
    Double kmh = KMH.get(q.getOrDefault("mode", "walk"));
    if (kmh == null) throw new E(400, "Modo de viaje no soportado.");
    double dist = hav(o[0], o[1], d[0], d[1]);
    if (dist < 20) throw new E(400, "Ya estás en el destino.");
    if (dist > 60_000) throw new E(400, "El destino está fuera de la ciudad.");
    // Detours through a point beside the midpoint, a quarter of the distance away (200 m to 1.5 km).
    double off = max(200, min(1500, dist / 4)), mx = (d[1] - o[1]) * mLon(), my = (d[0] - o[0]) * MLAT, len = hypot(mx, my);
    List<Map<String, Object>> out = new ArrayList<>();
    for (double k : new double[]{0, off, -off})
      out.add(line(k == 0 ? List.of(o, d) : List.of(o, new double[]{(o[0] + d[0]) / 2 + mx / len * k / MLAT, (o[1] + d[1]) / 2 - my / len * k / mLon()}, d), kmh, hour(q), now));
    out.sort(Comparator.comparingInt((Map<String, Object> r) -> -(int) r.get("safety")).thenComparingInt(r -> (int) r.get("minutes")));
    int fastest = out.stream().mapToInt(r -> (int) r.get("minutes")).min().orElse(0);
    for (var r : out) r.put("label", r == out.get(0) ? ((int) r.get("minutes") == fastest ? "Más segura y rápida" : "Más segura")
      : (int) r.get("minutes") == fastest && (int) out.get(0).get("minutes") != fastest ? "Más rápida" : "Alternativa");
    return m("routes", out, "baseLayer", "oficial");
  }

  static int hour(Map<String, String> q) { return Math.floorMod(Integer.parseInt(q.getOrDefault("hour", "0")), 24); }
  static Map<String, Object> line(List<double[]> corners, double kmh, int hour, long now) {
    List<List<Double>> coords = new ArrayList<>();
    List<Object> steps = new ArrayList<>();
    double total = 0, hot = 0, weighted = 0;
    for (int c = 0; c + 1 < corners.size(); c++) {
      double[] a = corners.get(c), b = corners.get(c + 1);
      double seg = hav(a[0], a[1], b[0], b[1]), turn = c == 0 ? 0 : ((bearing(a, b) - bearing(corners.get(c - 1), a)) % 360 + 540) % 360 - 180;
      int n = max(1, (int) ceil(seg / 40)), begin = max(0, coords.size() - 1);
      String go = " y sigue " + (seg < 1000 ? round(seg / 10) * 10 + " m" : String.format(Locale.ROOT, "%.1f km", seg / 1000).replace('.', ','));
      steps.add(c == 0 ? step(1, "Sal hacia el " + compass(a, b) + go, begin) : abs(turn) < 25 ? step(8, "Continúa recto" + go, begin)
        : turn > 0 ? step(10, "Gira a la derecha" + go, begin) : step(15, "Gira a la izquierda" + go, begin));
      for (int i = coords.isEmpty() ? 0 : 1; i <= n; i++) coords.add(List.of(r6(a[1] + (b[1] - a[1]) * i / n), r6(a[0] + (b[0] - a[0]) * i / n)));
      for (int i = 0; i < n; i++) {
        double risk = riskAt(a[0] + (b[0] - a[0]) * (i + 0.5) / n, a[1] + (b[1] - a[1]) * (i + 0.5) / n, hour);
        weighted += risk * seg / n;
        if (risk >= 0.55) hot += seg / n;
      }
      total += seg;
    }
    steps.add(step(4, "Llegaste a tu destino", coords.size() - 1));
    long near = reports.stream().filter(r -> live(r, now) && coords.stream().anyMatch(p -> hav(r.lat, r.lon, p.get(1), p.get(0)) < 150)).count();
    return m("minutes", max(1, (int) round(total / 1000 / kmh * 60)), "km", round(total / 10) / 100.0, "safety", (int) round(100 * (1 - weighted / total)),
      "hotMeters", (int) round(hot), "liveNearby", near, "coords", coords, "steps", steps);
  }
  static Map<String, Object> step(int type, String text, int begin) {
    return m("type", type, "instruction", text, "verbal", text.replace(" km", " kilómetros").replace(" m", " metros") + ".", "begin", begin);
  }
  static double bearing(double[] a, double[] b) { return toDegrees(atan2((b[1] - a[1]) * mLon(), (b[0] - a[0]) * MLAT)); }
  static String compass(double[] a, double[] b) {
    return new String[]{"norte", "noreste", "este", "sureste", "sur", "suroeste", "oeste", "noroeste"}[(int) (((bearing(a, b) + 22.5) % 360 + 360) % 360 / 45) % 8];
  }
  static double[] ll(String s) {
    if (s == null || !s.contains(",")) throw new E(400, "Faltan los puntos de la ruta.");
    return new double[]{dbl(s.split(",")[0]), dbl(s.split(",")[1])};
  }

  // ── Place search, city trend ──

  /** Named places and areas whose name holds the words asked for (accents aside), nearest first. */
  static Object places(Map<String, String> q) {
    String w = fold(q.getOrDefault("q", ""));
    double lat = dbl(q.getOrDefault("lat", "" + OLAT)), lon = dbl(q.getOrDefault("lon", "" + OLON));
    List<Map<String, Object>> l = new ArrayList<>();
    for (Object o : list(data.get("places"))) { List<Object> p = list(o); l.add(m("name", p.get(0), "detail", p.get(4), "lat", p.get(2), "lon", p.get(3), "kind", p.get(1))); }
    for (Zone z : zones) l.add(m("name", z.name, "detail", z.locAid >= 0 ? "Barrio · " + zones.get(z.locAid).name : z.kind.equals("municipio") ? "Municipio" : "Localidad",
      "lat", z.lat, "lon", z.lon, "kind", z.locAid >= 0 ? "residential" : "place"));
    l.removeIf(p -> w.isBlank() || !fold((String) p.get("name")).contains(w));
    l.sort(Comparator.comparingDouble(p -> hav(lat, lon, d(p.get("lat")), d(p.get("lon")))));
    return m("places", l.subList(0, min(8, l.size())));
  }
  static String fold(String s) { return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim(); }

  /** The SoQL query: the localities' monthly counts summed for the city's cod_muni, newest first (or ASC), limited. */
  static Object trend(Map<String, String> q) {
    // Only a cod_muni equality in $where is read: Socrata applies the whole SoQL filter, while
    // here any other condition is ignored and a $where without a matching cod_muni gives no rows.
    Matcher mm = Pattern.compile("cod_muni\\s*=\\s*'([^']*)'").matcher(q.getOrDefault("$where", ""));
    List<Map<String, Object>> rows = new ArrayList<>();
    double[] sum = new double[200];
    int n = 0;
    if (mm.find() && mm.group(1).equals(data.get("cod")))
      for (var l : maps(data.get("localities"))) {
        List<Object> mo = list(l.get("monthly"));
        for (int i = 0; i < mo.size(); i++) sum[i] += d(mo.get(i));
        n = max(n, mo.size());
      }
    for (int i = 0; i < n; i++) rows.add(m("mes", YearMonth.parse((String) data.get("monthsFrom")).plusMonths(i) + "-01T00:00:00.000", "total", "" + (long) sum[i]));
    // Socrata sorts ascending when $order names no direction; this stub gives newest first unless
    // the order text ends in ASC, and it reads no column name from $order.
    if (!q.getOrDefault("$order", "").toUpperCase().endsWith("ASC")) Collections.reverse(rows);
    // $select, $group and $offset are not read here, unlike Socrata: each row always carries mes
    // and total (the localities' summed count), and no rows are skipped before $limit.
    return rows.subList(0, min(rows.size(), Integer.parseInt(q.getOrDefault("$limit", "1000"))));
  }

  // ── Tiny JSON ──

  static final java.nio.charset.Charset UTF = java.nio.charset.StandardCharsets.UTF_8;
  static Map<String, Object> json(String s) { return map(new P(s).v()); }

  static final class P {
    final String s; int i;
    P(String s) { this.s = s; }
    Object v() {
      w();
      char c = s.charAt(i);
      if (c == '{' || c == '[') {
        char end = c == '{' ? '}' : ']';
        Map<String, Object> m = new LinkedHashMap<>(); List<Object> l = new ArrayList<>();
        i++; w();
        if (s.charAt(i) == end) i++;
        else do {
          if (c == '[') l.add(v());
          else { String k = (String) v(); w(); fail(s.charAt(i++) != ':'); m.put(k, v()); }
          w();
        } while (s.charAt(i++) == ',' || fail(s.charAt(i - 1) != end));
        return c == '{' ? m : l;
      }
      if (c == '"') {
        StringBuilder b = new StringBuilder();
        for (i++; (c = s.charAt(i++)) != '"'; b.append(c))
          if (c == '\\') {
            c = s.charAt(i++);
            if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
            else c = switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; };
          }
        return b.toString();
      }
      for (String lit : new String[]{"true", "false", "null"})
        if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : lit.equals("true"); }
      int st = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      fail(st == i);
      return Double.parseDouble(s.substring(st, i));
    }
    void w() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    static boolean fail(boolean bad) { if (bad) throw new E(400, "JSON no válido."); return false; }
  }

  static String js(Object o) {
    if (o instanceof String s) {
      StringBuilder b = new StringBuilder("\"");
      for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
      return b.append('"').toString();
    }
    StringJoiner j = new StringJoiner(",", o instanceof Map ? "{" : "[", o instanceof Map ? "}" : "]");
    if (o instanceof Map<?, ?> m) m.forEach((k, v) -> j.add(js(String.valueOf(k)) + ":" + js(v)));
    else if (o instanceof Collection<?> c) c.forEach(v -> j.add(js(v)));
    else if (o instanceof Double v) return v.isNaN() || v.isInfinite() ? "null" : v == rint(v) && abs(v) < 1e15 ? "" + v.longValue() : "" + v;
    else return String.valueOf(o);
    return j.toString();
  }

  static Map<String, Object> m(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }
  @SuppressWarnings("unchecked") static Map<String, Object> map(Object o) { if (o instanceof Map) return (Map<String, Object>) o; throw new E(400, "Se esperaba un objeto JSON."); }
  @SuppressWarnings("unchecked") static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : List.of(); }
  static List<Map<String, Object>> maps(Object o) { return list(o).stream().map(Server::map).toList(); }
  static String str(Map<String, Object> m, String k) { Object v = m.get(k); return v == null || String.valueOf(v).isBlank() ? null : String.valueOf(v); }
  static Double num(Map<String, Object> m, String k) { return m.get(k) instanceof Number n ? n.doubleValue() : null; }
  static double d(Object o) { return ((Number) o).doubleValue(); }
  static double dbl(String s) { try { return Double.parseDouble(s); } catch (Exception e) { throw new E(400, "Número no válido: " + s); } }
  static double r2(double v) { return round(v * 100) / 100.0; }
  static double r6(double v) { return round(v * 1e6) / 1e6; }
}
