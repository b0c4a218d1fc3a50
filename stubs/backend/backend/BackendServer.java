package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stands in for the app's own REST backend (the calls of api/ApiCalls.java, the widgets' totals,
 * the files it hands out, and the bank-connection and payment-link pages of the services behind
 * it), which can't be had here. It runs in the caller's JVM on 127.0.0.1 on a free port; tests
 * point Constants.kServerAddress at start()'s URL. Data lives in memory per company with integer
 * ids, and every answer is computed from what was stored. Paths may carry /en, /nl or /es first.
 * Premium is only the company's is_premium, which only setPremium changes.
 */
public class BackendServer {

    private static final String ID = "(\\d+)/";
    private static final Set<String> CO_KEYS = Set.of("owner_company", "company_profile", "sender_company", "company");
    private static final Set<String> IGNORED = Set.of("page", "page_size", "extended", "refresh", "exclude_archived");
    private static final int FREE_LINK_PAYMENTS = 10;

    // Each schema lists the keys a resource stores, with their defaults: a non-null default means
    // the key is never null, a null default that it may be.
    private static final JsonObject COMPANY = json("{name:'',email:'',legal_form:'',sector:'',description:'',address:'',postal_code:'',city:'',kvk:'',btw:'',phone_number:'',default_invoice_message:'',bank_name:'',bank_account_number:'',website:'',country:'NL',hours_rounding_precision:'1',btw_show_on_invoice:true,default_tax_rate_exempt:false,default_tax_rate_reversed:false,phone_number_show_on_invoice:false,website_show_on_invoice:false,default_payment_term:30,default_tax_rate:21,default_km_rate:null,hourly_rate:null}");
    private static final JsonObject SETTINGS = json("{include_sender_in_cc:false,include_sender_in_cc_quotation:false,swift_number:'',show_swift_on_invoice:false,default_invoice_email_message:'',attach_ubl_to_invoice:false,default_invoice_inc_vat:false,attach_mollie_payment:false}");
    private static final JsonObject CUSTOMER = json("{owner_company:0,name:'',contact_name:'',email:'',postal_code:'',address:'',city:'',country:'',country_name:'',description:'',radar_company:'',btw:'',phone_number:'',kvk:'',default_km_rate:null,default_payment_term:null,hourly_rate:null,is_archived:false,is_supplier:false,is_customer:true}");
    private static final JsonObject PROJECT = json("{customerId:0,name:'',contactName:'',reference:'',description:'',radarProject:'',hourlyRate:-562345,isArchived:false,isFavourite:false,supplierArchived:false,hasUnassignedHours:false,lastUsed:'',recentlyUsed:false}");
    private static final JsonObject PRODUCT = json("{description:'',amount:0,tax_rate:0,vat_exempt:false,company_profile:0,amount_is_gross:false,archived:false,group:null}");
    private static final JsonObject GROUP = json("{name:'',company_profile:0}");
    private static final JsonObject COST_TYPE = json("{company:0,icon:'',name:'',vat_deductible:true,is_default:false,archived:false,ledger_category:null,is_balance_sheet:false,position:0,hidden:false}");
    private static final JsonObject CAR = json("{company_profile:null,odometer:null,brand:null,model:null,type:null,plate_number:null,used_from:null,used_until:null,archived:false}");
    private static final JsonObject HOUR = json("{project:null,description:'',amount:0,created_by:null,company_profile:0,calendar_id:null,external_id:null,date:'',is_invoiced:false}");
    private static final JsonObject COST = json("{owner_company:0,amount:null,number:null,btw_reversed_charge:false,tax_exempt:false,description:'',cost_type:null,payment_type:null,project:null,customer:null,retention_tax_amount:null,supplier:null,number_on_document:'',retention_tax_percentage:null,date:'',cost_lines:[]}");
    private static final JsonObject INVOICE = json("{sender_company:0,project:null,recipient_customer:null,payment_term:30,number:'',line_amount_is_gross:true,status:'d',invoice_date:'',currency:'EUR',project_reference:'',message:'',paid_up_front:false,vat_reversed_charge:false,uploaded:false,retention_tax_percentage:null,invoice_lines:[]}");
    private static final JsonObject LINE = json("{amount:0,multiplier:1,tax_rate:0,description:'',vat_exempt:false,product:null,aggregated_hours:[]}");
    private static final JsonObject PAYMENT = json("{amount:null,invoice:0,payment_date:'',payment_type:'bank',transaction:null,description:''}");
    private static final JsonObject TRIP = json("{company_profile:0,project:null,customer:null,number:null,total_distance:null,private_distance:null,end_odometer:null,total_hours:null,type:null,car:null,description:'',transport_type:null,date:'',start:{},end:{}}");
    private static final JsonObject LOCATION = json("{latitude:null,longitude:null,name:'',number:'',street:'',postcode:'',region:'',country:'',city:''}");
    private static final JsonObject ACCOUNT = json("{company_profile:null,name:null,bank_code:null,iban:null,currency:null,alias:null,bic:null,balance_date:'',tink_credential:null}");
    private static final JsonObject TX = json("{account:0,date:'',name:null,description:null,description_extra:null,institution_reference:null,target_account:null,amount:0,status:'unassigned',type:'out',mutation_type:null,mutation_code:null,reference:null,cost_set:[],invoicepayment_set:[],created:''}");
    private static final JsonObject CREDENTIAL = json("{company_profile:0,market:'',bank_name:'',icon_url:'',expiry_date:null}");
    private static final JsonObject ENTRY = json("{grammar:'',grammar_type:'',created:'',modified:'',url:'',event_time:'',user_name:'',object_name:'',status:'unseen',type:'activity',object_type:'',object_type_name:'',created_by:null,company_profile:0,invoice:null,quotation:null,cost:null,trip:null,document:null,contact:null,payment:null,team_invite:null,accountant_invite:null,email_message:null,gekko_notification:null,old_action:''}");
    private static final JsonObject INVITE = json("{company_profile:0,user:0,created_by:null}");
    private static final JsonObject NOTE = json("{code:'',title:'',body:'',style:{content:''},company_profile:null}");
    private static final JsonObject POPUP = json("{code:'',content:''}");
    private static final JsonObject DEVICE = json("{name:null,registration_id:'',device_id:'',active:true,cloud_message_type:'FCM',application_id:''}");

    private static final String[][] TAX_RATES = {{"NL", "21", "high"}, {"NL", "9", "low"}, {"NL", "0", "zero"},
            {"BE", "21", "high"}, {"BE", "12", "middle"}, {"BE", "6", "low"}, {"BE", "0", "zero"},
            {"ES", "21", "high"}, {"ES", "10", "low"}, {"ES", "4", "super_low"}, {"ES", "0", "zero"}};
    private static final String[][] CURRENCIES = {{"EUR", "Euro", "€"}, {"USD", "US Dollar", "$"}, {"GBP", "British Pound", "£"},
            {"CHF", "Swiss Franc", "CHF"}, {"SEK", "Swedish Krona", "kr"}, {"JPY", "Japanese Yen", "¥"}};
    private static final String[][] LEDGERS = {{"600", "Compras de mercaderías", "es"}, {"621", "Arrendamientos y cánones", "es"},
            {"622", "Reparaciones y conservación", "es"}, {"623", "Servicios de profesionales independientes", "es"},
            {"624", "Transportes", "es"}, {"625", "Primas de seguros", "es"}, {"626", "Servicios bancarios", "es"},
            {"627", "Publicidad y propaganda", "es"}, {"628", "Suministros", "es"}, {"629", "Otros servicios", "es"},
            {"4000", "Kantoorkosten", "nl"}, {"4100", "Autokosten", "nl"}, {"4200", "Verkoopkosten", "nl"}};
    private static final String[][] COST_TYPES = {{"1F4C4", "Office"}, {"1F697", "Travel"}, {"1F4BB", "Hardware and software"},
            {"1F4F1", "Telephone and internet"}, {"1F37D", "Food and drinks"}};

    private HttpServer http;
    private ExecutorService pool;
    private String base;
    private int seq;
    private final Map<String, TreeMap<Integer, JsonObject>> db = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, long[]> access = new HashMap<>();
    private final Map<String, Integer> refresh = new HashMap<>();
    private final List<Object[]> routes = new ArrayList<>();
    private final Map<String, Res> res = new HashMap<>();

    // ---------------------------------------------------------------- public API

    /** Starts the server on 127.0.0.1 on a free port; returns its base URL, ending with "/". */
    public synchronized String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return base;
    }

    public synchronized void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() {
        return base;
    }

    /** Makes a user with a password and a company the user owns; returns {"user":id,"company":id}. */
    public synchronized JsonObject createAccount(String email, String password, String companyName) {
        return account(email, password, companyName, email.split("@")[0], "NL");
    }

    public synchronized void setPremium(int companyId, boolean premium) {
        t("company-profiles").get(companyId).addProperty("is_premium", premium);
    }

    /** Ends every access token issued so far; the refresh tokens stay good. */
    public synchronized void expireAccessTokens() {
        for (long[] a : access.values()) a[1] = 0;
    }

    /**
     * Stores a record as the server would, filled out from the resource's defaults, for what only
     * the server or an outside party makes: e.g. "bank-transactions" {account, date, amount, type},
     * "freelancer-invites" / "user-invites" {company_profile, user}, "gekko-notifications" {code,
     * title, body}, "popup" {code, content}. Returns the stored record as the API shows it.
     */
    public synchronized JsonObject insert(String table, JsonObject fields) {
        Res rs = res.get(table);
        JsonObject rec = rs == null ? fields.deepCopy() : merge(rs.schema, fields.deepCopy(), fields);
        rec.addProperty("id", ++seq);
        if (rs != null) rec.add("_co", num(rs.co.apply(rec)));
        t(table).put(seq, rec);
        if (rs != null) rs.after.run(null, rec, null);
        return view(table, rec, 0);
    }

    /** Sets fields of a stored record, as its owner would on the website (e.g. a company's invoice details). */
    public synchronized void update(String table, int id, JsonObject fields) {
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) t(table).get(id).add(e.getKey(), e.getValue());
    }

    /** The stored records of a resource (e.g. "costs", "hours", "bank-accounts") of one company. */
    public synchronized JsonArray list(String table, int companyId) {
        JsonArray a = new JsonArray();
        for (JsonObject o : t(table).values()) if (Objects.equals(ival(o.get("_co")), companyId)) a.add(view(table, o, 0));
        return a;
    }

    /** Every stored record of a resource, whatever its company (e.g. "gcm-device", kept per user). */
    public synchronized JsonArray list(String table) {
        JsonArray a = new JsonArray();
        for (JsonObject o : t(table).values()) a.add(view(table, o, 0));
        return a;
    }

    /** One stored record of any table (e.g. "users", "company-profiles", "invoices"), or null. */
    public synchronized JsonObject get(String table, int id) {
        JsonObject o = t(table).get(id);
        return o == null ? null : view(table, o, 0);
    }

    /** Runs the server by hand: optional arguments e-mail and password make an account. */
    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer();
        System.out.println(s.start());
        if (args.length == 2) System.out.println(s.createAccount(args[0], args[1], "My company"));
    }

    public BackendServer() {
        routes();
    }

    // ---------------------------------------------------------------- plumbing

    interface H { Object run(Req r) throws Exception; }
    interface Hook { void run(Req r, JsonObject rec, JsonObject old); }
    interface View { void run(JsonObject out, JsonObject rec, int user); }

    static class Bad extends RuntimeException {
        final int status; final JsonObject body = new JsonObject();
        Bad(int status, String key, String msg) { super(msg); this.status = status; body.addProperty(key, msg); }
        Bad(int status, String msg) { this(status, "detail", msg); }
    }

    static class Reply {
        int status = 200; String type = "application/json"; byte[] body = new byte[0]; String location;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    static class Req {
        String method, path, rawQuery; int user; Matcher m;
        Map<String, String> q = new HashMap<>();
        JsonElement body = JsonNull.INSTANCE;
        Map<String, Object[]> files = new HashMap<>();
        JsonObject obj() { return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(); }
        String q(String k) { String v = q.get(k); return v == null || v.isEmpty() ? null : v; }
        String id() { return m.group(1); }
    }

    /** One resource: its table, schema, company, date key, timeline type and rules. */
    class Res {
        final String table; final JsonObject schema; Function<JsonObject, Integer> co; String dateKey, kind, kindName; boolean personal;
        Function<JsonObject, String> name = o -> "";
        Hook prepare = (r, rec, old) -> { }, after = (r, rec, old) -> { }, gone = (r, rec, old) -> { };
        View view = (o, rec, u) -> { };
        Res(String table, JsonObject schema, String coKey) {
            this.table = table; this.schema = schema; co = o -> ival(o.get(coKey)); res.put(table, this);
        }
    }

    private void on(String method, String path, H h) {
        routes.add(new Object[]{method, Pattern.compile(path.replace("{id}/", ID)), h});
    }

    private void exchange(HttpExchange x) throws IOException {
        Reply out;
        try {
            Req r = new Req();
            r.method = x.getRequestMethod();
            r.path = x.getRequestURI().getPath().replaceFirst("^/(en|nl|es)(?=/)", "");
            r.rawQuery = x.getRequestURI().getRawQuery();
            form(r.rawQuery, r.q);
            byte[] in = x.getRequestBody().readAllBytes();
            String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/")) multipart(r, in, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            else if (ct.startsWith("application/x-www-form-urlencoded")) {
                Map<String, String> f = new HashMap<>();
                form(new String(in, StandardCharsets.UTF_8), f);
                JsonObject o = new JsonObject();
                f.forEach(o::addProperty);
                r.body = o;
            } else if (in.length > 0 && !r.method.equals("GET")) r.body = JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
            String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            synchronized (this) {
                out = route(r, auth);
            }
        } catch (Bad b) {
            out = new Reply(b.status, "application/json", b.body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            String msg = String.valueOf(e);
            boolean bad = e instanceof com.google.gson.JsonParseException || e instanceof IllegalStateException || e instanceof NumberFormatException;
            out = new Reply(bad ? 400 : 500, "application/json",
                    new Bad(0, msg.substring(0, Math.min(200, msg.length()))).body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (out.location != null) x.getResponseHeaders().set("Location", out.location);
        if (out.body.length == 0) {
            x.sendResponseHeaders(out.status, -1);
        } else {
            x.getResponseHeaders().set("Content-Type", out.type);
            x.sendResponseHeaders(out.status, out.body.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(out.body);
            }
        }
        x.close();
    }

    private Reply route(Req r, String token) throws Exception {
        if (r.path.startsWith("/api/") || r.path.startsWith("/comm/api/")) {
            long[] a = access.get(token);
            if (a == null || a[1] < System.currentTimeMillis()) return new Reply(401, "", new byte[0]);
            r.user = (int) a[0];
        }
        boolean pathKnown = false;
        for (Object[] rt : routes) {
            Matcher m = ((Pattern) rt[1]).matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt[0].equals(r.method)) continue;
            r.m = m;
            Object o = ((H) rt[2]).run(r);
            return o instanceof Reply ? (Reply) o : new Reply(200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
        }
        throw new Bad(pathKnown ? 405 : 404, pathKnown ? "method not allowed" : "not found");
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            String[] p = kv.split("=", 2);
            into.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** Text parts go into the body (JSON-typed ones parsed), file parts into r.files. */
    private static void multipart(Req r, byte[] b, String boundary) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        JsonObject o = new JsonObject();
        int pos = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2;
        while (pos >= -2 && pos + delim.length + 1 < b.length && b[pos + delim.length] != '-') {
            int head = pos + delim.length + 2;
            int data = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
            int end = indexOf(b, delim, data);
            String h = new String(b, head, data - 4 - head, StandardCharsets.UTF_8);
            String name = h.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            String type = h.matches("(?is).*content-type:.*") ? h.replaceAll("(?is).*content-type:\\s*([^\r\n]*).*", "$1") : "text/plain";
            byte[] part = Arrays.copyOfRange(b, data, end);
            if (h.contains("filename=")) r.files.put(name, new Object[]{h.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), type, part});
            else {
                String s = new String(part, StandardCharsets.UTF_8);
                o.add(name, type.contains("json") ? JsonParser.parseString(s) : new JsonPrimitive(s));
            }
            pos = end;
        }
        r.body = o;
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        throw new Bad(400, "bad multipart body");
    }

    // ---------------------------------------------------------------- JSON and data helpers

    private static JsonObject json(String lenient) {
        return JsonParser.parseString(lenient).getAsJsonObject();
    }

    private static JsonElement num(Number n) {
        return n == null ? JsonNull.INSTANCE : new JsonPrimitive(n);
    }

    static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Integer ival(JsonElement e) {
        try {
            return e == null || e.isJsonNull() ? null : new BigDecimal(e.getAsString()).intValueExact();
        } catch (RuntimeException x) {
            return null;
        }
    }

    static double dbl(JsonElement e) {
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (RuntimeException x) {
            return 0;
        }
    }

    static boolean bool(JsonElement e) {
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static double r2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private JsonObject rec(String table, JsonElement id) {
        Integer i = ival(id);
        return i == null ? null : t(table).get(i);
    }

    private TreeMap<Integer, JsonObject> t(String table) {
        return db.computeIfAbsent(table, k -> new TreeMap<>());
    }

    /** Copies the schema's keys from body into rec, each converted to the type of its default. */
    static JsonObject merge(JsonObject schema, JsonObject rec, JsonObject body) {
        for (String k : schema.keySet()) {
            if (!rec.has(k)) rec.add(k, schema.get(k).deepCopy());
            if (body.has(k)) rec.add(k, conv(k, schema.get(k), body.get(k)));
        }
        return rec;
    }

    private static JsonElement conv(String k, JsonElement d, JsonElement v) {
        if (v == null || v.isJsonNull()) return d.deepCopy();
        boolean dPrim = d.isJsonPrimitive();
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
            String s = v.getAsString().trim();
            boolean isNum = s.matches("-?(0|[1-9]\\d*)(\\.\\d+)?");
            if (d.isJsonArray() || d.isJsonObject()) {
                JsonElement p = s.isEmpty() ? d.deepCopy() : JsonParser.parseString(s);
                if (p.isJsonPrimitive()) throw new Bad(400, k, "not JSON");
                return p;
            }
            if (dPrim && d.getAsJsonPrimitive().isBoolean()) return new JsonPrimitive(Boolean.parseBoolean(s));
            if (dPrim && d.getAsJsonPrimitive().isNumber() || d.isJsonNull()) {
                if (s.isEmpty()) return d.deepCopy();
                if (isNum) return new JsonPrimitive(new BigDecimal(s));
                if (!d.isJsonNull()) throw new Bad(400, k, "not a number");
            }
            return v.deepCopy();
        }
        if (dPrim && d.getAsJsonPrimitive().isString() && v.isJsonPrimitive()) return new JsonPrimitive(v.getAsString());
        return v.deepCopy();
    }

    // ---------------------------------------------------------------- dates

    private static final DateTimeFormatter ISO_Z = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(ISO_Z);
    }

    static String today() {
        return LocalDate.now().toString();
    }

    /** Reads yyyy-MM-dd, ISO-8601 (no zone = UTC) and Gson's default US form. */
    static Date parseDate(String s) {
        s = s == null ? "" : s.trim().replace('\u202f', ' ');
        try {
            if (s.matches("\\d{4}-\\d{2}-\\d{2}")) return new SimpleDateFormat("yyyy-MM-dd").parse(s);
            if (s.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?")) {
                String t = s.replaceAll("\\.\\d+", "").replaceAll("T(\\d{2}:\\d{2})(?=$|Z|[+-])", "T$1:00")
                        .replaceAll("Z$", "+0000").replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2");
                boolean zone = t.length() > 19;
                SimpleDateFormat f = new SimpleDateFormat(zone ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss");
                if (!zone) f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(t);
            }
        } catch (java.text.ParseException ignored) {
        }
        for (DateFormat f : new DateFormat[]{DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US),
                new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US), new SimpleDateFormat("MMM d, yyyy, h:mm:ss a", Locale.US)}) {
            try {
                return f.parse(s);
            } catch (java.text.ParseException ignored) {
            }
        }
        throw new Bad(400, "date", "invalid date: " + s);
    }

    static String day(String s) {
        return s != null && s.matches("\\d{4}-\\d{2}-\\d{2}.*") ? s.substring(0, 10) : new SimpleDateFormat("yyyy-MM-dd").format(parseDate(s));
    }

    static String utc(Date d, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static long daysApart(String a, String b) {
        return Math.abs(ChronoUnit.DAYS.between(LocalDate.parse(a.substring(0, 10)), LocalDate.parse(b.substring(0, 10))));
    }

    // ---------------------------------------------------------------- access and generic resource work

    private Set<Integer> cos(int user) {
        Set<Integer> s = new HashSet<>();
        for (JsonObject o : t("company-owners").values())
            if (Objects.equals(ival(o.get("user")), user) && bool(o.get("is_active"))) s.add(ival(o.get("company_profile")));
        return s;
    }

    private boolean can(JsonObject rec, int user) {
        Integer co = ival(rec.get("_co"));
        return co == null ? Objects.equals(ival(rec.get("user")), user) : cos(user).contains(co);
    }

    private JsonObject find(String table, Object id, int user) {
        Integer i = ival(id instanceof JsonElement ? (JsonElement) id : new JsonPrimitive(String.valueOf(id)));
        JsonObject o = i == null ? null : t(table).get(i);
        if (o == null || !can(o, user)) throw new Bad(404, "not found");
        return o;
    }

    private JsonObject view(String table, JsonObject rec, int user) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : rec.entrySet()) if (!e.getKey().startsWith("_")) out.add(e.getKey(), e.getValue().deepCopy());
        Res rs = res.get(table);
        if (rs != null) rs.view.run(out, rec, user);
        return out;
    }

    private JsonArray views(Res rs, List<JsonObject> recs, int user) {
        JsonArray a = new JsonArray();
        for (JsonObject o : recs) a.add(view(rs.table, o, user));
        return a;
    }

    /** The caller's records of a resource, narrowed by the query: company, dates, other keys. */
    private List<JsonObject> select(Res rs, Req r) {
        List<JsonObject> out = new ArrayList<>();
        next:
        for (JsonObject o : t(rs.table).values()) {
            if (!can(o, r.user)) continue;
            String date = rs.dateKey == null ? null : String.valueOf(str(o.get(rs.dateKey)));
            String day = date == null || date.length() < 10 ? "" : date.substring(0, 10);
            for (Map.Entry<String, String> e : r.q.entrySet()) {
                String k = e.getKey(), v = e.getValue();
                if (v.isEmpty() || IGNORED.contains(k)) continue;
                boolean ok;
                if (CO_KEYS.contains(k)) ok = v.equals(String.valueOf(ival(o.get("_co"))));
                else if (k.equals("start_date")) ok = date == null || day.compareTo(v) >= 0;
                else if (k.equals("end_date")) ok = date == null || day.compareTo(v) <= 0;
                else ok = v.equals(str(o.get(k.equals("objet_type") ? "object_type" : k)));
                if (!ok) continue next;
            }
            out.add(o);
        }
        Comparator<JsonObject> byId = Comparator.comparing(o -> ival(o.get("id")));
        if (rs.dateKey != null) out.sort(Comparator.comparing((JsonObject o) -> String.valueOf(str(o.get(rs.dateKey)))).thenComparing(byId).reversed());
        return out;
    }

    private JsonElement list(Res rs, Req r) {
        JsonArray all = views(rs, select(rs, r), r.user);
        if (!r.q.containsKey("page")) return all;
        int size = r.q("page_size") == null ? 100 : Integer.parseInt(r.q("page_size")), page = Integer.parseInt(r.q("page"));
        JsonObject o = new JsonObject();
        o.addProperty("count", all.size());
        String url = base + r.path.substring(1) + "?" + r.rawQuery.replaceAll("(^|&)page=\\d+", "$1page=");
        o.add("next", page * size < all.size() ? new JsonPrimitive(url.replace("page=", "page=" + (page + 1))) : JsonNull.INSTANCE);
        o.add("previous", page > 1 ? new JsonPrimitive(url.replace("page=", "page=" + (page - 1))) : JsonNull.INSTANCE);
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) results.add(all.get(i));
        o.add("results", results);
        return o;
    }

    /** Merges body into a copy of old (or the defaults), checks the company and runs the rules. */
    private JsonObject prepare(Res rs, Req r, JsonObject body, JsonObject old) {
        JsonObject rec = merge(rs.schema, old == null ? new JsonObject() : old.deepCopy(), body);
        rec.addProperty("id", old == null ? ++seq : ival(old.get("id")));
        if (rs.personal && old == null) rec.addProperty("user", r.user);
        Integer co = rs.co.apply(rec);
        if (co == null ? !rs.personal : !cos(r.user).contains(co)) throw new Bad(400, "company", "unknown company");
        rec.add("_co", num(co));
        rs.prepare.run(r, rec, old);
        return rec;
    }

    private void commit(Res rs, Req r, JsonObject rec, JsonObject old) {
        t(rs.table).put(ival(rec.get("id")), rec);
        rs.after.run(r, rec, old);
        if (rs.kind != null) event(rs, rec, r.user, old == null ? "created" : "updated");
    }

    private JsonObject save(Res rs, Req r, JsonObject body, JsonObject old) {
        JsonObject rec = prepare(rs, r, body, old);
        commit(rs, r, rec, old);
        return view(rs.table, rec, r.user);
    }

    private JsonObject delete(Res rs, Req r, JsonObject rec) {
        t(rs.table).remove(ival(rec.get("id")));
        rs.gone.run(r, null, rec);
        if (rs.kind != null) event(rs, rec, r.user, "deleted");
        return new JsonObject();
    }

    /** GET list, GET one, POST, PUT and DELETE on path, as far as ops (L G C U D) names them. */
    private void crud(Res rs, String path, String ops) {
        if (ops.contains("L")) on("GET", path, r -> list(rs, r));
        if (ops.contains("G")) on("GET", path + "{id}/", r -> view(rs.table, find(rs.table, r.id(), r.user), r.user));
        if (ops.contains("C")) on("POST", path, r -> save(rs, r, r.obj(), null));
        if (ops.contains("U")) on("PUT", path + "{id}/", r -> save(rs, r, r.obj(), find(rs.table, r.id(), r.user)));
        if (ops.contains("D")) on("DELETE", path + "{id}/", r -> delete(rs, r, find(rs.table, r.id(), r.user)));
    }

    /** Writes a timeline entry on the record's company for a change the user made. */
    private void event(Res rs, JsonObject rec, int user, String verb) {
        Integer co = ival(rec.get("_co"));
        if (co == null) return;
        String type = rs.kind.equals("invoice") && rec.has("correction") && !rec.get("correction").isJsonNull() ? "correction" : rs.kind;
        JsonObject e = entry(co, user, type, type.equals("correction") ? "credit note" : rs.kindName, rs.name.apply(rec),
                "%user " + verb + " %object_type_name %object_name", type + "_" + verb);
        String link = Map.of("contact", "contact", "cost", "cost", "trip", "trip", "invoice", "invoice", "correction", "invoice", "invoice_payment", "payment").get(type);
        if (link != null) e.add(link, rec.get("id"));
    }

    private JsonObject entry(int co, Integer user, String type, String typeName, String name, String grammar, String grammarType) {
        JsonObject u = user == null ? null : t("users").get(user);
        JsonObject e = merge(ENTRY, new JsonObject(), new JsonObject());
        e.addProperty("id", ++seq);
        e.addProperty("_co", co);
        e.addProperty("company_profile", co);
        e.add("created_by", num(u == null ? null : user));
        e.addProperty("user_name", u == null ? "" : str(u.get("display_name")));
        e.addProperty("created", now());
        e.addProperty("modified", now());
        e.addProperty("event_time", java.time.LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        e.addProperty("object_type", type);
        e.addProperty("object_type_name", typeName);
        e.addProperty("object_name", name);
        e.addProperty("grammar", grammar);
        e.addProperty("grammar_type", grammarType);
        t("timeline-entries").put(seq, e);
        return e;
    }

    private String keepFile(String dir, Object[] f) {
        String name = String.valueOf(f[0]).replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (!name.matches(".+\\.[A-Za-z0-9]+")) {
            String mime = String.valueOf(f[1]);
            name += mime.contains("pdf") ? ".pdf" : mime.contains("png") ? ".png" : ".jpg";
        }
        String p = "media/" + dir + "/" + name;
        files.put(p, (byte[]) f[2]);
        return base + p;
    }

    private void dropFile(JsonElement url) {
        String u = str(url);
        if (u != null && u.startsWith(base)) files.remove(u.substring(base.length()));
    }

    // ---------------------------------------------------------------- accounts and companies

    private JsonObject userBy(String email) {
        for (JsonObject u : t("users").values()) if (str(u.get("email")).equalsIgnoreCase(String.valueOf(email).trim())) return u;
        return null;
    }

    private JsonObject account(String email, String password, String company, String fullName, String country) {
        if (email == null || !email.contains("@") || password == null || password.isEmpty() || company == null || company.isBlank())
            throw new Bad(400, "e-mail, password and company name are required");
        if (userBy(email) != null) throw new Bad(400, "email", "already registered");
        JsonObject u = new JsonObject();
        int id = ++seq;
        u.addProperty("id", id);
        u.addProperty("email", email.trim());
        u.addProperty("date_joined", now());
        u.addProperty("display_name", fullName);
        StringBuilder ini = new StringBuilder();
        for (String w : fullName.trim().split("[\\s._-]+")) if (!w.isEmpty() && ini.length() < 2) ini.append(Character.toUpperCase(w.charAt(0)));
        u.addProperty("initials", ini.toString());
        u.addProperty("is_accountant", false);
        u.addProperty("_password", password);
        t("users").put(id, u);
        JsonObject c = new JsonObject();
        c.addProperty("name", company);
        c.addProperty("email", email.trim());
        c.addProperty("country", country == null || country.isEmpty() ? "NL" : country);
        int co = newCompany(id, c);
        JsonObject ids = new JsonObject();
        ids.addProperty("user", id);
        ids.addProperty("company", co);
        return ids;
    }

    /** A company with its settings, the maker as owner with every right, and the default cost types. */
    private int newCompany(int user, JsonObject body) {
        JsonObject c = merge(COMPANY, new JsonObject(), body);
        int id = ++seq;
        c.addProperty("id", id);
        c.addProperty("_co", id);
        c.addProperty("is_premium", false);
        c.add("logo", JsonNull.INSTANCE);
        c.addProperty("_creator", user);
        t("company-profiles").put(id, c);
        JsonObject s = merge(SETTINGS, new JsonObject(), new JsonObject());
        s.addProperty("id", ++seq);
        s.addProperty("company", id);
        s.addProperty("_co", id);
        t("company-settings").put(seq, s);
        c.addProperty("_settings", seq);
        JsonObject rights = new JsonObject();
        for (String k : new String[]{"admin", "hours", "costs", "invoices", "trips", "banks", "edit_company_profile", "change_customers", "financial_details", "access_company_wide_resources"})
            rights.addProperty(k, true);
        owner(user, id, rights);
        for (String[] ct : COST_TYPES) {
            JsonObject o = merge(COST_TYPE, new JsonObject(), json("{is_default:true}"));
            o.addProperty("id", ++seq);
            o.addProperty("company", id);
            o.addProperty("_co", id);
            o.addProperty("icon", ct[0]);
            o.addProperty("name", ct[1]);
            t("cost-type").put(seq, o);
        }
        JsonObject u = t("users").get(user);
        if (u != null && !u.has("default_company")) u.addProperty("default_company", id);
        return id;
    }

    private void owner(int user, int company, JsonObject rights) {
        JsonObject o = new JsonObject();
        o.addProperty("id", ++seq);
        o.addProperty("user", user);
        o.addProperty("company_profile", company);
        o.addProperty("_co", company);
        o.addProperty("is_active", true);
        o.add("rights", rights);
        t("company-owners").put(seq, o);
    }

    private boolean premium(Integer company) {
        JsonObject c = company == null ? null : t("company-profiles").get(company);
        return c != null && bool(c.get("is_premium"));
    }

    private JsonObject tokens(int user) {
        String a = UUID.randomUUID().toString().replace("-", ""), rt = UUID.randomUUID().toString().replace("-", "");
        access.put(a, new long[]{user, System.currentTimeMillis() + 36000_000L});
        refresh.put(rt, user);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", a);
        o.addProperty("refresh_token", rt);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 36000);
        o.addProperty("scope", "write");
        o.addProperty("user_id", user);
        return o;
    }

    private JsonElement seeded(String[][] rows, String... keys) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < rows.length; i++) {
            JsonObject o = new JsonObject();
            if (keys.length > rows[i].length) o.addProperty("id", i + 1);
            for (int k = 0; k < rows[i].length; k++) o.addProperty(keys[keys.length - rows[i].length + k], rows[i][k]);
            a.add(o);
        }
        return a;
    }

    // ---------------------------------------------------------------- invoices, payments, bank

    private String nextNumber(int company, int year) {
        int max = 0;
        for (JsonObject i : t("invoices").values()) {
            String n = str(i.get("number"));
            if (Objects.equals(ival(i.get("_co")), company) && n != null && n.matches(year + "-\\d+")) max = Math.max(max, Integer.parseInt(n.substring(5)));
        }
        return String.format("%d-%04d", year, max + 1);
    }

    private List<JsonObject> paymentsOf(JsonElement invoice) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : t("invoice-payments").values()) if (Objects.equals(ival(p.get("invoice")), ival(invoice))) l.add(p);
        return l;
    }

    /** Totals, amount to be paid, paid status, due date, display status and PDF address. */
    private void recompute(JsonObject inv) {
        if (inv == null) return;
        double sub = 0, tax = 0, paid = 0;
        boolean gross = bool(inv.get("line_amount_is_gross")), reversed = bool(inv.get("vat_reversed_charge")), banked = false;
        for (JsonElement e : inv.getAsJsonArray("invoice_lines")) {
            JsonObject l = e.getAsJsonObject();
            double b = dbl(l.get("amount")) * dbl(l.get("multiplier")), rate = reversed || bool(l.get("vat_exempt")) ? 0 : dbl(l.get("tax_rate"));
            double net = gross ? b / (1 + rate / 100) : b;
            sub += net;
            tax += net * rate / 100;
        }
        List<JsonObject> payments = paymentsOf(inv.get("id"));
        for (JsonObject p : payments) {
            paid += dbl(p.get("amount"));
            banked |= !p.get("transaction").isJsonNull();
        }
        double retention = r2(sub * dbl(inv.get("retention_tax_percentage")) / 100), total = r2(r2(sub) + r2(tax) - retention), toPay = r2(total - paid);
        inv.addProperty("subtotal_amount", r2(sub));
        inv.addProperty("total_tax", r2(tax));
        inv.addProperty("retention_tax_amount", retention);
        inv.addProperty("total_amount", total);
        inv.addProperty("currency_total_amount", total);
        inv.addProperty("amount_to_be_paid", toPay);
        inv.addProperty("has_banking_transaction", banked);
        String status = str(inv.get("status"));
        if (!payments.isEmpty() && toPay <= 0.005) status = "p";
        else if (status.equals("p") && !payments.isEmpty()) status = "s";
        inv.addProperty("status", status);
        String due = LocalDate.parse(str(inv.get("invoice_date"))).plusDays(ival(inv.get("payment_term"))).toString();
        inv.addProperty("due_date", due);
        JsonObject ds = new JsonObject();
        ds.addProperty("detailed_status", !inv.get("correction").isJsonNull() ? "correction" : status.equals("p") ? "paid"
                : status.equals("d") ? "draft" : due.compareTo(today()) < 0 ? "overdue" : "sent");
        ds.addProperty("error", false);
        inv.add("display_status", ds);
        inv.addProperty("pdf_file", base + "media/invoices/" + str(inv.get("id")) + "/" + str(inv.get("number")).replaceAll("[^A-Za-z0-9_-]", "_") + ".pdf");
    }

    private void hoursInvoiced(JsonObject inv, boolean invoiced) {
        if (inv == null) return;
        for (JsonElement l : inv.getAsJsonArray("invoice_lines"))
            for (JsonElement h : l.getAsJsonObject().getAsJsonArray("aggregated_hours")) {
                JsonObject hour = rec("hours", h);
                if (hour != null) hour.addProperty("is_invoiced", invoiced);
            }
    }

    /** Takes id out of the transaction's cost_set or invoicepayment_set; unassigned when both are empty. */
    private void unlink(JsonElement txId, String set, JsonElement id) {
        JsonObject tx = rec("bank-transactions", txId);
        if (tx == null) return;
        JsonArray a = tx.getAsJsonArray(set);
        for (int i = a.size() - 1; i >= 0; i--) if (Objects.equals(ival(a.get(i)), ival(id))) a.remove(i);
        if (tx.getAsJsonArray("cost_set").size() == 0 && tx.getAsJsonArray("invoicepayment_set").size() == 0) tx.addProperty("status", "unassigned");
    }

    private JsonObject linkCost(Req r, boolean add) {
        JsonObject cost = find("costs", r.id(), r.user);
        JsonElement txId = r.obj().get("transaction");
        JsonObject tx = find("bank-transactions", txId, r.user);
        if (!Objects.equals(ival(tx.get("_co")), ival(cost.get("_co")))) throw new Bad(400, "transaction", "other company");
        JsonArray ts = cost.getAsJsonArray("transactions");
        for (int i = ts.size() - 1; i >= 0; i--) if (Objects.equals(ival(ts.get(i)), ival(tx.get("id")))) ts.remove(i);
        unlink(tx.get("id"), "cost_set", cost.get("id"));
        if (add) {
            ts.add(tx.get("id"));
            tx.getAsJsonArray("cost_set").add(cost.get("id"));
            tx.addProperty("status", "matched_with_cost");
        }
        return view("costs", cost, r.user);
    }

    /** The stand-in bank's feed: a debit for each bank-paid cost and a credit for each sent, unpaid invoice not yet booked. */
    private void pull(JsonObject acc) {
        Integer co = ival(acc.get("_co"));
        for (String table : new String[]{"costs", "invoices"})
            for (JsonObject o : t(table).values()) {
                boolean cost = table.equals("costs");
                if (!Objects.equals(ival(o.get("_co")), co) || o.has("_booked")) continue;
                if (cost ? !"bank".equals(str(o.get("payment_type"))) : !"s".equals(str(o.get("status"))) || dbl(o.get("amount_to_be_paid")) <= 0) continue;
                o.addProperty("_booked", true);
                JsonObject customer = cost ? null : rec("customers", o.get("recipient_customer"));
                JsonObject tx = new JsonObject();
                tx.add("account", acc.get("id"));
                tx.addProperty("date", str(o.get(cost ? "date" : "invoice_date")));
                tx.addProperty("amount", cost ? -dbl(o.get("amount")) : dbl(o.get("amount_to_be_paid")));
                tx.addProperty("type", cost ? "out" : "in");
                tx.addProperty("name", cost ? str(o.get("description")) : customer == null ? "" : str(customer.get("name")));
                tx.addProperty("description", (cost ? "Cost " : "Invoice ") + str(o.get("number")));
                tx.addProperty("mutation_type", "transfer");
                tx.addProperty("created", now());
                JsonObject rec = insert("bank-transactions", tx);
                rec("bank-transactions", rec.get("id")).addProperty("institution_reference", "STUB-" + str(rec.get("id")));
            }
    }

    // ---------------------------------------------------------------- files the server makes

    /** A one-page PDF of the invoice as stored now. */
    private byte[] pdf(JsonObject inv) {
        recompute(inv);
        JsonObject customer = rec("customers", inv.get("recipient_customer"));
        JsonObject company = rec("company-profiles", inv.get("_co"));
        List<String> lines = new ArrayList<>(List.of(str(company.get("name")), "Invoice " + str(inv.get("number")),
                "Date " + str(inv.get("invoice_date")) + "   Due " + str(inv.get("due_date")),
                "To " + (customer == null ? "-" : str(customer.get("name"))), ""));
        for (JsonElement e : inv.getAsJsonArray("invoice_lines")) {
            JsonObject l = e.getAsJsonObject();
            lines.add(str(l.get("description")) + "   " + str(l.get("multiplier")) + " x " + str(l.get("amount")) + "   " + str(l.get("tax_rate")) + "%");
        }
        lines.addAll(List.of("", "Subtotal " + str(inv.get("subtotal_amount")), "VAT " + str(inv.get("total_tax")),
                "Total " + str(inv.get("total_amount")) + " " + str(inv.get("currency")), "To be paid " + str(inv.get("amount_to_be_paid"))));
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 16 TL\n");
        for (String l : lines) text.append('(').append(l.replaceAll("[\\\\()]", "\\\\$0").replaceAll("[^\\x20-\\x7e]", "?")).append(") '\n");
        text.append("ET");
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream"};
        StringBuilder p = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", p.length()));
            p.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = p.length();
        p.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return p.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A 16x16 PNG of one colour, taken from the name. */
    private static byte[] png(String name) throws IOException {
        int rgb = name.hashCode() & 0xffffff;
        byte[] raw = new byte[16 * (1 + 16 * 3)];
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) for (int c = 0; c < 3; c++) raw[y * 49 + 1 + x * 3 + c] = (byte) (rgb >> (16 - 8 * c));
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length + 64];
        z = Arrays.copyOf(z, d.deflate(z));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] td = (type + new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(td);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(td);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    private static Reply page(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static Reply redirect(String to) {
        Reply r = new Reply(302, "", new byte[0]);
        r.location = to;
        return r;
    }

    // ---------------------------------------------------------------- the routes

    private void routes() {
        // Login, token refresh, sign-up, password reset
        on("POST", "/accounts/api/oauth2/access_token/", r -> {
            JsonObject f = r.obj();
            if (str(f.get("client_id")) == null || str(f.get("client_id")).isEmpty() || str(f.get("client_secret")) == null || str(f.get("client_secret")).isEmpty())
                throw new Bad(400, "error", "invalid_client");
            Integer user = null;
            if ("password".equals(str(f.get("grant_type")))) {
                JsonObject u = userBy(str(f.get("username")));
                if (u != null && str(u.get("_password")).equals(str(f.get("password")))) user = ival(u.get("id"));
            } else if ("refresh_token".equals(str(f.get("grant_type")))) user = refresh.remove(String.valueOf(str(f.get("refresh_token"))));
            if (user == null) throw new Bad(400, "error", "invalid_grant");
            return tokens(user);
        });
        on("POST", "/accounts/api/signup/", r -> {
            JsonObject f = r.obj();
            String name = str(f.get("full_name"));
            JsonObject ids = account(str(f.get("email")), str(f.get("password")), str(f.get("company_name")),
                    name == null || name.isBlank() ? String.valueOf(str(f.get("email"))).split("@")[0] : name, str(f.get("country")));
            rec("users", ids.get("user")).add("_language", f.get("preferred_language"));
            JsonObject o = tokens(ival(ids.get("user")));
            o.add("id", ids.get("user"));
            o.add("email", f.get("email"));
            return o;
        });
        on("POST", "/accounts/api/forgot_password/", r -> {
            JsonObject u = userBy(str(r.obj().get("email")));
            if (u == null) throw new Bad(400, "email", "unknown e-mail address");
            JsonObject o = new JsonObject();
            o.add("user", u.get("id"));
            o.addProperty("created", now());
            insert("password-resets", o);
            return new JsonObject();
        });
        on("GET", "/accounts/login/access-token/([^/]+)/", r -> {
            long[] a = access.get(r.id());
            String next = r.q.getOrDefault("next", "/");
            return redirect(a != null && a[1] > System.currentTimeMillis() ? base + next.replaceFirst("^/", "") : base + "accounts/login/");
        });
        on("POST", "/comm/api/suggest_friend/", r -> {
            JsonObject o = r.obj().deepCopy();
            o.addProperty("_user", r.user);
            insert("suggestions", o);
            return new JsonObject();
        });

        // Users, owners, companies, settings
        on("GET", "/api/v2/users/", r -> {
            Set<Integer> mine = cos(r.user), users = new HashSet<>(Set.of(r.user));
            for (JsonObject o : t("company-owners").values()) if (mine.contains(ival(o.get("company_profile"))) && bool(o.get("is_active"))) users.add(ival(o.get("user")));
            JsonArray a = new JsonArray();
            for (int u : users) a.add(view("users", t("users").get(u), r.user));
            return a;
        });
        Res users = new Res("users", new JsonObject(), "_none");
        users.view = (o, rec, u) -> o.addProperty("is_premium", premium(ival(rec.get("default_company"))));
        Res owners = new Res("company-owners", new JsonObject(), "company_profile");
        owners.view = (o, rec, u) -> o.getAsJsonObject("rights").add("id", rec.get("id"));
        crud(owners, "/api/v2/company-owners/", "L");
        Res settings = new Res("company-settings", SETTINGS, "company");
        crud(settings, "/api/v2/company-settings/", "GU");
        Res companies = new Res("company-profiles", COMPANY, "id");
        companies.view = (o, rec, u) -> {
            o.addProperty("is_owner", Objects.equals(ival(rec.get("_creator")), u));
            boolean accountant = false;
            for (JsonObject ow : t("company-owners").values())
                if (Objects.equals(ival(ow.get("company_profile")), ival(rec.get("id"))) && bool(ow.get("is_active")))
                    accountant |= bool(rec("users", ow.get("user")).get("is_accountant"));
            o.addProperty("has_accountant", accountant);
            o.add("companysettings", view("company-settings", rec("company-settings", rec.get("_settings")), u));
        };
        companies.prepare = (r, rec, old) -> {
            if (r.files.containsKey("logo")) {
                dropFile(rec.get("logo"));
                rec.addProperty("logo", keepFile("logos/" + str(rec.get("id")), r.files.get("logo")));
            }
        };
        crud(companies, "/api/v2/company-profiles/", "LGU");
        on("POST", "/api/v2/company-profiles/", r -> view("company-profiles", t("company-profiles").get(newCompany(r.user, r.obj())), r.user));
        on("DELETE", "/api/v2/company-profiles/{id}/delete_logo/", r -> {
            JsonObject c = find("company-profiles", r.id(), r.user);
            dropFile(c.get("logo"));
            c.addProperty("logo", "");
            return new JsonObject();
        });
        on("POST", "/api/v2/company-profiles/{id}/next_invoice_number/", r -> {
            JsonObject c = find("company-profiles", r.id(), r.user);
            Integer year = ival(r.obj().get("year"));
            return new JsonPrimitive(nextNumber(ival(c.get("id")), year == null ? LocalDate.now().getYear() : year));
        });

        // Reference data
        on("GET", "/api/v2/tax-rates/", r -> {
            JsonArray a = seeded(TAX_RATES, "id", "country", "taxrate", "type").getAsJsonArray();
            for (JsonElement e : a) {
                e.getAsJsonObject().addProperty("taxrate", e.getAsJsonObject().get("taxrate").getAsDouble());
                e.getAsJsonObject().addProperty("start_date", "2019-01-01");
                e.getAsJsonObject().addProperty("end_date", "2099-12-31");
            }
            return a;
        });
        on("GET", "/api/v2/invoices/get_currency_options/", r -> {
            JsonArray a = new JsonArray();
            for (String[] c : CURRENCIES) {
                JsonArray row = new JsonArray();
                for (String s : c) row.add(s);
                a.add(row);
            }
            return a;
        });
        on("GET", "/api/v2/cost-type/ledger_options/", r -> seeded(LEDGERS, "id", "name", "country"));
        new Res("popup", POPUP, "_none");
        on("GET", "/api/v2/popup/", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject o : t("popup").values()) if (r.q("code") == null || r.q("code").equals(str(o.get("code")))) a.add(view("popup", o, r.user));
            return a;
        });
        Res devices = new Res("gcm-device", DEVICE, "_none");
        devices.personal = true;
        on("POST", "/api/v2/gcm-device/", r -> {
            JsonObject old = null;
            for (JsonObject d : t("gcm-device").values()) if (str(d.get("device_id")).equals(str(r.obj().get("device_id")))) old = d;
            if (old != null) old.addProperty("user", r.user);
            return save(devices, r, r.obj(), old);
        });

        // Contacts and projects
        Res customers = new Res("customers", CUSTOMER, "owner_company");
        customers.kind = "contact";
        customers.kindName = "contact";
        customers.name = o -> str(o.get("name"));
        crud(customers, "/api/v2/customers/", "LGCUD");
        Res projects = new Res("projects", PROJECT, "_none");
        projects.co = o -> {
            JsonObject c = rec("customers", o.get("customerId"));
            return c == null ? null : ival(c.get("_co"));
        };
        projects.prepare = projects.after = (r, rec, old) -> rec.addProperty("lastUsed", str(rec.get("lastUsed")).isEmpty() ? now() : utc(parseDate(str(rec.get("lastUsed"))), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
        crud(projects, "/api/v2/projects/", "LGCUD");

        // Products and groups
        Res products = new Res("products", PRODUCT, "company_profile");
        products.prepare = (r, rec, old) -> {
            JsonObject g = rec.get("group").isJsonNull() ? null : find("product-group", rec.get("group"), r.user);
            if (g != null && !g.get("_co").equals(rec.get("_co"))) throw new Bad(400, "group", "other company");
            double a = dbl(rec.get("amount"));
            rec.addProperty("total_inc_vat", r2(bool(rec.get("amount_is_gross")) || bool(rec.get("vat_exempt")) ? a : a * (1 + dbl(rec.get("tax_rate")) / 100)));
        };
        crud(products, "/api/v2/products/", "LGCUD");
        Res groups = new Res("product-group", GROUP, "company_profile");
        groups.gone = (r, rec, old) -> {
            for (JsonObject p : t("products").values()) if (Objects.equals(ival(p.get("group")), ival(old.get("id")))) p.add("group", JsonNull.INSTANCE);
        };
        crud(groups, "/api/v2/product-group/", "LGCUD");

        // Cost types
        Res costTypes = new Res("cost-type", COST_TYPE, "company");
        crud(costTypes, "/api/v2/cost-type/", "LGCUD");

        // Hours
        Res hours = new Res("hours", HOUR, "company_profile");
        hours.dateKey = "date";
        hours.kind = "hour";
        hours.kindName = "hour";
        hours.name = o -> str(o.get("description")).isEmpty() ? str(o.get("amount")) + " h" : str(o.get("description"));
        hours.prepare = (r, rec, old) -> {
            rec.addProperty("date", utc(parseDate(str(rec.get("date"))), "yyyy-MM-dd'T'HH:mm:ss"));
            if (dbl(rec.get("amount")) <= 0 || dbl(rec.get("amount")) > 24) throw new Bad(400, "amount", "must be above 0 and at most 24 hours");
            if (rec.get("created_by").isJsonNull()) rec.addProperty("created_by", r.user);
            if (!rec.get("project").isJsonNull() && !rec.get("_co").equals(find("projects", rec.get("project"), r.user).get("_co")))
                throw new Bad(400, "project", "other company");
        };
        hours.after = (r, rec, old) -> {
            JsonObject p = rec.get("project").isJsonNull() ? null : rec("projects", rec.get("project"));
            if (p != null && str(rec.get("date")).compareTo(str(p.get("lastUsed"))) > 0) p.addProperty("lastUsed", str(rec.get("date")) + "Z");
        };
        on("POST", "/api/v4/hours/bulk_create/", r -> {
            List<JsonObject> recs = new ArrayList<>();
            for (JsonElement e : r.body.getAsJsonArray()) recs.add(prepare(hours, r, e.getAsJsonObject(), null));
            for (JsonObject h : recs) commit(hours, r, h, null);
            return views(hours, recs, r.user);
        });
        on("GET", "/api/v4/hours/list_total_hours_per_day/", r -> {
            TreeMap<String, double[]> days = new TreeMap<>();
            for (JsonObject h : select(hours, r)) {
                JsonObject p = h.get("project").isJsonNull() ? null : rec("projects", h.get("project"));
                if ("true".equals(r.q("exclude_archived")) && p != null && bool(p.get("isArchived"))) continue;
                double[] d = days.computeIfAbsent(str(h.get("date")).substring(0, 10), k -> new double[3]);
                double a = dbl(h.get("amount"));
                d[0] += a;
                d[1] += bool(h.get("is_invoiced")) ? a : 0;
                d[2] += p == null ? a : 0;
            }
            JsonArray a = new JsonArray();
            days.forEach((k, d) -> a.add(json("{date:'" + k + "',amount:" + r2(d[0]) + ",invoiced_total:" + r2(d[1]) + ",unassigned_total:" + r2(d[2]) + "}")));
            return a;
        });
        on("GET", "/api/v4/hours/totals/", r -> {
            companyAsked(r, "owner_company");
            int n = 0;
            double in = 0, out = 0;
            for (JsonObject h : select(hours, r)) {
                n++;
                if (bool(h.get("is_invoiced"))) in += dbl(h.get("amount"));
                else out += dbl(h.get("amount"));
            }
            return json("{total_count:" + n + ",invoiced:" + r2(in) + ",uninvoiced:" + r2(out) + "}");
        });
        crud(hours, "/api/v4/hours/", "LGCUD");

        // Costs
        Res costs = new Res("costs", COST, "owner_company");
        costs.dateKey = "date";
        costs.kind = "cost";
        costs.kindName = "cost";
        costs.name = o -> str(o.get("description")).isEmpty() ? "#" + str(o.get("number")) : str(o.get("description"));
        costs.prepare = (r, rec, old) -> {
            if (str(rec.get("date")).isEmpty()) throw new Bad(400, "date", "required");
            rec.addProperty("date", day(str(rec.get("date"))));
            String pt = str(rec.get("payment_type"));
            if (pt != null && !Set.of("bank", "cash", "credit", "notpaid").contains(pt)) throw new Bad(400, "payment_type", "unknown");
            JsonArray lines = new JsonArray();
            for (JsonElement e : rec.getAsJsonArray("cost_lines"))
                lines.add(json("{amount:" + dbl(e.getAsJsonObject().get("amount")) + ",tax_rate:" + dbl(e.getAsJsonObject().get("tax_rate")) + "}"));
            rec.add("cost_lines", lines);
            if (old == null) {
                rec.addProperty("created_by", r.user);
                rec.add("transactions", new JsonArray());
                rec.add("image", JsonNull.INSTANCE);
            }
            if (rec.get("number").isJsonNull()) {
                int max = 0;
                for (JsonObject c : t("costs").values()) if (c.get("_co").equals(rec.get("_co"))) max = Math.max(max, Objects.requireNonNullElse(ival(c.get("number")), 0));
                rec.add("number", old != null && !old.get("number").isJsonNull() ? old.get("number") : new JsonPrimitive(max + 1));
            }
            if (r.files.containsKey("image")) {
                dropFile(rec.get("image"));
                rec.addProperty("image", keepFile("costs/" + str(rec.get("id")), r.files.get("image")));
            }
        };
        costs.gone = (r, rec, old) -> {
            for (JsonElement tx : old.getAsJsonArray("transactions")) unlink(tx, "cost_set", old.get("id"));
            dropFile(old.get("image"));
        };
        on("GET", "/api/v2/costs/totals/", r -> {
            companyAsked(r, "owner_company");
            int n = 0;
            double total = 0, vat = 0;
            for (JsonObject c : select(costs, r)) {
                n++;
                total += dbl(c.get("amount"));
                for (JsonElement l : c.getAsJsonArray("cost_lines")) vat += dbl(l.getAsJsonObject().get("amount"));
            }
            return json("{count:" + n + ",total:" + r2(total) + ",total_vat:" + r2(vat) + ",total_net:" + r2(total - vat) + "}");
        });
        on("POST", "/api/v3/costs/{id}/add_transaction/", r -> linkCost(r, true));
        on("POST", "/api/v3/costs/{id}/remove_transaction/", r -> linkCost(r, false));
        crud(costs, "/api/v3/costs/", "LGCUD");
        on("POST", "/api/v2/ocr/annotate/", r -> OcrStandIn.annotate(r.obj()));
        on("POST", "/api/v2/ocr/analyze/", r -> OcrStandIn.analyze(r.obj()));

        // Invoices
        Res invoices = new Res("invoices", INVOICE, "sender_company");
        invoices.dateKey = "invoice_date";
        invoices.kind = "invoice";
        invoices.kindName = "invoice";
        invoices.name = o -> str(o.get("number"));
        invoices.prepare = (r, rec, old) -> {
            rec.addProperty("invoice_date", str(rec.get("invoice_date")).isEmpty() ? today() : day(str(rec.get("invoice_date"))));
            if (!Set.of("d", "s", "p").contains(str(rec.get("status")))) throw new Bad(400, "status", "unknown");
            if (str(rec.get("number")).isBlank()) rec.addProperty("number", nextNumber(ival(rec.get("_co")), Integer.parseInt(str(rec.get("invoice_date")).substring(0, 4))));
            JsonArray lines = new JsonArray();
            for (JsonElement e : rec.getAsJsonArray("invoice_lines")) {
                JsonObject l = merge(LINE, new JsonObject(), e.getAsJsonObject());
                l.add("id", e.getAsJsonObject().has("id") ? e.getAsJsonObject().get("id") : new JsonPrimitive(++seq));
                for (JsonElement h : l.getAsJsonArray("aggregated_hours"))
                    if (!rec.get("_co").equals(find("hours", h, r.user).get("_co"))) throw new Bad(400, "aggregated_hours", "other company");
                lines.add(l);
            }
            rec.add("invoice_lines", lines);
            if (old == null) {
                rec.addProperty("created_by", r.user);
                rec.add("correction", JsonNull.INSTANCE);
                rec.add("credited_invoice", JsonNull.INSTANCE);
            }
            recompute(rec);
        };
        invoices.after = (r, rec, old) -> {
            hoursInvoiced(old, false);
            hoursInvoiced(rec, true);
        };
        invoices.gone = (r, rec, old) -> {
            hoursInvoiced(old, false);
            for (JsonObject p : paymentsOf(old.get("id"))) {
                t("invoice-payments").remove(ival(p.get("id")));
                unlink(p.get("transaction"), "invoicepayment_set", p.get("id"));
            }
            for (JsonObject i : t("invoices").values()) if (Objects.equals(ival(i.get("credited_invoice")), ival(old.get("id")))) i.add("credited_invoice", JsonNull.INSTANCE);
        };
        invoices.view = (o, rec, u) -> recompute(o);
        on("GET", "/api/v2/invoices/totals/", r -> {
            companyAsked(r, "sender_company");
            int n = 0;
            double net = 0, vat = 0, open = 0;
            for (JsonObject i : select(invoices, r)) {
                n++;
                net += dbl(i.get("subtotal_amount"));
                vat += dbl(i.get("total_tax"));
                open += dbl(i.get("amount_to_be_paid"));
            }
            return json("{count:" + n + ",total_net:" + r2(net) + ",total_vat:" + r2(vat) + ",total:" + r2(open) + "}");
        });
        on("GET", "/api/v2/invoices/{id}/mark_as_sent/", r -> {
            JsonObject inv = find("invoices", r.id(), r.user);
            JsonObject body = new JsonObject();
            if ("d".equals(str(inv.get("status")))) body.addProperty("status", "s");
            return save(invoices, r, body, inv);
        });
        on("POST", "/api/v2/invoices/{id}/send/", r -> {
            JsonObject inv = find("invoices", r.id(), r.user);
            JsonElement to = r.obj().get("recipients");
            if (to == null || to.isJsonNull() || str(to).isBlank() || to.isJsonArray() && to.getAsJsonArray().size() == 0) throw new Bad(400, "recipients", "required");
            JsonObject body = new JsonObject();
            if ("d".equals(str(inv.get("status")))) body.addProperty("status", "s");
            save(invoices, r, body, inv);
            rec("invoices", inv.get("id")).add("_sent_to", to);
            return new JsonObject();
        });
        on("POST", "/api/v2/invoices/{id}/create_credit/", r -> {
            JsonObject inv = find("invoices", r.id(), r.user);
            JsonObject body = view("invoices", inv, r.user);
            for (String k : new String[]{"number", "invoice_date", "status"}) body.remove(k);
            for (JsonElement l : body.getAsJsonArray("invoice_lines")) {
                l.getAsJsonObject().addProperty("amount", -dbl(l.getAsJsonObject().get("amount")));
                l.getAsJsonObject().add("aggregated_hours", new JsonArray());
                l.getAsJsonObject().remove("id");
            }
            JsonObject credit = prepare(invoices, r, body, null);
            credit.add("correction", json("{id:" + str(inv.get("id")) + "}"));
            recompute(credit);
            commit(invoices, r, credit, null);
            inv.add("credited_invoice", credit.get("id"));
            JsonObject o = new JsonObject();
            o.add("id", credit.get("id"));
            return o;
        });
        on("GET", "/api/v2/invoices/{id}/payment_link/", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("url", base + "pay/" + str(find("invoices", r.id(), r.user).get("id")) + "/");
            return o;
        });
        on("GET", "/api/v2/mollie/{id}/connection_status/", r -> json("{connected:" + (find("company-profiles", r.id(), r.user) != null) + "}"));
        on("GET", "/api/v2/mollie/{id}/payments_left/", r -> {
            JsonObject c = find("company-profiles", r.id(), r.user);
            int used = 0;
            for (JsonObject p : t("invoice-payments").values())
                if (p.get("_co").equals(c.get("id")) && p.has("_online") && str(p.get("payment_date")).startsWith(today().substring(0, 7))) used++;
            JsonObject o = new JsonObject();
            o.add("payments_left", bool(c.get("is_premium")) ? JsonNull.INSTANCE : new JsonPrimitive(Math.max(0, FREE_LINK_PAYMENTS - used)));
            return o;
        });
        crud(invoices, "/api/v2/invoices/", "LGCUD");

        // Invoice payments
        Res payments = new Res("invoice-payments", PAYMENT, "_none");
        payments.co = o -> {
            JsonObject i = rec("invoices", o.get("invoice"));
            return i == null ? null : ival(i.get("_co"));
        };
        payments.kind = "invoice_payment";
        payments.kindName = "payment";
        payments.name = o -> str(o.get("amount"));
        payments.prepare = (r, rec, old) -> {
            JsonObject inv = rec("invoices", rec.get("invoice"));
            if (rec.get("amount").isJsonNull()) rec.addProperty("amount", dbl(inv.get("amount_to_be_paid")) + (old == null ? 0 : dbl(old.get("amount"))));
            rec.addProperty("payment_date", str(rec.get("payment_date")).isEmpty() ? today() : day(str(rec.get("payment_date"))));
            String type = str(rec.get("payment_type"));
            if (!Set.of("bank", "cash").contains(type)) throw new Bad(400, "payment_type", "unknown");
            rec.addProperty("get_payment_type_display", type.equals("bank") ? "Bank" : "Cash");
            if (!rec.get("transaction").isJsonNull() && !rec.get("_co").equals(find("bank-transactions", rec.get("transaction"), r.user).get("_co")))
                throw new Bad(400, "transaction", "other company");
        };
        payments.after = (r, rec, old) -> {
            if (old != null) {
                unlink(old.get("transaction"), "invoicepayment_set", old.get("id"));
                recompute(rec("invoices", old.get("invoice")));
            }
            JsonObject tx = rec("bank-transactions", rec.get("transaction"));
            if (tx != null) {
                tx.getAsJsonArray("invoicepayment_set").add(rec.get("id"));
                tx.addProperty("status", "matched_with_invoice");
            }
            recompute(rec("invoices", rec.get("invoice")));
        };
        payments.gone = (r, rec, old) -> {
            unlink(old.get("transaction"), "invoicepayment_set", old.get("id"));
            JsonObject inv = rec("invoices", old.get("invoice"));
            if (inv == null) return;
            if ("p".equals(str(inv.get("status")))) inv.addProperty("status", "s");
            recompute(inv);
        };
        on("PUT", "/api/v2/invoice-payments/\\{id\\}/", r -> save(payments, r, r.obj(), find("invoice-payments", r.obj().get("id"), r.user)));
        crud(payments, "/api/v2/invoice-payments/", "LGCUD");
        on("GET", "/pay/{id}/", r -> {
            JsonObject inv = t("invoices").get(Integer.parseInt(r.id()));
            if (inv == null) throw new Bad(404, "not found");
            recompute(inv);
            return page("Invoice " + str(inv.get("number")), "<p>To be paid: " + str(inv.get("amount_to_be_paid")) + " " + str(inv.get("currency"))
                    + "</p><form method=\"post\"><button type=\"submit\">Pay</button></form>");
        });
        // Pressing Pay books a bank payment of the whole open amount as the invoice's creator,
        // with no payment method chosen or authorised, whereas a Mollie checkout has the payer
        // pick a method and complete it first.
        on("POST", "/pay/{id}/", r -> {
            JsonObject inv = t("invoices").get(Integer.parseInt(r.id()));
            if (inv == null) throw new Bad(404, "not found");
            recompute(inv);
            if (dbl(inv.get("amount_to_be_paid")) > 0) {
                Req as = new Req();
                as.user = ival(inv.get("created_by"));
                JsonObject p = json("{payment_type:'bank',description:'Online payment'}");
                p.add("invoice", inv.get("id"));
                JsonObject saved = save(payments, as, p, null);
                rec("invoice-payments", saved.get("id")).addProperty("_online", true);
            }
            return page("Invoice " + str(inv.get("number")), "<p>Paid</p>");
        });

        // Trips and cars
        Res cars = new Res("cars", CAR, "company_profile");
        cars.personal = true;
        crud(cars, "/api/v2/cars/", "LGCUD");
        Res trips = new Res("trips", TRIP, "company_profile");
        trips.dateKey = "date";
        trips.kind = "trip";
        trips.kindName = "trip";
        trips.name = o -> str(o.get("description"));
        trips.prepare = (r, rec, old) -> {
            parseDate(str(rec.get("date")));
            if (old == null) rec.addProperty("created_by", r.user);
            String type = str(rec.get("type"));
            if (type != null && !Set.of("business", "private").contains(type)) throw new Bad(400, "type", "unknown");
            if (!rec.get("car").isJsonNull()) find("cars", rec.get("car"), r.user);
            if (r.obj().has("raw_route")) rec.add("_raw_route", r.obj().get("raw_route"));
            String raw = str(rec.get("_raw_route"));
            rec.add("route", raw == null || raw.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(base + "media/trips/" + str(rec.get("id")) + "/route.txt"));
            for (String k : new String[]{"start", "end"}) {
                JsonObject was = old == null ? null : old.getAsJsonObject(k);
                JsonObject loc = merge(LOCATION, was == null ? new JsonObject() : was.deepCopy(), rec.getAsJsonObject(k));
                loc.add("id", was == null ? new JsonPrimitive(++seq) : was.get("id"));
                rec.add(k, loc);
            }
            rec.addProperty("modified", ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000000Z'")));
        };
        on("GET", "/api/v3/trips/totals/", r -> {
            companyAsked(r, "owner_company");
            int n = 0;
            double business = 0, personal = 0;
            for (JsonObject o : select(trips, r)) {
                n++;
                double total = dbl(o.get("total_distance")), priv = dbl(o.get("private_distance"));
                if ("private".equals(str(o.get("type")))) personal += total;
                else {
                    business += total - priv;
                    personal += priv;
                }
            }
            return json("{trip_count:" + n + ",total_business:" + r2(business) + ",total_private:" + r2(personal) + "}");
        });
        crud(trips, "/api/v2/trips/", "LGCUD");

        // Bank accounts, transactions and the bank connection
        Res credentials = new Res("tink-credentials", CREDENTIAL, "company_profile");
        Res accounts = new Res("bank-accounts", ACCOUNT, "company_profile");
        accounts.view = (o, rec, u) -> {
            JsonObject cred = rec("tink-credentials", rec.get("tink_credential"));
            JsonObject c = cred == null ? null : view("tink-credentials", cred, u);
            if (c != null) for (String k : new String[]{"company_profile", "market"}) c.remove(k);
            o.add("tink_credential", c == null ? JsonNull.INSTANCE : c);
            int matched = 0;
            double balance = 0;
            String last = str(rec.get("balance_date"));
            for (JsonObject tx : t("bank-transactions").values())
                if (Objects.equals(ival(tx.get("account")), ival(rec.get("id")))) {
                    matched += "unassigned".equals(str(tx.get("status"))) ? 0 : 1;
                    balance += dbl(tx.get("amount"));
                    last = str(tx.get("date")).compareTo(last) > 0 ? str(tx.get("date")) : last;
                }
            o.addProperty("total_matched_transactions", matched);
            o.addProperty("balance", r2(balance));
            o.addProperty("balance_date", last);
        };
        accounts.gone = (r, rec, old) -> {
            for (JsonObject tx : new ArrayList<>(t("bank-transactions").values())) {
                if (!Objects.equals(ival(tx.get("account")), ival(old.get("id")))) continue;
                for (JsonElement c : tx.getAsJsonArray("cost_set")) {
                    JsonObject cost = rec("costs", c);
                    if (cost != null) cost.getAsJsonArray("transactions").remove(tx.get("id"));
                }
                for (JsonElement p : tx.getAsJsonArray("invoicepayment_set")) {
                    JsonObject pay = rec("invoice-payments", p);
                    if (pay == null) continue;
                    pay.add("transaction", JsonNull.INSTANCE);
                    recompute(rec("invoices", pay.get("invoice")));
                }
                t("bank-transactions").remove(ival(tx.get("id")));
            }
        };
        crud(accounts, "/api/v2/bank-accounts/", "LGD");
        Res txs = new Res("bank-transactions", TX, "_none");
        txs.co = o -> {
            JsonObject a = rec("bank-accounts", o.get("account"));
            return a == null ? null : ival(a.get("_co"));
        };
        txs.dateKey = "date";
        on("GET", "/api/v3/bank-transactions/", r -> {
            if ("true".equals(r.q("refresh")) && r.q("account") != null) {
                JsonObject acc = find("bank-accounts", r.q("account"), r.user);
                if (!acc.get("tink_credential").isJsonNull()) pull(acc);
            }
            return list(txs, r);
        });
        crud(txs, "/api/v3/bank-transactions/", "G");
        on("PUT", "/api/v3/bank-transactions/{id}/", r -> {
            JsonObject tx = find("bank-transactions", r.id(), r.user);
            String status = str(r.obj().get("status"));
            if (!Set.of("unassigned", "matched_with_cost", "matched_with_invoice", "others", "taxes", "private").contains(status))
                throw new Bad(400, "status", "unknown");
            tx.addProperty("status", status);
            return view("bank-transactions", tx, r.user);
        });
        on("GET", "/api/v3/bank-transactions/{id}/suggested_costs/", r -> {
            JsonObject tx = find("bank-transactions", r.id(), r.user);
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject c : t("costs").values())
                if (c.get("_co").equals(tx.get("_co")) && c.getAsJsonArray("transactions").size() == 0
                        && Math.abs(Math.abs(dbl(c.get("amount"))) - Math.abs(dbl(tx.get("amount")))) < 0.005) l.add(c);
            l.sort(Comparator.comparing(c -> daysApart(str(c.get("date")), str(tx.get("date")))));
            return views(costs, l, r.user);
        });
        on("GET", "/api/v3/bank-transactions/{id}/suggested_invoices/", r -> {
            JsonObject tx = find("bank-transactions", r.id(), r.user);
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject i : t("invoices").values()) {
                recompute(i);
                if ("in".equals(str(tx.get("type"))) && i.get("_co").equals(tx.get("_co")) && dbl(i.get("amount_to_be_paid")) > 0
                        && Math.abs(dbl(i.get("amount_to_be_paid")) - dbl(tx.get("amount"))) < 0.005) l.add(i);
            }
            l.sort(Comparator.comparing(i -> daysApart(str(i.get("invoice_date")), str(tx.get("date")))));
            return views(invoices, l, r.user);
        });
        on("GET", "/api/v2/tink/status/", r -> {
            JsonObject u = t("users").get(r.user);
            JsonObject o = new JsonObject();
            o.add("premium_time_left", premium(ival(u.get("default_company"))) ? JsonNull.INSTANCE : new JsonPrimitive(0));
            return o;
        });
        on("POST", "/api/v2/tink/get_connect_link/", r -> {
            JsonObject c = find("company-profiles", r.obj().get("company_profile"), r.user);
            if (!bool(c.get("is_premium"))) throw new Bad(499, "premium required");
            String market = String.valueOf(str(r.obj().get("market")));
            return new JsonPrimitive(base + "tink/connect/?company_profile=" + str(c.get("id")) + "&market=" + URLEncoder.encode(market, StandardCharsets.UTF_8));
        });
        on("GET", "/api/v2/tink/{id}/refresh_credentials/", r -> {
            JsonObject cred = find("tink-credentials", r.id(), r.user);
            if (!premium(ival(cred.get("_co")))) throw new Bad(499, "premium required");
            return new JsonPrimitive(base + "tink/connect/?credentials_id=" + str(cred.get("id")));
        });
        // Without credentials_id this makes the credential at once and redirects straight to the
        // callback with a code, so no bank is picked and no bank login takes place, whereas Tink's
        // connect flow has the user choose a bank and log in there first.
        on("GET", "/tink/connect/", r -> {
            String id = r.q("credentials_id"), code = null;
            if (id == null) {
                Integer co = ival(new JsonPrimitive(String.valueOf(r.q("company_profile"))));
                if (co == null || !t("company-profiles").containsKey(co)) throw new Bad(404, "unknown company");
                JsonObject cred = json("{bank_name:'Stand-in Bank'}");
                cred.addProperty("company_profile", co);
                cred.addProperty("market", String.valueOf(r.q("market")));
                cred.addProperty("_code", code = UUID.randomUUID().toString().replace("-", ""));
                id = str(insert("tink-credentials", cred).get("id"));
            } else if (rec("tink-credentials", new JsonPrimitive(id)) == null) throw new Bad(404, "unknown credentials");
            return redirect(base + "tink/callback/?" + (code == null ? "" : "code=" + code + "&") + "credentialsId=" + id);
        });
        on("GET", "/tink/callback/", r -> page("Bank connected", "<p>You can go back to the app.</p>"));
        on("POST", "/api/v2/tink/finish_tink_signup/", r -> {
            JsonObject cred = find("tink-credentials", r.obj().get("credentials_id"), r.user);
            if (!Objects.equals(ival(cred.get("_co")), ival(r.obj().get("company_profile"))) || !cred.has("_code") || !str(cred.get("_code")).equals(str(r.obj().get("code"))))
                throw new Bad(400, "code", "invalid");
            cred.remove("_code");
            cred.addProperty("bank_name", "Stand-in Bank " + str(cred.get("market")));
            cred.addProperty("icon_url", base + "media/banks/" + str(cred.get("id")) + ".png");
            cred.addProperty("expiry_date", LocalDate.now().plusDays(90).toString());
            JsonObject a = new JsonObject();
            a.add("company_profile", cred.get("_co"));
            a.add("name", cred.get("bank_name"));
            a.addProperty("bank_code", "STUB");
            a.addProperty("currency", "EUR");
            a.addProperty("bic", "STUB" + str(cred.get("market")) + "2A");
            a.addProperty("balance_date", today());
            a.add("tink_credential", cred.get("id"));
            JsonObject acc = rec("bank-accounts", insert("bank-accounts", a).get("id"));
            acc.addProperty("iban", String.format("%s00STUB%010d", str(cred.get("market")), ival(acc.get("id"))));
            acc.addProperty("alias", "Account " + str(acc.get("id")));
            pull(acc);
            JsonObject o = new JsonObject();
            o.add("accounts", new JsonArray());
            o.getAsJsonArray("accounts").add(acc.get("id"));
            return o;
        });
        on("POST", "/api/v2/tink/finish_refresh_credentials/", r -> {
            JsonObject cred = find("tink-credentials", r.obj().get("credentials_id"), r.user);
            if (cred.has("_code") || !Objects.equals(ival(cred.get("_co")), ival(r.obj().get("company_profile")))) throw new Bad(400, "credentials_id", "not connected");
            cred.addProperty("expiry_date", LocalDate.now().plusDays(90).toString());
            for (JsonObject acc : t("bank-accounts").values()) if (Objects.equals(ival(acc.get("tink_credential")), ival(cred.get("id")))) pull(acc);
            return new JsonObject();
        });

        // Timeline, notifications and invites
        Res timeline = new Res("timeline-entries", ENTRY, "company_profile");
        timeline.dateKey = "created";
        crud(timeline, "/api/v2/timeline-entries/", "L");
        on("GET", "/api/v2/timeline-entries/count/", r -> new JsonPrimitive(String.valueOf(select(timeline, r).size())));
        on("POST", "/api/v2/gekko-activities/{id}/toggle_seen_unseen/", r -> {
            JsonObject e = find("timeline-entries", r.id(), r.user);
            e.addProperty("status", "seen".equals(str(e.get("status"))) ? "unseen" : "seen");
            e.addProperty("modified", now());
            return view("timeline-entries", e, r.user);
        });
        Res notes = new Res("gekko-notifications", NOTE, "_none");
        notes.after = (r, rec, old) -> {
            for (int co : new ArrayList<>(t("company-profiles").keySet()))
                if (rec.get("company_profile").isJsonNull() || co == ival(rec.get("company_profile"))) {
                    JsonObject e = entry(co, null, "", "", str(rec.get("title")), str(rec.get("title")), "notification");
                    e.addProperty("type", "notification");
                    e.add("gekko_notification", rec.get("code"));
                }
        };
        on("GET", "/api/v2/gekko-notifications/([^/]+)/", r -> {
            for (JsonObject n : t("gekko-notifications").values())
                if (str(n.get("code")).equals(r.id())) {
                    JsonObject o = view("gekko-notifications", n, r.user);
                    o.remove("company_profile");
                    return o;
                }
            throw new Bad(404, "not found");
        });
        for (String kind : new String[]{"freelancer-invites", "user-invites"}) {
            boolean team = kind.equals("user-invites");
            Res inv = new Res(kind, INVITE, team ? "_none" : "company_profile");
            inv.after = (r, rec, old) -> {
                JsonObject invited = rec("users", rec.get("user")), company = rec("company-profiles", rec.get("company_profile"));
                Integer co = team ? ival(invited.get("default_company")) : ival(company.get("id"));
                Integer from = team ? ival(rec.get("created_by")) : ival(invited.get("id"));
                entry(co, from == null ? ival(company.get("_creator")) : from, team ? "team_invite" : "accountant_invite", team ? "team invite" : "accountant invite",
                        str(company.get("name")), team ? "%user invited you to the team of %object_name" : "%user asks to be the accountant of %object_name",
                        team ? "team_invite" : "accountant_invite").add(team ? "team_invite" : "accountant_invite", rec.get("id"));
            };
            H answer = r -> {
                JsonObject i = find(kind, r.id(), r.user);
                boolean accept = r.path.endsWith("/accept/");
                if (accept) {
                    JsonObject rights = json(team ? "{admin:false,hours:true,costs:true,invoices:false,trips:true,banks:false,edit_company_profile:false,change_customers:false,financial_details:false,access_company_wide_resources:false}"
                            : "{admin:false,hours:true,costs:true,invoices:true,trips:true,banks:true,edit_company_profile:false,change_customers:true,financial_details:true,access_company_wide_resources:true}");
                    owner(ival(i.get("user")), ival(i.get("company_profile")), rights);
                    if (!team) rec("users", i.get("user")).addProperty("is_accountant", true);
                }
                t(kind).remove(ival(i.get("id")));
                String key = team ? "team_invite" : "accountant_invite";
                t("timeline-entries").values().removeIf(e -> Objects.equals(ival(e.get(key)), ival(i.get("id"))));
                return new JsonObject();
            };
            on("POST", "/api/v2/" + kind + "/{id}/accept/", answer);
            on("DELETE", "/api/v2/" + kind + "/{id}/reject/", answer);
        }

        // Files the server hands out (no token needed) and web pages
        on("GET", "/media/invoices/(\\d+)/[^/]+\\.pdf", r -> {
            JsonObject inv = t("invoices").get(Integer.parseInt(r.id()));
            if (inv == null) throw new Bad(404, "not found");
            return new Reply(200, "application/pdf", pdf(inv));
        });
        on("GET", "/media/trips/(\\d+)/route\\.txt", r -> {
            JsonObject trip = t("trips").get(Integer.parseInt(r.id()));
            if (trip == null || str(trip.get("_raw_route")) == null) throw new Bad(404, "not found");
            return new Reply(200, "text/plain; charset=utf-8", str(trip.get("_raw_route")).getBytes(StandardCharsets.UTF_8));
        });
        on("GET", "/media/banks/(\\d+)\\.png", r -> {
            JsonObject cred = t("tink-credentials").get(Integer.parseInt(r.id()));
            if (cred == null) throw new Bad(404, "not found");
            return new Reply(200, "image/png", png(str(cred.get("bank_name"))));
        });
        on("GET", "/(media/.+)", r -> {
            byte[] b = files.get(r.id());
            if (b == null) throw new Bad(404, "not found");
            return new Reply(200, Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(r.id()), "application/octet-stream"), b);
        });
        on("GET", "/((?!api/|comm/api/|accounts/api/|media/).*)", r -> page(r.path, ""));
    }

    /** The totals' company must be one of the caller's. */
    private void companyAsked(Req r, String key) {
        if (!cos(r.user).contains(ival(new JsonPrimitive(String.valueOf(r.q(key)))))) throw new Bad(403, "not your company");
    }
}
