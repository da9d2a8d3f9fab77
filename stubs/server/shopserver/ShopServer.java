/*
 * Stand-in for the shop backend, used for running and testing the app. It serves every URL of
 * src/main/res/values/urls.xml in the shapes the app's parsers read, working on its own data
 * (stubs/server/shop-data.json, read from the project root) and keeping sessions, carts, lists and
 * orders in memory. Only the JDK HttpServer and Gson.
 */
package shopserver;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopServer {
    /** One per JSESSIONID cookie. cart is kept oldest first: a row's index is its position. */
    public static class Session {
        public final String id; public String user, shop, band, zip, town, street; public Map<String, String> form;
        public final List<Row> cart = new ArrayList<>();
        Session(String id) { this.id = id; }
    }
    /** weight: grams of the chosen size (null for products without sizes); points: points used per unit. */
    public static class Row { public String code, weight; public int quantity, points; }
    public static class Order {
        public String number, codTrans, paymentType, status, user, shop, band; public double total; public int points;
        public List<Row> rows; public Map<String, String> fields;
    }
    public static class UserList { public String id, nome, dataCreazione, dataModifica; public LinkedHashMap<String, Integer> items = new LinkedHashMap<>(); }
    public static class User {
        public String username, password, email, phone, mobile, codiceFiscale, idCliente; public int points;
        public JsonObject profile; public List<UserList> lists = new ArrayList<>();
    }
    static class Fault extends RuntimeException { final String code; Fault(String code, String msg) { super(msg); this.code = code; } }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] TEXT = {"puntiSoci", "promotion", "confezione", "value", "value2", "mondoCoop", "htmlPromo", "name",
        "variableWeight", "maxItems", "member", "pezzature", "priceKg", "weightUnit", "promotionImage", "memberPoints", "image", "code",
        "nonVendibileGiorniSettimana", "replaceable", "anabel", "nonConsegnaFasceSpeciali", "pesoSgocciolato", "puntiSociImage",
        "esclusioneConsegna", "priceDiscount", "promos", "infoColor"};

    public final List<Session> sessions = new CopyOnWriteArrayList<>();
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final int port;
    public final Map<String, JsonObject> shops = new LinkedHashMap<>(), towns = new LinkedHashMap<>();
    private final Map<String, JsonObject> categories = new HashMap<>(), products = new LinkedHashMap<>(), groups = new HashMap<>();
    private final Set<String> bankCodes = new HashSet<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "shop-server"); t.setDaemon(true); return t; });

    private ShopServer(int port) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/server/shop-data.json"), UTF_8)).getAsJsonObject();
        data.getAsJsonArray("shops").forEach(e -> shops.put(s(e.getAsJsonObject(), "shopVsId"), e.getAsJsonObject()));
        index(data.getAsJsonArray("categories"));
        data.getAsJsonArray("products").forEach(e -> products.put(s(e.getAsJsonObject(), "code"), e.getAsJsonObject()));
        data.getAsJsonArray("towns").forEach(e -> towns.put(s(e.getAsJsonObject(), "value"), e.getAsJsonObject()));
        data.getAsJsonArray("groups").forEach(e -> groups.put(s(e.getAsJsonObject(), "group"), e.getAsJsonObject()));
        data.getAsJsonArray("bankTransferCodes").forEach(e -> bankCodes.add(e.getAsString()));
        List<User> us = GSON.fromJson(data.get("users"), new TypeToken<List<User>>() {}.getType());
        us.forEach(u -> users.put(u.username, u));
        for (String k : List.of("category", "product", "menu_black", "menu_white"))
            images.put(k, Files.readAllBytes(Path.of("stubs/server/img/" + k + ".png")));
        for (String id : shops.keySet()) images.put("shop-" + id, Files.readAllBytes(Path.of("stubs/server/img/shop-" + id + ".png")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static ShopServer start(int port) throws IOException { return new ShopServer(port); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        String url = System.getProperty("shop.server");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : url != null && URI.create(url).getPort() > 0 ? URI.create(url).getPort() : 8765;
        System.out.println("Shop server stand-in listening on http://127.0.0.1:" + start(port).port);
    }

    private void index(JsonArray nodes) {
        if (nodes != null) nodes.forEach(e -> { categories.put(s(e.getAsJsonObject(), "urlId"), e.getAsJsonObject()); index(e.getAsJsonObject().getAsJsonArray("children")); });
    }

    // ---- HTTP plumbing: query and form fields are decoded into one map; a route answers a JSON
    // tree (Map/List/JsonElement), an HTML String, PNG bytes, or null for 404.
    private void handle(HttpExchange x) throws IOException {
        int status = 200; Object out;
        try {
            Map<String, String> q = params(x.getRequestURI().getRawQuery());
            if ("POST".equals(x.getRequestMethod())) q.putAll(params(new String(x.getRequestBody().readAllBytes(), UTF_8)));
            String path = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port);
            if (path.startsWith("/img/")) out = image(path, q);
            else synchronized (this) {
                Session s = session(x);
                try { out = route(path, q, s, base); } catch (Fault f) { out = ko(f.code, f.getMessage()); }
            }
            if (out == null) { status = 404; out = "Not found: " + path; }
        } catch (Exception e) { e.printStackTrace(); status = 500; out = "Server error: " + e; }
        byte[] body = out instanceof byte[] b ? b : (out instanceof String h ? h : GSON.toJson(out)).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png" : out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private Session session(HttpExchange x) {
        for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID")) for (Session s : sessions) if (s.id.equals(kv[1])) return s;
            }
        Session s = new Session(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        sessions.add(s);
        x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
        return s;
    }

    private Object route(String path, Map<String, String> q, Session s, String base) {
        switch (path) {
            // ---- shops, login, pages
            case "/shop/shops": return m("common", ok(), "shops", shops.values().stream().map(sh -> shop(sh, base)).toList());
            case "/auth/tickets": {
                User u = users.get(q.getOrDefault("username", ""));
                if (u == null || !u.password.equals(q.get("password"))) return m("ack", "KO", "faultCode", "905", "faultString", "Nome utente o password non corretti");
                String t = "ST-" + UUID.randomUUID();
                tickets.put(t, u.username);
                return m("ack", "OK", "ticket", t);
            }
            case "/shop/login": {
                String name = tickets.remove(q.getOrDefault("ticket", ""));
                if (name == null) throw new Fault("906", "Ticket di accesso non valido o scaduto");
                s.user = name;
                return m("common", ok(), "user", profile(users.get(name)));
            }
            case "/shop/logout": s.user = null; return m("common", ok());
            case "/shop/registration": return registration(q, base);
            case "/shop/forgotPassword": return page("Password dimenticata", q.containsKey("email")
                ? "<p>Se l'indirizzo e' registrato riceverai un'e-mail con le istruzioni per reimpostare la password.</p>"
                : "<form action=\"" + base + "/shop/forgotPassword\" method=\"post\">" + field("email", "E-mail") + "<input type=\"submit\" value=\"Invia\"/></form>");
            // ---- catalogue
            case "/catalogue/shop": {
                String vs = q.getOrDefault("vsId", "");
                if (shops.containsKey(vs)) s.shop = vs;
                return m("children", tree(vs));
            }
            case "/catalogue/homeDelivery": {
                String zip = q.getOrDefault("{actionForm.zipCode}", ""), town = q.getOrDefault("{actionForm.town}", ""), st = q.getOrDefault("{actionForm.street}", "");
                JsonObject street = street(towns.get(town), st);
                boolean served = street != null && s(street, "cap").equals(zip) && shops.containsKey(q.getOrDefault("vsId", ""));
                if (served) { s.zip = zip; s.town = town; s.street = st; s.shop = q.get("vsId"); }
                return m("children", served ? tree(s.shop) : List.of(), "jsessionid", s.id);
            }
            case "/catalogue/group": {
                JsonObject g = groups.get(q.getOrDefault("{actionForm.group}", ""));
                if (g != null) s.shop = s(g, "shop");
                return m("children", g == null ? List.of() : tree(s(g, "shop")));
            }
            // ---- address lookup
            case "/address/caps": return m("common", ok(), "list", towns.values().stream()
                .flatMap(t -> strings(t.getAsJsonArray("caps"))).distinct().sorted().map(c -> m("value", c, "text", c, "selected", false)).toList());
            case "/address/towns": return towns.values().stream().filter(t -> strings(t.getAsJsonArray("caps")).anyMatch(c -> c.equals(q.get("zipCode"))))
                .map(t -> m("value", s(t, "value"), "text", s(t, "text"), "selected", false)).toList();
            case "/address/streets": {
                JsonObject t = towns.get(q.getOrDefault("{actionForm.town}", ""));
                if (t == null) return m("error", "Comune non trovato");
                String zip = q.getOrDefault("{actionForm.zipCode}", ""), text = q.getOrDefault("{actionForm.street}", "").trim().toLowerCase(Locale.ITALIAN);
                return m("items", objects(t.getAsJsonArray("streets"))
                    .filter(st -> (zip.isEmpty() || s(st, "cap").equals(zip)) && (s(st, "prefix") + " " + s(st, "desc")).toLowerCase(Locale.ITALIAN).contains(text))
                    .sorted(Comparator.comparing(st -> s(st, "desc").toLowerCase(Locale.ITALIAN)))
                    .map(st -> m("id", s(st, "id"), "prefix", s(st, "prefix"), "desc", s(st, "desc"), "shop", s(t, "shop"))).toList());
            }
            // ---- products
            case "/products/category": {
                JsonObject c = categories.get(q.getOrDefault("SELECTED_LEVEL_ID", ""));
                if (c == null) throw new Fault("404", "Categoria non trovata");
                Set<String> ids = under(c, new HashSet<>());
                return m("common", ok(), "products", pageOf(q, products.values().stream().filter(p -> ids.contains(s(p, "category")))));
            }
            case "/products/search": {
                String text = q.getOrDefault("{actionForm.description}", "").trim().toLowerCase(Locale.ITALIAN);
                return m("common", m("ack", "OK", "faultString", null), "products", text.isEmpty() ? List.of()
                    : pageOf(q, products.values().stream().filter(p -> s(p, "name").toLowerCase(Locale.ITALIAN).contains(text))));
            }
            case "/products/tag": return m("common", ok(), "products", products.values().stream().filter(p -> p.has("tag")
                && Stream.of("x", "y", "p").allMatch(k -> s(p.getAsJsonObject("tag"), k).equals(q.get(k)))).map(this::prod).toList());
            case "/products/info": {
                JsonObject p = products.get(q.getOrDefault("code", ""));
                if (p == null) return null;
                JsonObject o = prod(p);
                return page(s(o, "name"), "<img src=\"" + base + "/img/product/" + esc(s(o, "image")) + "\" width=\"120\"/><p>Codice: " + esc(s(o, "code"))
                    + "</p><p>Confezione: " + esc(s(o, "confezione")) + "</p><p>Prezzo: &euro; " + s(o, "priceFormatted") + "</p><p>" + esc(s(o, "prezzoAlFormatted"))
                    + "</p><p>" + esc(s(o, "promos")) + "</p>");
            }
            // ---- cart
            case "/cart/add": {
                String code = q.getOrDefault("{actionForm.article}", "");
                JsonObject p = products.get(code);
                if (p == null) throw new Fault("404", "Articolo non trovato");
                int n = num(q.get("{actionForm.quantity}"), 0), pts = num(q.get("{actionForm.puntiUtilizzati}"), 0) > 0 ? (int) d(p, "puntiUtilizzati") : 0;
                if (n < 1) throw new Fault("400", "Quantita' non valida");
                String w = null, warn = null;
                if (p.has("weights")) {
                    w = String.valueOf((int) Double.parseDouble(q.getOrDefault("wlw-select_key:{actionForm.weight}", defWeight(p))));
                    if (!strings(p.getAsJsonArray("weights")).toList().contains(w)) throw new Fault("400", "Pezzatura non disponibile");
                }
                if (pts > 0 && (s.user == null || users.get(s.user).points < points(s.cart) + pts * n)) {
                    pts = 0;
                    warn = "Saldo punti insufficiente: il prodotto e' stato aggiunto senza usare i punti";
                }
                add(s, code, w, n, pts);
                return cart(s, warn);
            }
            case "/cart/increment": case "/cart/decrement": case "/cart/delete": {
                int i = num(q.get("articlePosition"), -1);
                if (i < 0 || i >= s.cart.size()) throw new Fault("404", "Articolo non presente nel carrello");
                if (path.endsWith("delete")) s.cart.remove(i);
                else if (path.endsWith("increment")) s.cart.get(i).quantity++;
                else if (s.cart.get(i).quantity > 1) s.cart.get(i).quantity--;
                return cart(s, null);
            }
            case "/cart/empty": s.cart.clear(); return cart(s, null);
            case "/cart/addList": {   // SUBSTITUTE=1: the list replaces the cart's content
                UserList l = list(s, q.get("LIST_ID"));
                if ("1".equals(q.get("SUBSTITUTE"))) s.cart.clear();
                l.items.forEach((c, n) -> { if (products.containsKey(c)) add(s, c, products.get(c).has("weights") ? defWeight(products.get(c)) : null, n, 0); });
                return cart(s, null);
            }
            // ---- checkout
            case "/checkout/contract": {
                JsonObject sh = checkable(s);
                return m("common", ok(), "contract", sh.has("contract") ? s(sh, "contract") : null);
            }
            case "/checkout/deliveryBand": {
                if (shops.containsKey(q.getOrDefault("vsId", ""))) s.shop = q.get("vsId");
                JsonObject sh = shops.get(s.shop);
                if (sh == null) return page("Fascia di consegna", "<p>Nessun negozio selezionato.</p>");
                if (sh.has("contract") && !"YES".equals(q.get("{actionForm.accettazione}"))) return page("Fascia di consegna", "<p>Accettare le condizioni di vendita.</p>");
                StringBuilder b = new StringBuilder("<p>" + esc(s(sh, "shopName")) + "</p><form action=\"checkoutAddress\" method=\"post\">");
                objects(sh.getAsJsonArray("bands")).forEach(f -> b.append("<p><label><input type=\"radio\" name=\"{actionForm.fasciaConsegna}\" value=\"")
                    .append(esc(s(f, "id"))).append("\"/> ").append(esc(s(f, "text"))).append("</label></p>"));
                return page("Scegli la fascia di consegna", b + "</form>");
            }
            case "/checkout/address": {
                JsonObject sh = shops.get(s.shop);
                String band = q.getOrDefault("{actionForm.fasciaConsegna}", "");
                if (band(sh, band) == null) throw new Fault("400", "Selezionare una fascia di consegna valida");
                s.band = band;
                return m("common", ok(), "checkoutForm", form(s, sh));
            }
            case "/checkout/bankTransfer": return m("enableBonifico", bankCodes.contains(q.getOrDefault("codice", "").trim().toUpperCase()));
            case "/checkout/summary": return summary(s, s.form = fields(q));
            case "/checkout/capture": {
                Order o = order(s, fields(q), q.getOrDefault("{actionForm.tipoPagamento}", "1"), "CONFERMATO");
                return m("common", ok(), "checkoutForm", o.fields, "orderNumber", o.number, "codTrans", o.codTrans);
            }
            case "/checkout/payment": {
                Order o = order(s, fields(q), "0", "IN ATTESA DI PAGAMENTO");
                return "<html><body>_BEGIN_PAYMENT_URL_" + base + "/checkout/pay?orderNumber=" + o.number + "_END_PAYMENT_URL</body></html>";
            }
            case "/checkout/pay": {
                Order o = findOrder(q.get("orderNumber"));
                if (o == null) return null;
                StringBuilder b = new StringBuilder("<form action=\"" + base + "/checkout/result\" method=\"post\">");
                Map.of("divisa", "EUR", "codTrans", o.codTrans, "paymentType", o.paymentType, "orderNumber", o.number, "messaggio", "")
                    .forEach((k, v) -> b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(v)).append("\"/>"));
                return page("Pagamento con carta", "<p>Ordine n. " + o.number + " - importo &euro; " + fmt(o.total) + "</p>" + b
                    + "<button name=\"esito\" value=\"OK\">Paga</button> <button name=\"esito\" value=\"KO\">Annulla</button></form>");
            }
            case "/checkout/result": {
                Order o = findOrder(q.get("orderNumber"));
                if (o == null || !o.codTrans.equals(q.get("codTrans"))) return page("Esito ordine", "<p>Transazione non valida.</p>");
                boolean good = "OK".equals(q.get("esito"));
                if ("0".equals(o.paymentType)) o.status = good ? "PAGATO" : "PAGAMENTO NON RIUSCITO";
                return page("Esito ordine", "<p>Ordine n. " + o.number + " (transazione " + esc(o.codTrans) + "): " + (good ? "ordine confermato" : "pagamento non riuscito")
                    + ".</p><p>Totale &euro; " + fmt(o.total) + " - fascia: " + esc(bandText(shops.get(o.shop), o.band)) + "</p><p>Pagamento " + payText(o.paymentType) + " - stato: " + o.status + "</p>");
            }
            // ---- lists (need a logged-in user)
            case "/lists/all": {
                User u = user(s);
                return m("common", m("ack", "OK", "faultString", null), "liste", u.lists.stream().map(l -> m("vsId", l.id, "id", l.id, "idCliente", u.idCliente,
                    "username", u.username, "nome", l.nome, "dataCreazione", l.dataCreazione, "dataModifica", l.dataModifica, "totaleProdotti", String.valueOf(l.items.size()))).toList(),
                    "saldoPunti", List.of("Saldo punti: " + u.points, "Punti prenotati nel carrello: " + points(s.cart)));
            }
            case "/lists/show": {
                UserList l = list(s, q.get("listId"));
                return m("common", ok(), "products", l.items.entrySet().stream().filter(e -> products.containsKey(e.getKey()))
                    .map(e -> { JsonObject o = prod(products.get(e.getKey())); o.addProperty("quantity", e.getValue()); return o; }).toList());
            }
            case "/lists/addProduct": {   // LISTA_ID adds one unit; LIST_ID (the app's delete) takes one away
                boolean del = q.containsKey("LIST_ID");
                UserList l = list(s, del ? q.get("LIST_ID") : q.get("LISTA_ID"));
                String c = q.getOrDefault("ARTICLE_ID", "");
                if (!products.containsKey(c)) throw new Fault("404", "Articolo non trovato");
                if (!del) l.items.merge(c, 1, Integer::sum);
                else if (l.items.containsKey(c) && l.items.merge(c, -1, Integer::sum) <= 0) l.items.remove(c);
                l.dataModifica = today();
                return m("ack", "OK");
            }
            case "/lists/save": {
                User u = user(s);
                String name = q.getOrDefault("{actionForm.description}", "").trim(), id = q.getOrDefault("{actionForm.listId}", "");
                if (name.isEmpty()) throw new Fault("400", "Indicare il nome della lista");
                UserList l = id.isEmpty() ? new UserList() : list(s, id);
                if (id.isEmpty()) {
                    l.id = String.valueOf(users.values().stream().flatMap(v -> v.lists.stream()).mapToInt(v -> Integer.parseInt(v.id)).max().orElse(0) + 1);
                    l.dataCreazione = today();
                    u.lists.add(l);
                }
                l.nome = name;
                l.dataModifica = today();
                return m("common", ok(), "listId", l.id);
            }
            default: return null;
        }
    }

    // ---- catalogue and products
    private List<Object> tree(String shop) {
        JsonObject sh = shops.get(shop);
        return sh == null ? List.of() : strings(sh.getAsJsonArray("catalogue")).map(id -> (Object) node(categories.get(id))).toList();
    }

    /** A node without sub-levels has the articles; the others always carry children. */
    private Map<String, Object> node(JsonObject c) {
        JsonArray ch = c.getAsJsonArray("children");
        Map<String, Object> n = m("urlId", s(c, "urlId"), "label", s(c, "label"), "hasWideIcon", c.has("hasWideIcon") && c.get("hasWideIcon").getAsBoolean(), "hasArticles", ch == null);
        if (ch != null) n.put("children", objects(ch).map(this::node).toList());
        return n;
    }

    private Set<String> under(JsonObject c, Set<String> acc) {
        acc.add(s(c, "urlId"));
        objects(c.getAsJsonArray("children")).forEach(e -> under(e, acc));
        return acc;
    }

    private List<JsonObject> pageOf(Map<String, String> q, Stream<JsonObject> ps) {
        return ps.skip(Math.max(0, num(q.get("start"), 0))).limit(Math.max(0, num(q.get("limit"), 9999))).map(this::prod).toList();
    }

    /** The product as DataService.getProduct reads it: every text key present, formatted prices computed from the numbers. */
    private JsonObject prod(JsonObject p) {
        JsonObject o = new JsonObject();
        for (String k : TEXT) o.addProperty(k, "");
        o.addProperty("prodottoCoop", false); o.addProperty("disponible", true); o.addProperty("hasPezzature", false);
        o.addProperty("puntiUtilizzati", 0); o.add("info", new JsonArray());
        o.addProperty("image", s(p, "code") + ".png"); o.addProperty("nameFormatted", s(p, "name"));
        p.entrySet().forEach(e -> { if (!List.of("category", "tag", "weights").contains(e.getKey())) o.add(e.getKey(), e.getValue()); });
        double price = unit(p, null, 1), full = p.has("priceNoPromo") ? d(p, "priceNoPromo") : price;
        o.addProperty("price", price); o.addProperty("priceFormatted", fmt(price));
        o.addProperty("priceNoPromo", full); o.addProperty("priceNoPromoFormatted", fmt(full));
        o.addProperty("prezzoAlFormatted", p.has("priceKg") ? "€ " + fmt(d(p, "priceKg")) + " al kg" : "");
        if (!s(p, "promos").isEmpty()) { // no '#' and '%' escaped: the sheets show it with WebView.loadData
            o.addProperty("htmlPromo", "<div style=\"color:red;font-weight:bold\">" + esc(s(p, "promos")).replace("%", "%25") + "</div>");
        }
        if (p.has("weights")) {
            JsonArray list = new JsonArray();
            strings(p.getAsJsonArray("weights")).forEach(g -> list.add(GSON.toJsonTree(m("value", g + ".0", "formatted", g + " g", "price", fmt(unit(p, g, 0))))));
            o.addProperty("hasPezzature", true); o.addProperty("pezzature", defWeight(p) + ".0"); o.add("pezzatureList", list);
        }
        return o;
    }

    private static String defWeight(JsonObject p) {
        return p.has("pezzature") ? String.valueOf((int) d(p, "pezzature")) : p.getAsJsonArray("weights").get(0).getAsString();
    }

    /** Unit price: by weight for sized products; without points a points product costs its full price. */
    private static double unit(JsonObject p, String weight, int points) {
        if (p.has("weights")) return r2(d(p, "priceKg") * Double.parseDouble(weight != null ? weight : defWeight(p)) / 1000);
        return points == 0 && d(p, "puntiUtilizzati") > 0 ? d(p, "priceNoPromo") : d(p, "price");
    }

    // ---- cart
    private void add(Session s, String code, String weight, int n, int points) {
        for (Row r : s.cart)
            if (r.code.equals(code) && Objects.equals(r.weight, weight) && (r.points > 0) == (points > 0)) { r.quantity += n; return; }
        Row r = new Row();
        r.code = code; r.weight = weight; r.quantity = n; r.points = points;
        s.cart.add(r);
    }

    private double rowTotal(Row r) { return r2(unit(products.get(r.code), r.weight, r.points) * r.quantity); }

    private static int points(List<Row> rows) { return rows.stream().mapToInt(r -> r.points * r.quantity).sum(); }

    /** Rows newest first; row r of n has position n-1-r (its index in the session's cart). */
    private Map<String, Object> cart(Session s, String warn) {
        JsonObject sh = shops.get(s.shop);
        List<Object> rows = new ArrayList<>();
        double sub = 0, margin = 0;
        int count = 0;
        for (int i = s.cart.size() - 1; i >= 0; i--) {
            Row r = s.cart.get(i);
            JsonObject p = products.get(r.code), o = prod(p);
            double tot = rowTotal(r);
            o.addProperty("quantity", r.quantity); o.addProperty("position", i);
            o.addProperty("pricePerQuantity", tot); o.addProperty("pricePerQuantityFormatted", fmt(tot));
            o.addProperty("hasPromo", !s(p, "promos").isEmpty());
            if (r.weight != null) { o.addProperty("pezzature", r.weight + ".0"); o.addProperty("price", unit(p, r.weight, 0)); o.addProperty("priceFormatted", fmt(unit(p, r.weight, 0))); }
            if (r.points == 0 && d(p, "puntiUtilizzati") > 0) { o.addProperty("price", unit(p, null, 0)); o.addProperty("priceFormatted", fmt(unit(p, null, 0))); }
            rows.add(o);
            sub += tot; count += r.quantity;
            if ("true".equals(s(p, "variableWeight"))) margin += tot * 0.1;   // variable weight may cost up to 10% more once weighed
        }
        double min = d(sh, "minOrderImport"), cost = rows.isEmpty() ? 0 : d(sh, "deliveryCost");
        if (warn == null && !rows.isEmpty() && sub < min) warn = "L'importo minimo dell'ordine e' di € " + fmt(min);
        return m("common", m("ack", "OK", "faultString", warn), "count", count, "total", r2(sub + cost), "subTotal", r2(sub), "subTotalForIncrease", r2(sub + margin),
            "deliveryCostWithoutBand", cost, "minOrderImport", min, "maxOrderImport", d(sh, "maxOrderImport"), "products", rows);
    }

    // ---- checkout
    private JsonObject checkable(Session s) {
        JsonObject sh = shops.get(s.shop);
        if (sh == null) throw new Fault("400", "Nessun negozio selezionato");
        if (s.cart.isEmpty()) throw new Fault("400", "Il carrello e' vuoto");
        double sub = s.cart.stream().mapToDouble(this::rowTotal).sum();
        if (sub < d(sh, "minOrderImport")) throw new Fault("400", "L'importo minimo dell'ordine e' di € " + fmt(d(sh, "minOrderImport")));
        if (sub > d(sh, "maxOrderImport")) throw new Fault("400", "L'importo massimo dell'ordine e' di € " + fmt(d(sh, "maxOrderImport")));
        return sh;
    }

    private static String payText(String code) {
        return "0".equals(code) ? "online con carta" : "1".equals(code) ? "alla consegna" : "2".equals(code) ? "con bonifico bancario" : "tipo " + code;
    }

    private static JsonObject band(JsonObject shop, String id) {
        return shop == null ? null : objects(shop.getAsJsonArray("bands")).filter(b -> s(b, "id").equals(id)).findFirst().orElse(null);
    }

    private static String bandText(JsonObject shop, String id) { return s(band(shop, id), "text"); }

    /** The checkout form, prefilled from the user and the delivery address chosen in this session. */
    private Map<String, String> form(Session s, JsonObject sh) {
        User u = s.user == null ? null : users.get(s.user);
        JsonObject pr = u == null ? new JsonObject() : profile(u);
        boolean own = s.street == null || s.street.equals(s(pr, "indirizzo"));
        JsonObject t = towns.get(own ? s(pr, "comuneVsId") : s.town), st = street(t, own ? s(pr, "indirizzo") : s.street);
        Map<String, String> f = new LinkedHashMap<>();
        for (String k : List.of("Consegna", "Addebito")) {
            f.put("nome" + k, s(pr, "name")); f.put("cognome" + k, s(pr, "surname"));
            f.put("citta" + k, s(t, "text")); f.put("provincia" + k, s(t, "sigla"));   // the app's provinces array holds the codes
            f.put("indirizzo" + k, st == null ? "" : s(st, "prefix") + " " + s(st, "desc"));
            f.put("civico" + k, own ? s(pr, "numeroCivico") : ""); f.put("cap" + k, own ? s(pr, "cap") : s.zip);
            f.put("telefono" + k, u == null ? "" : u.phone); f.put("cellulare" + k, u == null ? "" : u.mobile); f.put("telefonoUfficio" + k, "");
        }
        boolean online = sh.get("paymentOnlineEnabled").getAsBoolean();
        f.put("emailAddebito", u == null ? "" : u.email); f.put("codiceFiscaleAddebito", u == null ? "" : u.codiceFiscale);
        f.put("partitaIvaAddebito", ""); f.put("flagFattura", "false"); f.put("flagAscensore", "false"); f.put("flagPortineria", "false");
        f.put("tipoPagamento", online ? "0" : "1"); f.put("tipoPagamentoDescrizione", "Pagamento " + payText(f.get("tipoPagamento")));
        f.put("tipoPagamentoConsegna", ""); f.put("fasciaConsegna", s.band);
        for (String k : List.of("pianoConsegna", "scalaConsegna", "internoScalaConsegna", "citofonoConsegna", "orderId", "orderNotes")) f.put(k, "");
        f.put("maxOrderImport", fmt(d(sh, "maxOrderImport")));
        return f;
    }

    private String summary(Session s, Map<String, String> f) {
        JsonObject sh = shops.get(s.shop);
        StringBuilder b = new StringBuilder("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\"><tr><th>Prodotto</th><th>Q.ta'</th><th>Importo</th></tr>");
        double sub = 0;
        for (Row r : s.cart) {
            sub += rowTotal(r);
            b.append("<tr><td>").append(esc(s(products.get(r.code), "name"))).append(r.weight == null ? "" : " (" + r.weight + " g)").append("</td><td>")
                .append(r.quantity).append("</td><td>&euro; ").append(fmt(rowTotal(r))).append("</td></tr>");
        }
        double cost = s.cart.isEmpty() ? 0 : d(sh, "deliveryCost");
        return page("Riepilogo ordine", (s.cart.isEmpty() ? "<p>Il carrello e' vuoto.</p>" : b + "</table>")
            + "<p>Subtotale &euro; " + fmt(sub) + "<br/>Spese di consegna &euro; " + fmt(cost) + "<br/><b>Totale &euro; " + fmt(sub + cost) + "</b></p>"
            + "<p>Negozio: " + esc(s(sh, "shopName")) + "<br/>Fascia: " + esc(bandText(sh, f.getOrDefault("fasciaConsegna", s.band))) + "</p>"
            + "<p>Consegna a: " + esc(f.get("nomeConsegna") + " " + f.get("cognomeConsegna") + ", " + f.get("indirizzoConsegna") + " " + f.get("civicoConsegna")
            + ", " + f.get("capConsegna") + " " + f.get("cittaConsegna") + " (" + f.get("provinciaConsegna") + ")") + "</p>"
            + "<p>Pagamento: " + payText(f.get("tipoPagamento")) + " " + esc(f.getOrDefault("tipoPagamentoConsegna", "")) + "</p>");
    }

    /** Turns the session's cart into an order (points are taken from the user's balance) and empties the cart. */
    private Order order(Session s, Map<String, String> f, String pay, String status) {
        JsonObject sh = checkable(s);
        String band = f.getOrDefault("fasciaConsegna", "").isEmpty() ? Objects.toString(s.band, "") : f.get("fasciaConsegna");
        if (band(sh, band) == null) throw new Fault("400", "Selezionare una fascia di consegna valida");
        if (pay.equals("2") && !bankCodes.contains(f.getOrDefault("codiceFiscaleAddebito", "").trim().toUpperCase()))
            throw new Fault("400", "Pagamento con bonifico non abilitato per questo codice fiscale");
        User u = s.user == null ? null : users.get(s.user);
        int pts = points(s.cart);
        if (pts > 0 && (u == null || u.points < pts)) throw new Fault("400", "Saldo punti insufficiente");
        if (u != null) u.points -= pts;
        Order o = new Order();
        o.number = String.valueOf(100001 + orders.size()); o.codTrans = "CT" + o.number; o.paymentType = pay; o.status = status;
        o.user = s.user; o.shop = s.shop; o.band = band; o.points = pts; o.rows = new ArrayList<>(s.cart);
        o.total = r2(s.cart.stream().mapToDouble(this::rowTotal).sum() + d(sh, "deliveryCost"));
        f.put("fasciaConsegna", band); f.put("tipoPagamento", pay); f.put("orderId", o.number);
        o.fields = f;
        orders.add(o);
        s.cart.clear();
        return o;
    }

    private Order findOrder(String number) { return orders.stream().filter(o -> o.number.equals(number)).findFirst().orElse(null); }

    // ---- users and lists
    private User user(Session s) {
        if (s.user == null) throw new Fault("401", "Sessione scaduta: effettuare il login");
        return users.get(s.user);
    }

    private UserList list(Session s, String id) {
        return user(s).lists.stream().filter(l -> l.id.equals(id)).findFirst().orElseThrow(() -> new Fault("404", "Lista non trovata"));
    }

    /** The login answer's user: the stored profile plus the address texts looked up from its codes. */
    private JsonObject profile(User u) {
        JsonObject p = u.profile.deepCopy(), t = towns.get(s(p, "comuneVsId")), st = street(t, s(p, "indirizzo"));
        p.addProperty("comune", s(t, "text")); p.addProperty("conumeVsDesc", s(t, "text"));
        p.addProperty("provincia", s(t, "provincia")); p.addProperty("provinciaSigla", s(t, "sigla"));
        p.addProperty("viaDesc", st == null ? "" : s(st, "prefix") + " " + s(st, "desc")); p.addProperty("indirizzoServito", String.valueOf(st != null));
        return p;
    }

    private String registration(Map<String, String> q, String base) {
        String name = q.getOrDefault("username", "").trim(), msg = "";
        if (!name.isEmpty()) {
            if (users.containsKey(name)) msg = "Nome utente gia' registrato";
            else if (q.getOrDefault("password", "").length() < 6) msg = "La password deve avere almeno 6 caratteri";
            else {
                User u = new User();
                u.username = name; u.password = q.get("password"); u.email = q.getOrDefault("email", ""); u.phone = u.mobile = u.codiceFiscale = "";
                u.idCliente = String.valueOf(100001 + users.size() * 7);
                u.profile = GSON.toJsonTree(m("name", q.getOrDefault("name", ""), "surname", q.getOrDefault("surname", ""), "cap", "", "comuneVsId", "",
                    "indirizzo", "", "numeroCivico", "", "group", "", "groupName", "", "groupVsId", "")).getAsJsonObject();
                users.put(name, u);
                return page("Registrazione", "<p>Registrazione completata: ora puoi accedere come " + esc(name) + ".</p>");
            }
        }
        return page("Registrazione", "<p style=\"color:#c00\">" + esc(msg) + "</p><form action=\"" + base + "/shop/registration\" method=\"post\">"
            + field("name", "Nome") + field("surname", "Cognome") + field("email", "E-mail") + field("username", "Nome utente") + field("password", "Password")
            + "<input type=\"submit\" value=\"Registrati\"/></form>");
    }

    // ---- small helpers
    private static JsonObject street(JsonObject town, String id) {
        return town == null ? null : objects(town.getAsJsonArray("streets")).filter(st -> s(st, "id").equals(id)).findFirst().orElse(null);
    }

    private Object image(String path, Map<String, String> q) {
        String n = q.getOrDefault("name", "");
        return images.get(path.startsWith("/img/shop/") ? "shop-" + path.substring(10).replace(".png", "") : path.startsWith("/img/category/") ? "category" : path.startsWith("/img/product/") ? "product"
            : path.equals("/img/menu") && n.endsWith("_black.png") ? "menu_black" : path.equals("/img/menu") && n.endsWith("_white.png") ? "menu_white" : "");
    }

    private static Map<String, Object> shop(JsonObject sh, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : List.of("shopVsId", "shopName", "type", "visible", "paymentOnlineEnabled", "paymentAtDeliveryEnabled", "isCoopDrive", "disabled")) m.put(k, sh.get(k));
        m.put("storeImage", base + "/img/shop/" + s(sh, "shopVsId") + ".png");
        return m;
    }

    private static Map<String, String> fields(Map<String, String> q) {
        Map<String, String> f = new LinkedHashMap<>();
        q.forEach((k, v) -> { if (k.startsWith("{actionForm.") && k.endsWith("}")) f.put(k.substring(12, k.length() - 1), v); });
        return f;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    private static String dec(String v) { try { return URLDecoder.decode(v, UTF_8); } catch (IllegalArgumentException e) { return v; } }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok() { return m("ack", "OK"); }

    /** Faults carry the ack both at the top and in "common", so checkResponse and checkResponse2 both see them. */
    private static Map<String, Object> ko(String code, String msg) {
        Map<String, Object> m = m("ack", "KO", "faultCode", code, "faultString", msg);
        m.put("common", new LinkedHashMap<>(m));
        return m;
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double d(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static Stream<JsonObject> objects(JsonArray a) { return a == null ? Stream.empty() : a.asList().stream().map(JsonElement::getAsJsonObject); }

    private static Stream<String> strings(JsonArray a) { return a == null ? Stream.empty() : a.asList().stream().map(JsonElement::getAsString); }

    private static int num(String v, int def) { try { return Integer.parseInt(v.trim()); } catch (RuntimeException e) { return def; } }

    private static double r2(double v) { return Math.round(v * 100) / 100.0; }

    private static String fmt(double v) { return String.format(Locale.ITALY, "%.2f", v); }

    private static String today() { return LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")); }

    private static String esc(String v) { return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private static String field(String name, String label) { return "<p>" + label + "<br/><input type=\"" + (name.equals("password") ? "password" : "text") + "\" name=\"" + name + "\"/></p>"; }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=device-width\"/><title>" + esc(title)
            + "</title></head><body style=\"font-family:sans-serif\"><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }
}
