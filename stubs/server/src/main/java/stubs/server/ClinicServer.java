// Stand-in replacement of the clinic's server: the ApiService endpoints over JDK HttpServer, state in memory.
package stubs.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Supplier;
import java.util.stream.*;

import static ru.jalnezo.simedpatientcommon.core.api.ApiPaths.*;

/**
 * Answers the app's API paths from memory seeded by the bundled clinic-data.json, so every restart
 * begins again from that seed. One-time codes and new passwords are only printed to standard
 * output and kept for the lastCode and password hooks, where the clinic's own server would deliver
 * them by SMS or e-mail. An order becomes paid only through markOrderPaid, because the payment
 * page here takes no payment.
 */
public final class ClinicServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** A handler's failure with the HTTP status and body to send. */
    static final class Fail extends RuntimeException {
        final int code; final Object body;
        Fail(int code, Object body) { super("HTTP " + code); this.code = code; this.body = body; }
    }

    interface Handler { Object handle(Q q) throws Exception; }

    record Route(String verb, boolean open, Handler handler) {}

    /** Request values (query, form and JSON body merged), read by any of several names, case-insensitively. */
    static final class Q {
        final JsonObject o; String phone;
        Q(JsonObject o) { this.o = o; }
        JsonElement get(String... names) {
            for (String n : names)
                for (Map.Entry<String, JsonElement> e : o.entrySet())
                    if (e.getKey().equalsIgnoreCase(n) && !e.getValue().isJsonNull()) return e.getValue();
            return null;
        }
        String s(String... n) { JsonElement e = get(n); return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString(); }
        int i(String... n) { String v = s(n); return v == null || v.isBlank() ? 0 : (int) Double.parseDouble(v); }
        boolean b(String... n) { return Boolean.parseBoolean(s(n)); }
        JsonObject obj(String... n) { JsonElement e = get(n); return e != null && e.isJsonObject() ? e.getAsJsonObject() : null; }
        JsonArray arr(String... n) { JsonElement e = get(n); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }
        List<Integer> ints(String... n) { List<Integer> l = new ArrayList<>(); arr(n).forEach(x -> l.add(x.getAsInt())); return l; }
        /** The patient's card number, under the names the app's requests give it. */
        String barcode() { return s("barcode", "userBarcode", "user_barcode", "platformUserIdentify", "statusUserBarcode"); }
        /** The main user's phone, under the names the app's requests give it. */
        String mainPhone() { String p = s("phone", "userPhone", "userHash", "mainUserPhone", "userBarcodeHash"); return p != null ? p : phone; }
    }

    // ---------------------------------------------------------------- state
    final JsonObject data;
    final Map<String, String> passwords = new HashMap<>();      // phone -> password
    final Map<String, String> tokens = new HashMap<>();         // token -> phone
    final Map<String, String> codes = new HashMap<>();          // kind:key -> pending one-time code
    final Map<String, String> lastCodes = new HashMap<>();      // phone or e-mail -> last code sent
    final Map<String, Patient> patients = new LinkedHashMap<>(); // barcode -> card
    final Map<String, AuthRequest> authRequests = new HashMap<>();
    final List<Rec> records = new ArrayList<>();
    final Map<String, Action> actions = new HashMap<>();
    final Map<String, Doc> files = new HashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final List<Problem> problems = new ArrayList<>();
    final List<Policy> policies = new ArrayList<>();
    final List<Form> forms = new ArrayList<>();
    final Map<String, String> appData = new HashMap<>();
    final Map<String, JsonObject> devices = new HashMap<>();
    final Map<String, Integer> stats = new TreeMap<>();
    final List<String> clientLog = new ArrayList<>();
    int seq = 1000;

    static final class Patient { String barcode, phone, email, pendingEmail, contractEndDate, iian; JsonObject user, identityDocument;
        boolean contractSigned; Boolean sendToEGISZ = false; double discount; boolean useBonus; int bonus; JsonArray expiring = new JsonArray(); }
    static final class AuthRequest { JsonObject patient; String phone; int polls; Object result; }
    static final class Rec { String guid, barcode, documentName; int idr, workerId, doctorId, branchId, state, paymentType = 1;
        Integer docId; LocalDate date; List<String[]> cells = new ArrayList<>(); boolean confirmed, remote, paid;
        List<Map<String, Object>> services = new ArrayList<>(); double sum, sumDiscount; Map<String, Object> order, review;
        int formType; List<Map<String, Object>> signedDocs = new ArrayList<>(); }
    static final class Action { String guid, barcode, phone; int type; Supplier<Object> work; String data; }
    static final class Doc { String guid, barcode, name, fileName; byte[] bytes; }
    static final class Msg { int id, type, objectType, recordObjectType, recordObjectID; String barcode, title, message, created, expiry, objectId = "", image;
        boolean readed, deleted, allowRecord; }
    static final class Problem { long id; int categoryId; String barcode, topic; LocalDateTime date; List<Map<String, Object>> messages = new ArrayList<>(); }
    static final class Policy { int id, insOrgId; String barcode, number, beginDate, endDate, image; }
    static final class Form { String guid, barcode, recordGUID, inputDate, name; int questionaryId; Map<String, String> answers; }

    // ---------------------------------------------------------------- enum wire forms (mirror the app's model classes)
    static Object processType(int code) { return code == 2 ? "ServicesWorker" : "WorkerServices"; }
    static Object contentType(boolean image) { return image ? "Image" : "Text"; }
    static Object source(boolean clinic) { return clinic ? "Clinic" : "Patient"; }

    // ---------------------------------------------------------------- server
    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private final String base;

    private ClinicServer(int port) throws IOException {
        try (Reader r = new InputStreamReader(ClinicServer.class.getResourceAsStream("/clinic-data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        routes();
        http.createContext("/", this::exchange);
    }

    public static ClinicServer start(int port) {
        try {
            ClinicServer s = new ClinicServer(port);
            s.http.start();
            log("clinic server listening on " + s.base);
            return s;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) {
        String p = args.length > 0 ? args[0] : System.getProperty("port", "8089");
        start(Integer.parseInt(p));
    }

    // ---------------------------------------------------------------- test hooks
    /** The last one-time code "sent" (by SMS or e-mail) to this phone or e-mail address. */
    public synchronized String lastCode(String phoneOrEmail) { return lastCodes.get(phoneOrEmail); }
    /** The current password of the account of this phone. */
    public synchronized String password(String phone) { return passwords.get(phone); }
    /** Billing stand-in: marks the order paid; false if there is no such order. */
    public synchronized boolean markOrderPaid(String orderNumber) {
        for (Rec r : records)
            if (r.order != null && orderNumber.equals(r.order.get("orderNumber"))) {
                r.order.put("paymentStatus", true);
                r.paid = true;
                log("order " + orderNumber + " paid");
                return true;
            }
        return false;
    }
    /** Numbers of the orders not paid yet, oldest first. */
    public synchronized List<String> unpaidOrders() {
        return records.stream().filter(r -> r.order != null && !r.paid).map(r -> (String) r.order.get("orderNumber")).sorted().toList();
    }
    /** Counters of the statistics calls (onShowPromotion, onCreateRecordFromMessage, ...). */
    public synchronized Map<String, Integer> stats() { return new TreeMap<>(stats); }
    /** Client log lines received by addToLog. */
    public synchronized List<String> clientLog() { return new ArrayList<>(clientLog); }
    /** The push token registerDevice stored for this card, or null. */
    public synchronized String deviceToken(String barcode) { JsonObject d = devices.get(barcode); return d == null ? null : s(d, "token"); }
    /** Starts an action of a kind the app has no handler for (custom_action_request); returns its guid. */
    @SuppressWarnings("unchecked")
    public synchronized String customAction(String barcode) { return ((Map<String, String>) startAction(barcode, patient(barcode).phone, 1001, () -> Map.of())).get("actionGUID"); }

    // ---------------------------------------------------------------- handler table
    private void routes() {
        open("POST", GET_TOKEN, this::token);
        open("POST", GET_TOKEN_ASYNC, this::token);
        auth("GET", CHECK_TOKEN, q -> Map.of());
        open("POST", REGISTER_PHONE_REQUEST, q -> Map.of("phone", sendCode("register", q.s("phone"), q.s("phone"))));
        open("POST", REGISTER_PHONE_CONFIRM, this::registerPhoneConfirm);
        open("POST", RESET_PASSWORD_REQUEST, q -> codeSent(passwords.containsKey(q.s("phone")) ? sendCode("reset", q.s("phone"), q.s("phone")) : null));
        open("POST", RESET_PASSWORD_CONFIRM, this::resetPasswordConfirm);
        auth("POST", DELETE_USER_REQUEST, q -> codeSent(sendCode("delete", q.mainPhone(), q.mainPhone())));
        auth("POST", DELETE_USER_CONFIRM, this::deleteUserConfirm);
        auth("POST", REQUEST_SIGN_DOCUMENT_CONFIRMATION_CODE, q -> codeSent(sendCode("sign", q.mainPhone(), q.mainPhone())));
        auth("POST", SEND_SIGN_DOCUMENT_CONFIRMATION_CODE, q -> Map.of("success", signCodeOk(q.mainPhone(), q.s("code"))));
        auth("POST", NEW_AUTHORIZATION, this::newAuthorization);
        auth("POST", CHECK_AUTHORIZATION, this::checkAuthorization);
        auth("POST", GET_CLIENT_CARD_INFO, this::clientCardInfo);
        auth("POST", SEND_EMAIL, this::sendEmail);
        auth("POST", CONFIRM_EMAIL, this::confirmEmail);
        auth("POST", SEND_CLIENT_IDENTITY_DATA, this::sendIdentityData);
        auth("POST", GET_PERSONAL_AGREEMENT, q -> document("Согласие на обработку персональных данных",
                "Я, " + fio(q.s("surname"), q.s("name"), q.s("patronymic")) + ", " + q.s("birthdate")
                        + " г. р., пол: " + q.s("sex") + ", даю согласие " + clinic("legalName") + " на обработку моих персональных данных."));
        auth("POST", REQUEST_PERSON_CONTRACT, q -> document("Договор на оказание платных медицинских услуг", contractText(q, q.barcode())));
        auth("POST", SIGN_PERSON_CONTRACT, this::signPersonContract);
        auth("POST", REQUEST_EGISZCONTRACT, q -> document(q.i("requestType") == 1 ? "Заявление об отказе от передачи сведений в ЕГИСЗ" : "Согласие на передачу сведений в ЕГИСЗ",
                "Пациент: " + personFio(q.obj("person")) + ", карта " + q.barcode() + representativeText(q.obj("representative")) + "."));
        auth("POST", SIGN_EGISZCONTRACT, this::signEGISZContract);
        open("POST", GET_MOBILE_APP_DATA, q -> Map.of("medOrganizationData", medOrganizationData()));
        open("POST", GET_WORKERS, q -> Map.of("workers", workers(q.i("branchId")).stream().map(this::workerData).toList()));
        open("GET", GET_ALL_SERVICES, q -> stream("services").map(this::service).toList());
        open("GET", GET_SPECIALITIES, q -> specialities(q.i("branchId"), q.i("receptionKind"), q.i("serviceKind")));
        open("POST", GET_SPECIALITIES_INFO, q -> Map.of("doctors", q.ints("doctorIds").stream().map(this::speciality).filter(Objects::nonNull).map(this::doctorModel).toList()));
        open("GET", GET_SERVICE_KINDS, q -> stream("serviceKinds").filter(k -> workers(0).stream().anyMatch(w -> ints(w, "kinds").contains(i(k, "id")))).map(this::serviceKind).toList());
        open("GET", GET_WORKER_SERVICE_KINDS, q -> stream("serviceKinds").filter(k -> ints(worker(q.i("workerId")), "kinds").contains(i(k, "id"))).map(this::serviceKind).toList());
        open("GET", GET_WORKER, q -> workerRecordModel(worker(q.i("workerId"))));
        open("GET", GET_SERVICES, q -> stream("services").filter(s -> i(s, "doct_id") == q.i("doctId") && offered(s, q.i("branchId"), q.i("workerId"), q.i("receptionKind"), q.i("serviceKind"))).map(this::service).toList());
        open("GET", GET_BRANCHES_FOR_DOCTOR, this::branchesForDoctor);
        open("GET", GET_WORKERS_IN_CLINIC, q -> workersFor(q.i("branchId"), q.i("doctorId"), q.i("receptionKind"), List.of()));
        open("POST", GET_WORKERS_FOR_SERVICE, q -> workersFor(q.i("branchId"), q.i("doctorId"), q.i("receptionKind"), q.ints("services")));
        open("POST", GET_FIRST_FREE_DAY_FOR_WORKER_AND_SERVICES, this::firstFreeDay);
        open("POST", GET_WORKER_CELLS_FOR_SERVICES, this::workerCells);
        auth("POST", GET_USER_RECORDS, this::userRecords);
        auth("POST", GET_USER_RECEPTION_RECORD, q -> recordJson(record(q.s("recordGUID"))));
        auth("POST", GET_USER_RECEPTION_RECORD_BY_DOCUMENT, q -> recordJson(records.stream().filter(r -> r.docId != null && r.docId == q.i("documentId")).findFirst().orElseThrow(() -> new Fail(404, Map.of("message", "Запись не найдена")))));
        auth("POST", PREPARE_RECEPTION_BASKET, this::prepareBasket);
        auth("POST", PREPARE_INTERNET_ENTRY_SERVICES, this::prepareServices);
        auth("POST", CREATE_RECORD, this::createRecord);
        auth("POST", CONFIRM_RECORD, this::confirmRecord);
        auth("POST", CANCEL_RECEPTION, this::cancelReception);
        auth("POST", SET_RECEPTION_REVIEW, this::setReview);
        auth("POST", CREATE_RECEPTION_ORDER, q -> createOrder(q, record(q.s("recordGUID"))));
        auth("POST", CREATE_WEB_ORDER, q -> createOrder(q, records.stream().filter(r -> r.idr == q.i("idr")).findFirst().orElseThrow(() -> new Fail(404, Map.of("message", "Запись не найдена")))));
        auth("POST", SIGN_RECEPTION_DOCUMENT, this::signReceptionDocument);
        auth("POST", GET_TRANSFER_DATA, this::transferData);
        auth("POST", DELETE_TRANSFER_DATA, q -> { q.arr("guids").forEach(g -> files.remove(g.getAsString())); return Map.of(); });
        auth("POST", GET_MEDICAL_DATA, this::getMedicalData);
        auth("POST", GET_QUESTIONNAIRES_LIST, q -> Map.of("questionnaires", questionnaires(q.barcode(), null)));
        auth("POST", GET_COMPLETED_FORMS, q -> Map.of("completedForms", completedForms(q.barcode(), null)));
        auth("POST", GET_QUESTIONNAIRES_LIST_FOR_RECEPTION, q -> Map.of("recordGUID", str(q.s("recordGUID")), "questionnaires", questionnaires(q.barcode(), str(q.s("recordGUID")))));
        auth("POST", GET_COMPLETED_FORMS_FOR_RECEPTION, q -> Map.of("recordGUID", str(q.s("recordGUID")), "completedForms", completedForms(q.barcode(), str(q.s("recordGUID")))));
        auth("POST", GET_COMPLETED_FORM, this::completedForm);
        auth("POST", GET_NOTIFICATIONS, q -> Map.of("messages", patientMessages(q.barcode()).filter(m -> !q.b("onlynew") || !m.readed)
                .filter(m -> q.i("type") <= 0 || m.type == q.i("type")).map(m -> messageJson(m, false)).toList()));
        auth("POST", GET_NOTIFICATION, q -> messageJson(message(q.barcode(), q.i("messageId")), true));
        auth("POST", MARK_NOTIFICATION_AS_READ, q -> { q.ints("messageId").forEach(id -> message(q.barcode(), id).readed = true); return Map.of(); });
        auth("POST", DELETE_NOTIFICATIONS, q -> { q.ints("messageId").forEach(id -> message(q.barcode(), id).deleted = true); return Map.of(); });
        auth("POST", ON_GO_TO_RECORD_FROM_MESSAGE, q -> count("onGoToRecordFromMessage:" + q.i("messageId")));
        auth("POST", ON_CREATE_RECORD_FROM_MESSAGE, q -> count("onCreateRecordFromMessage:" + q.i("messageId") + ":" + q.i("recordIdr")));
        auth("POST", USER_CONFIRM_RECORD, this::userConfirmRecord);
        auth("POST", GET_FROM_APP_DATA, q -> { Map<String, Object> m = new HashMap<>(); m.put("content", appData.get(appKey(q))); return m; });
        auth("POST", ADD_TO_APP_DATA, q -> { appData.put(appKey(q), q.s("content")); return Map.of(); });
        auth("POST", REGISTER_DEVICE, q -> { devices.put(q.barcode(), q.o); return Map.of(); });
        auth("POST", CHECK_ACTIONS, this::checkActions);
        open("GET", GET_FAQ, q -> Map.of("categories", stream("faq").sorted(Comparator.comparingInt(c -> i(c, "order"))).toList()));
        open("GET", GET_FEEDBACK_CATEGORIES, q -> data.get("feedbackCategories"));
        auth("POST", GET_PROBLEMS_SHORT_LIST, q -> Map.of("problems", problems.stream().filter(p -> p.barcode.equals(q.barcode())).map(p -> problemJson(p, false)).toList()));
        auth("POST", GET_PROBLEM_INFO, q -> problemJson(problem(q.barcode(), q.s("problemId")), true));
        auth("POST", CREATE_FEEDBACK_PROBLEM, this::createProblem);
        auth("POST", ADD_FEEDBACK_MESSAGE, this::addProblemMessage);
        auth("POST", MARK_FEEDBACK_MESSAGE_AS_READ, q -> { problemMessage(q.barcode(), q.s("messageId")).put("readed", true); return Map.of(); });
        auth("POST", GET_PROBLEM_MESSAGE, q -> problemMessage(q.barcode(), q.s("messageId")));
        auth("POST", GET_PROMOTIONS, q -> Map.of("promotions", stream("promotions").map(p -> promotion(p, false)).toList()));
        auth("POST", GET_PROMOTION, q -> promotion(find("promotions", "id", q.i("id")), true));
        auth("POST", GET_PROMOTION_CONTENT_ITEM, q -> promotionItem(stream("promotions").flatMap(p -> stream(p.getAsJsonArray("items")))
                .filter(it -> i(it, "itemId") == q.i("contentId")).findFirst().orElseThrow(() -> new Fail(404, Map.of())), true));
        auth("POST", ON_SHOW_PROMOTION, q -> count("onShowPromotion:" + q.i("id")));
        auth("POST", ON_GO_TO_RECORD_FROM_PROMOTION, q -> count("onGoToRecordFromPromotion:" + q.i("id")));
        auth("POST", ON_CREATE_RECORD_FROM_PROMOTION, q -> count("onCreateRecordFromPromotion:" + q.i("promoId") + ":" + q.i("recordIdr")));
        auth("POST", GET_TAXATION, this::getTaxation);
        open("POST", GET_INSURANCE_ORGANIZATIONS, q -> Map.of("insuranceOrganizations", data.get("insurers")));
        auth("POST", GET_USER_DMSPOLICIES, q -> Map.of("dmsPolicies", policies.stream().filter(p -> p.barcode.equals(q.barcode()) && (p.endDate == null || p.endDate.compareTo(LocalDate.now().toString()) >= 0)).map(this::policyJson).toList()));
        auth("POST", CHECK_ACTIVE_DMSPOLICY, q -> Map.of("hazActiveDMSPolicy", policies.stream().anyMatch(p -> p.barcode.equals(q.barcode()) && active(p, q.s("date")))));
        auth("POST", SEND_DMSPOLICY, this::sendDMSPolicy);
        open("POST", GET_OPTIONS, q -> Map.of("medorgId", clinicId(), "options", options()));
        auth("POST", ADD_TO_LOG, q -> { String l = q.s("logType") + " [" + q.s("module") + "] " + q.barcode() + ": " + q.s("message"); clientLog.add(l); log("client log: " + l); return Map.of(); });
    }

    private void open(String verb, String path, Handler h) { routes.put(path, new Route(verb, true, h)); }
    private void auth(String verb, String path, Handler h) { routes.put(path, new Route(verb, false, h)); }

    // ---------------------------------------------------------------- HTTP plumbing
    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1), verb = ex.getRequestMethod();
        int code = 200;
        Object out;
        String type = "application/json; charset=utf-8";
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Route route = routes.get(path);
            synchronized (this) {
                if (route == null) {
                    out = page(path, verb, params(ex.getRequestURI().getRawQuery(), body));
                    if (out == null) throw new Fail(404, Map.of("message", "No endpoint " + path));
                    type = out instanceof byte[] ? "image/png" : "text/html; charset=utf-8";
                } else {
                    if (!route.verb.equals(verb)) throw new Fail(405, Map.of("message", "Use " + route.verb));
                    JsonObject o = params(ex.getRequestURI().getRawQuery());
                    String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                    if (ct.startsWith("application/x-www-form-urlencoded")) params(body).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
                    else if (!body.isBlank()) JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
                    Q q = new Q(o);
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    q.phone = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
                    if (!route.open && q.phone == null) throw new Fail(401, Map.of("message", "Authorization has been denied for this request."));
                    out = route.handler.handle(q);
                }
            }
        } catch (Fail f) {
            code = f.code; out = f.body;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500; out = Map.of("message", String.valueOf(e));
        }
        if (out instanceof Redirect r) {
            ex.getResponseHeaders().set("Location", r.to);
            code = 302; out = "";
        }
        byte[] bytes = out instanceof byte[] b ? b : (out instanceof String s ? s : GSON.toJson(out)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        ex.close();
        log(verb + " /" + path + " -> " + code);
    }

    record Redirect(String to) {}

    /** URL-encoded pairs (query strings, form bodies) as one JSON object. */
    private static JsonObject params(String... sources) {
        JsonObject o = new JsonObject();
        for (String src : sources)
            if (src != null && !src.isEmpty())
                for (String kv : src.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) o.addProperty(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
        return o;
    }

    static void log(String s) { System.out.println("[clinic] " + s); }

    // ---------------------------------------------------------------- auth, codes, account
    private Object token(Q q) {
        String user = str(q.s("username")), phone = user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
        if (!"password".equals(q.s("grant_type")) || !passwords.containsKey(phone) || !passwords.get(phone).equals(q.s("password")))
            throw new Fail(400, Map.of("error", "invalid_grant", "error_description", "Неверный логин или пароль"));
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, phone);
        // A standard OAuth password-grant server rejects a token once expires_in seconds have
        // passed; here expires_in is only reported, and a token stays valid until a password reset
        // or an account deletion for its phone removes it from tokens.
        return Map.of("access_token", t, "token_type", "bearer", "expires_in", 86400, "userName", user);
    }

    /** Makes a 4-digit code and "sends" it to the log (in place of an SMS or e-mail); returns nothing readable to the app. */
    private String sendCode(String kind, String key, String to) {
        String code = String.format("%04d", new Random().nextInt(10000));
        codes.put(kind + ":" + key, code);
        lastCodes.put(to, code);
        // The code reaches no phone or mailbox: it is only printed here and stored for lastCode,
        // so a test reads it through lastCode rather than from an SMS or e-mail.
        log((to.contains("@") ? "E-MAIL to " : "SMS to +7") + to + ": code " + code + " (" + kind + ")");
        return to;
    }

    private static Map<String, Object> codeSent(String to) { return Map.of("success", to != null); }

    private boolean codeOk(String kind, String key, String code) { return code != null && code.equals(codes.get(kind + ":" + key)); }

    private boolean signCodeOk(String phone, String code) { return codeOk("sign", phone, code); }

    private String newPassword(String phone) {
        String p = String.format("%06d", new Random().nextInt(1_000_000));
        passwords.put(phone, p);
        // Like the codes, the new password is only printed and kept in passwords, where the
        // clinic's server would send it by SMS.
        log("SMS to +7" + phone + ": password " + p);
        return p;
    }

    private Object registerPhoneConfirm(Q q) {
        String phone = q.s("phone");
        if (!codeOk("register", phone, q.s("code"))) throw new Fail(401, Map.of("message", "Неверный код"));
        codes.remove("register:" + phone);
        boolean exists = passwords.containsKey(phone);
        Map<String, Object> m = new HashMap<>(Map.of("medorgId", clinicId(), "code", q.s("code"), "phone", phone, "accountExist", exists));
        if (!exists) m.put("password_test", newPassword(phone));
        return m;
    }

    private Object resetPasswordConfirm(Q q) {
        String phone = q.s("phone");
        if (!codeOk("reset", phone, q.s("code"))) return Map.of("success", false);
        codes.remove("reset:" + phone);
        tokens.values().removeIf(phone::equals);
        return Map.of("success", true, "password", newPassword(phone));
    }

    private Object deleteUserConfirm(Q q) {
        String phone = q.mainPhone();
        if (!codeOk("delete", phone, q.s("code"))) throw new Fail(403, Map.of("message", "Неверный код"));
        codes.remove("delete:" + phone);
        passwords.remove(phone);
        tokens.values().removeIf(phone::equals);
        log("account " + phone + " deleted");
        return Map.of();
    }

    // ---------------------------------------------------------------- clinic authorization (patient cards)
    private Object newAuthorization(Q q) {
        AuthRequest a = new AuthRequest();
        a.patient = q.obj("patient");
        a.phone = q.phone;
        String guid = UUID.randomUUID().toString();
        authRequests.put(guid, a);
        Map<String, Object> m = new HashMap<>(Map.of("actionGUID", guid, "Date", LocalDateTime.now().format(DT), "BranchId", q.i("branchId"), "Barcode", ""));
        m.put("Patient", a.patient);
        return m;
    }

    private Object checkAuthorization(Q q) {
        AuthRequest a = authRequests.get(q.s("actionGUID"));
        if (a == null) return authResult(true, false, null, null, "Запрос не найден");
        if (a.result != null) return a.result;
        if (++a.polls <= i(data.getAsJsonObject("newPatient"), "authorizationPolls")) return authResult(false, false, Map.of("ClinicId", clinicId(), "Barcode", "", "IsInetReception", true), a.patient, null);
        JsonObject u = a.patient;
        if (u == null || str(s(u, "Surname")).isBlank() || str(s(u, "Name")).isBlank() || str(s(u, "Birthdate")).isBlank())
            return a.result = authResult(true, false, null, null, "Недостаточно данных для поиска пациента в клинике");
        Patient p = patients.values().stream().filter(x -> x.phone.equals(a.phone) && same(x.user, u, "Surname") && same(x.user, u, "Name")
                && same(x.user, u, "Patronymic") && same(x.user, u, "Birthdate")).findFirst().orElseGet(() -> newPatient(u, a.phone));
        return a.result = authResult(true, true, Map.of("ClinicId", clinicId(), "Barcode", p.barcode, "IsInetReception", true), p.user, null);
    }

    private static boolean same(JsonObject a, JsonObject b, String k) { return str(s(a, k)).trim().equalsIgnoreCase(str(s(b, k)).trim()); }

    private static Map<String, Object> authResult(boolean processed, boolean success, Object clinic, Object patient, String message) {
        Map<String, Object> m = new HashMap<>();
        m.put("processed", processed);
        m.put("success", success);
        m.put("clinic", clinic);
        m.put("patient", patient);
        m.put("message", message);
        return m;
    }

    /** A new client card, with the seed's past visits and welcome messages. */
    private Patient newPatient(JsonObject u, String phone) {
        JsonObject np = data.getAsJsonObject("newPatient");
        Patient p = new Patient();
        p.barcode = String.valueOf(100000 + ++seq);
        p.phone = phone;
        p.user = u.deepCopy();
        p.user.addProperty("PatientId", seq);
        p.user.addProperty("IsAuthorized", true);
        p.discount = np.get("discount").getAsDouble();
        p.useBonus = np.get("useBonusPoints").getAsBoolean();
        p.bonus = i(np, "bonusPoints");
        JsonObject exp = new JsonObject();
        exp.addProperty("points", i(np, "expiringBonusPoints"));
        exp.addProperty("expireDateTime", LocalDate.now().plusDays(i(np, "bonusExpireDays")).toString());
        p.expiring.add(exp);
        patients.put(p.barcode, p);
        for (JsonObject h : stream(np.getAsJsonArray("history")).toList()) {
            Rec r = newRec(p, i(h, "workerId"), i(h, "doctorId"), i(h, "branchId"), LocalDate.now().minusDays(i(h, "daysAgo")));
            String t = s(h, "time");
            r.cells.add(new String[]{t, LocalTime.parse(t).plusMinutes(slot()).toString()});
            ints(h, "services").forEach(id -> r.services.add(serviceRow(find("services", "id", id), 1)));
            r.sum = total(r);
            r.sumDiscount = r.sum;
            r.confirmed = true; r.state = 1; r.paid = true;
            r.docId = ++seq;
            r.documentName = s(h, "documentName");
            r.order = order(r);
            r.order.put("paymentStatus", true);
        }
        for (JsonObject m : stream(np.getAsJsonArray("messages")).toList()) {
            Msg msg = addMessage(p.barcode, i(m, "type"), s(m, "title"), s(m, "message"), 100, "");
            msg.created = LocalDate.now().minusDays(i(m, "daysAgo")).atTime(10, 0).format(DT);
            msg.image = m.has("image") ? Docs.png(s(m, "image"), 320, 160) : null;
            msg.allowRecord = m.has("allowRecord") && m.get("allowRecord").getAsBoolean();
            msg.recordObjectType = i(m, "recordObjectType");
            msg.recordObjectID = i(m, "recordObjectID");
        }
        log("client card " + p.barcode + " created for " + fio(s(u, "Surname"), s(u, "Name"), s(u, "Patronymic")));
        return p;
    }

    private Patient patient(String barcode) {
        Patient p = patients.get(barcode);
        if (p == null) throw new Fail(404, Map.of("message", "Карта пациента " + barcode + " не найдена"));
        return p;
    }

    // ---------------------------------------------------------------- profile, documents, contracts
    private Object clientCardInfo(Q q) {
        Patient p = patient(q.barcode());
        Map<String, Object> m = new HashMap<>();
        m.put("contractSigned", p.contractSigned);
        m.put("contractEndDate", p.contractEndDate);
        m.put("sendToEGISZ", p.sendToEGISZ);
        m.put("email", p.email);
        m.put("discount", p.discount);
        m.put("useBonusPoints", p.useBonus);
        m.put("bonusPoints", p.bonus);
        m.put("expireBonusPoints", p.expiring);
        return m;
    }

    private Object sendEmail(Q q) {
        Patient p = patient(q.barcode());
        String email = str(q.s("email")).trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Map.of("success", false);
        p.pendingEmail = email;
        sendCode("email", p.barcode, email);
        return Map.of("success", true);
    }

    private Object confirmEmail(Q q) {
        Patient p = patient(q.barcode());
        if (p.pendingEmail == null || !codeOk("email", p.barcode, q.s("code"))) return Map.of("success", false);
        codes.remove("email:" + p.barcode);
        p.email = p.pendingEmail;
        p.pendingEmail = null;
        return Map.of("success", true);
    }

    private Object sendIdentityData(Q q) {
        Patient p = patient(q.barcode());
        JsonObject doc = q.obj("identityDocument");
        String error = doc == null || str(s(doc, "docN")).isBlank() ? "Не указан номер документа"
                : !str(s(doc, "docD")).matches("\\d{2}\\.\\d{2}\\.\\d{4}") ? "Неверно указана дата выдачи документа"
                : str(s(doc, "docOrg")).isBlank() ? "Не указано, кем выдан документ"
                : LocalDate.parse(s(doc, "docD"), DateTimeFormatter.ofPattern("dd.MM.yyyy")).toString().compareTo(str(s(p.user, "Birthdate"))) < 0 ? "Дата выдачи документа раньше даты рождения пациента" : null;
        if (error != null) throw new Fail(400, Map.of("message", error));
        return startAction(p.barcode, q.mainPhone(), 17, () -> {
            p.identityDocument = doc;
            p.iian = q.s("iian");
            if (q.s("inn") != null) p.user.addProperty("Inn", q.s("inn"));
            return result(true, null);
        });
    }

    private String contractText(Q q, String barcode) {
        JsonObject person = q.obj("person");
        Patient card = patients.get(barcode);
        String who = person != null ? personFio(person) : fio(q.s("surname"), q.s("name"), q.s("patronymic"));
        JsonObject doc = q.obj("identityDocument") != null ? q.obj("identityDocument")
                : person != null && person.has("identityDocument") ? person.getAsJsonObject("identityDocument") : card != null ? card.identityDocument : null;
        if (doc != null) who += ", документ " + fio(s(doc, "docS"), s(doc, "docN")) + " выдан " + fio(s(doc, "docOrg"), s(doc, "docD"));
        if (card != null && card.iian != null) who += ", СНИЛС " + card.iian;
        return "Заказчик: " + who + ", карта " + barcode + representativeText(q.obj("representative", "legalPerson"))
                + ". Исполнитель: " + clinic("legalName") + ", ОГРН " + clinic("ogrn") + ", " + clinic("legalAddress")
                + ". Исполнитель оказывает платные медицинские услуги по прейскуранту, заказчик оплачивает их до начала оказания.";
    }

    private static String representativeText(JsonObject r) { return r == null ? "" : "; законный представитель: " + personFio(r); }

    private static String personFio(JsonObject p) { return p == null ? "" : fio(s(p, "surname"), s(p, "name"), s(p, "patronymic")); }

    private Object signPersonContract(Q q) {
        Patient p = patient(q.barcode());
        String phone = q.mainPhone(), code = q.s("code");
        boolean sign = q.i("requestType") == 1;
        return startAction(p.barcode, phone, 15, () -> {
            Map<String, Object> m = new HashMap<>();
            String error = sign && !signCodeOk(phone, code) ? "Неверный код подтверждения" : !sign && !p.contractSigned ? "Договор не подписан" : "";
            if (error.isEmpty() && sign) {
                p.contractSigned = true;
                p.contractEndDate = LocalDate.now().plusYears(1).toString();
            }
            m.put("success", error.isEmpty());
            m.put("error", error);
            m.put("endDate", p.contractEndDate);
            m.put("signedEDocuments", error.isEmpty() ? List.of(file(p, "Договор на оказание платных медицинских услуг", "contract.pdf",
                    "Contract of paid medical services", "Patient card " + p.barcode, "Valid until " + p.contractEndDate, "Signed with a simple electronic signature")) : List.of());
            return m;
        });
    }

    private Object signEGISZContract(Q q) {
        Patient p = patient(q.barcode());
        String phone = q.mainPhone(), code = q.s("code");
        boolean agree = q.i("requestType") == 2;
        return startAction(p.barcode, phone, 25, () -> {
            Map<String, Object> m = new HashMap<>();
            boolean ok = signCodeOk(phone, code);
            if (ok) p.sendToEGISZ = agree;
            m.put("success", ok);
            m.put("sendToEGISZ", p.sendToEGISZ != null && p.sendToEGISZ);
            m.put("error", ok ? null : "Неверный код подтверждения");
            m.put("signedEDocuments", ok ? List.of(file(p, agree ? "Согласие на передачу сведений в ЕГИСЗ" : "Отказ от передачи сведений в ЕГИСЗ", "egisz.pdf",
                    agree ? "Consent to transfer data to EGISZ" : "Refusal to transfer data to EGISZ", "Patient card " + p.barcode)) : List.of());
            return m;
        });
    }

    private static Map<String, Object> document(String title, String text) {
        return Map.of("document", Map.of("content", "<html><head><meta charset=\"utf-8\"></head><body><h3>" + title + "</h3><p>" + text
                + "</p><p>Дата: " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "</p></body></html>"));
    }

    // ---------------------------------------------------------------- catalogue
    private int clinicId() { return i(data.getAsJsonObject("clinic"), "medOrgId"); }
    private String clinic(String key) { return s(data.getAsJsonObject("clinic"), key); }
    private int slot() { return i(data, "slotMinutes"); }

    private Stream<JsonObject> stream(String key) { return stream(data.getAsJsonArray(key)); }
    private static Stream<JsonObject> stream(JsonArray a) { return StreamSupport.stream(a.spliterator(), false).map(JsonElement::getAsJsonObject); }
    private JsonObject find(String key, String field, int id) { return stream(key).filter(o -> i(o, field) == id).findFirst().orElseThrow(() -> new Fail(404, Map.of("message", key + " " + id + " не найден"))); }
    private JsonObject worker(int id) { return find("workers", "workerId", id); }
    private JsonObject speciality(int id) { return stream("specialities").filter(o -> i(o, "id") == id).findFirst().orElse(null); }
    private JsonObject branch(int id) { return find("branches", "branchId", id); }

    private static String s(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
    private static int i(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsInt(); }
    private static List<Integer> ints(JsonObject o, String k) { List<Integer> l = new ArrayList<>(); o.getAsJsonArray(k).forEach(x -> l.add(x.getAsInt())); return l; }
    private static String str(String s) { return s == null ? "" : s; }
    private static String fio(String... parts) { return Arrays.stream(parts).filter(x -> x != null && !x.isBlank()).collect(Collectors.joining(" ")); }
    private String link(String v) { return v != null && v.startsWith("/") ? base + v.substring(1) : v; }

    private List<Integer> workerBranches(JsonObject w) { return stream(w.getAsJsonArray("hours")).map(h -> i(h, "branchId")).distinct().toList(); }
    private List<JsonObject> workers(int branchId) { return stream("workers").filter(w -> branchId <= 0 || workerBranches(w).contains(branchId)).toList(); }
    private int kindReception(int kindId) { return stream("serviceKinds").filter(k -> i(k, "id") == kindId).map(k -> i(k, "receptionKind")).findFirst().orElse(0); }
    private boolean acceptsReception(JsonObject w, int receptionKind) { return receptionKind <= 0 || ints(w, "kinds").stream().anyMatch(k -> kindReception(k) == receptionKind); }

    /** Whether some worker (this one, in this branch) performs the service for this reception kind and service kind. */
    private boolean offered(JsonObject s, int branchId, int workerId, int receptionKind, int serviceKind) {
        int kind = i(s, "kind");
        return (serviceKind <= 0 || kind == serviceKind) && (receptionKind <= 0 || kindReception(kind) == receptionKind)
                && workers(branchId).stream().anyMatch(w -> (workerId <= 0 || i(w, "workerId") == workerId) && performs(w, s));
    }

    private boolean performs(JsonObject w, JsonObject s) { return ints(w, "doctors").contains(i(s, "doct_id")) && ints(w, "kinds").contains(i(s, "kind")); }

    private Map<String, Object> medOrganizationData() {
        Map<String, Object> m = new LinkedHashMap<>();
        data.getAsJsonObject("clinic").entrySet().forEach(e -> m.put(e.getKey(), e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isString() ? link(e.getValue().getAsString()) : e.getValue()));
        m.put("branches", stream("branches").map(b -> {
            JsonObject o = b.deepCopy();
            o.remove("main");
            o.addProperty("medorgId", clinicId());
            o.addProperty("clinicName", clinic("name"));
            o.addProperty("isAuthorized", true);
            String ll = b.get("longitude").getAsString() + "," + b.get("latitude").getAsString();
            o.addProperty("yandexMapUrl", base + "map/" + i(b, "branchId") + "?ll=" + ll.replace(",", "%2C") + "&size=450%2C450&z=16");
            return o;
        }).toList());
        return m;
    }

    private Map<String, Object> doctorModel(JsonObject d) {
        return Map.of("id", i(d, "id"), "name", s(d, "name"), "recordWithoutTime", d.get("recordWithoutTime").getAsBoolean(), "serviceKind", i(d, "serviceKind"));
    }

    private List<Map<String, Object>> specialities(int branchId, int receptionKind, int serviceKind) {
        return stream("specialities").filter(d -> workers(branchId).stream().anyMatch(w -> ints(w, "doctors").contains(i(d, "id"))
                && (serviceKind <= 0 || ints(w, "kinds").contains(serviceKind)) && acceptsReception(w, receptionKind))).map(this::doctorModel).toList();
    }

    private Map<String, Object> serviceKind(JsonObject k) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i(k, "id")); m.put("name", s(k, "name")); m.put("description", s(k, "description"));
        m.put("processType", processType(i(k, "processType"))); m.put("receptionKind", i(k, "receptionKind"));
        return m;
    }

    private JsonObject service(JsonObject s) {
        JsonObject o = s.deepCopy(); o.remove("kind");
        if (str(s(o, "message_to_prepare")).isEmpty()) o.remove("message_to_prepare"); // no preparation: null, as the app reads it
        return o;
    }

    private String workerServices(JsonObject w) {
        return stream("services").filter(s -> performs(w, s)).map(s -> s(s, "name")).collect(Collectors.joining(", "));
    }

    private Map<String, Object> workerData(JsonObject w) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : List.of("surname", "name", "patronimic", "description", "qualification", "specialization", "postName", "experience",
                "workWithPediatricianFrom", "workWithPediatricianTo", "workWith")) m.put(k, s(w, k));
        for (String k : List.of("workWithAdult", "workWithPediatrician", "recordPrepaidOnly", "denyRecordCancel")) m.put(k, w.get(k).getAsBoolean());
        m.put("id", i(w, "workerId")); m.put("workerId", i(w, "workerId")); m.put("medorgId", clinicId()); m.put("postType", i(w, "postType"));
        m.put("photo", Docs.png(s(w, "photoColor"), 96, 96));
        m.put("branchIDs", workerBranches(w));
        m.put("services", workerServices(w));
        m.put("doctors", ints(w, "doctors").stream().map(this::speciality).map(this::doctorModel).toList());
        return m;
    }

    private Map<String, Object> workerRecordModel(JsonObject w) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i(w, "workerId"));
        m.put("name", fio(s(w, "surname"), s(w, "name"), s(w, "patronimic")));
        m.put("photo", Docs.png(s(w, "photoColor"), 96, 96));
        for (String k : List.of("postName", "specialization", "qualification", "workWith", "workWithPediatricianFrom", "workWithPediatricianTo")) m.put(k, s(w, k));
        m.put("postType", i(w, "postType"));
        m.put("desc", s(w, "description"));
        m.put("services", workerServices(w));
        m.put("onlyPrepaid", w.get("recordPrepaidOnly").getAsBoolean());
        for (String k : List.of("workWithAdult", "workWithPediatrician", "denyRecordCancel")) m.put(k, w.get(k).getAsBoolean());
        m.put("DOCT_IDs", ints(w, "doctors"));
        return m;
    }

    private Object branchesForDoctor(Q q) {
        int doctorId = q.i("doctorId"), rk = q.i("receptionKind");
        Set<Integer> ids = workers(0).stream().filter(w -> ints(w, "doctors").contains(doctorId) && acceptsReception(w, rk))
                .flatMap(w -> workerBranches(w).stream()).collect(Collectors.toSet());
        return stream("branches").filter(b -> ids.contains(i(b, "branchId"))).map(b -> Map.of("id", i(b, "branchId"), "name", s(b, "name"),
                "address", s(b, "address"), "phone", s(b, "phone"), "main", b.get("main").getAsBoolean(), "town", s(b, "town"))).toList();
    }

    private List<Map<String, Object>> workersFor(int branchId, int doctorId, int receptionKind, List<Integer> services) {
        return workers(branchId).stream().filter(w -> serves(w, doctorId, services) && acceptsReception(w, receptionKind)).map(this::workerRecordModel).toList();
    }

    // ---------------------------------------------------------------- schedule (free cells computed from working hours and records)
    /** The worker's cells on a date: [start, end, branchId]. */
    private List<String[]> cells(JsonObject w, LocalDate d, int branchId) {
        List<String[]> out = new ArrayList<>();
        for (JsonObject h : stream(w.getAsJsonArray("hours")).toList()) {
            if (!ints(h, "days").contains(d.getDayOfWeek().getValue()) || (branchId > 0 && i(h, "branchId") != branchId)) continue;
            for (LocalTime t = LocalTime.parse(s(h, "from")), end = LocalTime.parse(s(h, "to")); !t.plusMinutes(slot()).isAfter(end); t = t.plusMinutes(slot()))
                out.add(new String[]{t.toString(), t.plusMinutes(slot()).toString(), String.valueOf(i(h, "branchId"))});
        }
        return out;
    }

    private boolean free(int workerId, LocalDate d, String start) {
        return d.atTime(LocalTime.parse(start)).isAfter(LocalDateTime.now())
                && records.stream().noneMatch(r -> r.state <= 1 && r.workerId == workerId && d.equals(r.date) && r.cells.stream().anyMatch(c -> c[0].equals(start)));
    }

    private boolean serves(JsonObject w, int doctorId, List<Integer> services) {
        return (doctorId <= 0 || ints(w, "doctors").contains(doctorId)) && services.stream().allMatch(id -> performs(w, find("services", "id", id)));
    }

    private Object workerCells(Q q) {
        JsonObject w = stream("workers").filter(x -> i(x, "workerId") == q.i("workerId")).findFirst().orElse(null);
        if (w == null || !serves(w, q.i("doctorId"), q.ints("servIds"))) return Map.of("success", false, "message", "Врач не ведёт приём по выбранным услугам", "workers", List.of());
        LocalDate from = LocalDate.parse(q.s("startDate")), to = LocalDate.parse(q.s("endDate"));
        List<Map<String, Object>> days = new ArrayList<>();
        for (LocalDate d = from; d.isBefore(to); d = d.plusDays(1)) {
            LocalDate day = d;
            days.add(Map.of("date", d.toString(), "cells", cells(w, d, q.i("branchId")).stream().map(c -> Map.of("date", day.toString(),
                    "time_start", c[0], "time_end", c[1], "free", free(i(w, "workerId"), day, c[0]), "branch_id", Integer.parseInt(c[2]))).toList()));
        }
        return Map.of("success", true, "message", "", "workers", List.of(Map.of("workerId", i(w, "workerId"), "schedule", days)));
    }

    private Object firstFreeDay(Q q) {
        JsonObject w = worker(q.i("workerId"));
        if (!serves(w, q.i("doctorId"), q.ints("services"))) return Map.of("workerWorkingDaysList", List.of());
        for (LocalDate d = LocalDate.now(); d.isBefore(LocalDate.now().plusDays(i(data, "scheduleDays"))); d = d.plusDays(1)) {
            LocalDate day = d;
            if (cells(w, d, q.i("branchId")).stream().anyMatch(c -> free(i(w, "workerId"), day, c[0])))
                return Map.of("workerWorkingDaysList", List.of(Map.of("workerId", i(w, "workerId"), "workingDayList", List.of(Map.of("freeDay", d.toString())))));
        }
        return Map.of("workerWorkingDaysList", List.of());
    }

    // ---------------------------------------------------------------- records
    private Rec newRec(Patient p, int workerId, int doctorId, int branchId, LocalDate date) {
        Rec r = new Rec();
        r.guid = UUID.randomUUID().toString();
        r.idr = ++seq;
        r.barcode = p.barcode;
        r.workerId = workerId; r.doctorId = doctorId; r.branchId = branchId; r.date = date;
        records.add(r);
        return r;
    }

    private Rec record(String guid) {
        return records.stream().filter(r -> r.guid.equals(guid)).findFirst().orElseThrow(() -> new Fail(404, Map.of("message", "Запись не найдена")));
    }

    private Map<String, Object> serviceRow(JsonObject s, int count) {
        return new LinkedHashMap<>(Map.of("servId", i(s, "id"), "servName", s(s, "name"), "cost", s.get("price").getAsDouble(), "count", count));
    }

    private static double total(Rec r) { return r.services.stream().mapToDouble(x -> (double) x.get("cost") * (int) x.get("count")).sum(); }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    /** The ticked services of the booking wizard with their prices; no service here requires another one. */
    private Object prepareServices(Q q) {
        List<Map<String, Object>> sel = q.ints("services").stream().map(id -> find("services", "id", id))
                .map(x -> Map.<String, Object>of("servId", i(x, "id"), "name", s(x, "name"), "cost", x.get("price").getAsDouble(), "count", 1)).toList();
        return Map.of("medorgId", clinicId(), "branchId", q.i("branchId"), "workerId", q.i("workerId"), "doctorId", q.i("doctorId"),
                "selectedServices", sel, "additionServices", List.of());
    }

    private Object prepareBasket(Q q) {
        Patient p = patient(q.barcode());
        List<Map<String, Object>> rows = new ArrayList<>();
        double sum = 0;
        for (JsonElement e : q.arr("allReceptionServices")) {
            JsonObject s = find("services", "id", e.getAsJsonObject().get("servId").getAsInt());
            int count = Math.max(1, i(e.getAsJsonObject(), "count"));
            rows.add(Map.of("servId", i(s, "id"), "count", count, "price", s.get("price").getAsDouble()));
            sum += s.get("price").getAsDouble() * count;
        }
        return Map.of("sum", sum, "sumDiscount", round(sum * (1 - p.discount / 100)), "services", rows);
    }

    private Object createRecord(Q q) {
        Patient p = patient(q.s("userBarcode"));
        JsonObject w = worker(q.i("workerId"));
        LocalDate date = LocalDate.parse(q.s("date"));
        int branchId = q.i("branchId");
        List<String[]> chosen = new ArrayList<>();
        for (String part : str(q.s("time")).split(";")) {
            // a cell with no start ("-": a speciality recorded without time) is no cell: the clinic times the record later
            String start = part.trim().split("-", -1)[0];
            if (start.isBlank()) continue;
            String[] cell = cells(w, date, branchId).stream().filter(c -> c[0].equals(start)).findFirst().orElse(null);
            if (cell == null || !free(i(w, "workerId"), date, start)) return Map.of("success", false, "errorMessage", "Время " + start + " недоступно для записи");
            chosen.add(cell);
        }
        chosen.sort(Comparator.comparing(c -> c[0]));
        if (branchId <= 0) branchId = chosen.isEmpty() ? workerBranches(w).get(0) : Integer.parseInt(chosen.get(0)[2]);
        Rec r = newRec(p, i(w, "workerId"), q.i("doctorId"), branchId, date);
        chosen.forEach(c -> r.cells.add(new String[]{c[0], c[1]}));
        r.remote = q.b("isRemote");
        r.paymentType = q.i("paymentType");
        for (JsonElement e : q.arr("services")) {
            JsonObject row = e.getAsJsonObject();
            r.services.add(serviceRow(find("services", "id", i(row, "servId")), Math.max(1, i(row, "count"))));
        }
        r.sum = total(r);
        r.sumDiscount = round(r.sum * (1 - p.discount / 100));
        log("record " + r.guid + " (idr " + r.idr + ") created for card " + p.barcode);
        return Map.of("success", true, "idr", r.idr, "guid", r.guid);
    }

    private Object confirmRecord(Q q) {
        Rec r = record(q.s("guid"));
        if (r.state > 1) return Map.of("success", false, "errorMessage", "Запись отменена");
        r.confirmed = true;
        r.paymentType = q.i("paymentType");
        r.state = r.cells.isEmpty() ? 0 : 1;
        if (r.state == 1) {
            Msg m = addMessage(r.barcode, 1, "Подтвердите запись", "Вы записаны " + r.date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " в "
                    + r.cells.get(0)[0] + " к врачу " + workerFio(r.workerId) + ". Подтвердите, пожалуйста, визит.", 104, r.guid);
            m.expiry = r.date.atTime(LocalTime.parse(r.cells.get(0)[0])).format(DT);
        }
        return Map.of("success", true);
    }

    private Object cancelReception(Q q) {
        Rec r = record(q.s("recordGUID"));
        return startAction(r.barcode, q.mainPhone(), 5, () -> {
            int hours = Integer.parseInt(option("DenyCancelReceptionRecordHourCount"));
            LocalDateTime at = r.date.atTime(r.cells.isEmpty() ? LocalTime.MAX : LocalTime.parse(r.cells.get(0)[0]));
            String error = r.state > 1 ? "Запись уже отменена" : r.docId != null || at.isBefore(LocalDateTime.now()) ? "Приём уже состоялся"
                    : worker(r.workerId).get("denyRecordCancel").getAsBoolean() ? "Запись к этому врачу можно отменить только по телефону клиники"
                    : at.isBefore(LocalDateTime.now().plusHours(hours)) ? "Запись можно отменить не позднее чем за " + hours + " ч. до приёма" : null;
            if (error == null) r.state = 3;
            return result(error == null, error);
        });
    }

    private Object setReview(Q q) {
        Rec r = record(q.s("recordGUID"));
        r.review = new LinkedHashMap<>();
        r.review.put("rating", q.i("rating"));
        r.review.put("review", q.s("review"));
        r.review.put("date", LocalDate.now().toString());
        return Map.of();
    }

    private Object userConfirmRecord(Q q) {
        Rec r = record(q.s("recordGUID"));
        String state = str(q.s("confirmationState"));
        if (state.equalsIgnoreCase("Disagree") && r.state <= 1) r.state = 3;
        log("record " + r.guid + ": patient answered " + state + (q.s("comment") != null ? " (" + q.s("comment") + ")" : ""));
        return Map.of();
    }

    private String workerFio(int id) { JsonObject w = worker(id); return fio(s(w, "surname"), s(w, "name"), s(w, "patronimic")); }

    private Map<String, Object> recordJson(Rec r) {
        JsonObject b = branch(r.branchId), d = speciality(r.doctorId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("medorgId", clinicId()); m.put("medorgName", clinic("name"));
        m.put("branchId", r.branchId); m.put("branchName", s(b, "name")); m.put("branchAddress", s(b, "address"));
        m.put("workerId", r.workerId); m.put("workerName", workerFio(r.workerId));
        m.put("doctorId", r.doctorId); m.put("doctorName", d == null ? "" : s(d, "name"));
        m.put("internetRecordType", r.remote ? 2 : 1); m.put("internetRecordState", r.state);
        m.put("date", r.date.toString());
        m.put("time", r.date.atTime(r.cells.isEmpty() ? LocalTime.MIDNIGHT : LocalTime.parse(r.cells.get(0)[0])).format(DT));
        m.put("timeString", r.cells.isEmpty() ? "-" : r.cells.get(0)[0]);
        m.put("duration", r.cells.size() * slot());
        if (r.remote) {
            m.put("conferenceUrl", link(s(data, "conferenceUrl")) + r.guid);
            m.put("conferenceUrlDirect", "trueconf://c/" + r.guid);
            m.put("conferenceType", "trueconf");
        }
        m.put("paymentStatus", r.paid); m.put("remote", r.remote);
        if (r.docId != null) {
            m.put("docId", r.docId); m.put("documentName", r.documentName); m.put("documentType", 1); m.put("documentNumber", r.docId);
            m.put("documentSum", r.sum); m.put("documentSumDiscount", r.sumDiscount);
        }
        m.put("documentPaySum", r.paid ? r.sumDiscount : 0.0);
        m.put("hazMedicalData", r.docId != null);
        m.put("medicalDataCount", r.docId != null ? 1 : 0);
        m.put("internetEntryGUID", r.guid); m.put("internetEntryId", r.idr); m.put("recRecId", r.idr);
        m.put("sum", r.sum); m.put("sumDiscount", r.sumDiscount);
        m.put("services", r.services);
        m.put("review", r.review);
        m.put("order", r.order);
        m.put("paymentState", r.paid ? 3 : r.paymentType == 2 ? 1 : 2);
        String link = s(worker(r.workerId), "externalReviewLink");
        m.put("workerExternalReviewLink", link == null || link.isEmpty() ? null : link); // the app takes any non-null link as an external review page
        return m;
    }

    private Object userRecords(Q q) {
        int branchId = q.i("branchId");
        Map<String, List<Map<String, Object>>> m = new LinkedHashMap<>(Map.of("waiting", new ArrayList<>(), "approved", new ArrayList<>(), "history", new ArrayList<>()));
        records.stream().filter(r -> r.barcode.equals(q.barcode()) && r.confirmed && (branchId <= 0 || r.branchId == branchId))
                .sorted(Comparator.comparing((Rec r) -> r.date).thenComparing(r -> r.cells.isEmpty() ? "" : r.cells.get(0)[0]))
                .forEach(r -> m.get(r.date.isBefore(LocalDate.now()) || r.state > 1 ? "history" : r.cells.isEmpty() ? "waiting" : "approved").add(recordJson(r)));
        Collections.reverse(m.get("history"));
        return m;
    }

    // ---------------------------------------------------------------- orders and payment (billing stand-in)
    private Map<String, Object> order(Rec r) {
        Map<String, Object> o = new LinkedHashMap<>();
        String number = String.valueOf(++seq);
        o.put("paymentUrl", base + "pay/" + number);
        o.put("orderNumber", number);
        o.put("orderDate", LocalDate.now().toString());
        o.put("orderSum", r.sumDiscount);
        o.put("paymentStatus", false);
        return o;
    }

    private Object createOrder(Q q, Rec r) {
        if (r.paid) throw new Fail(400, Map.of("message", "Запись уже оплачена"));
        r.order = order(r);
        r.formType = q.i("formType");
        String who = fio(q.s("surname"), q.s("name"), q.s("patronymic"));
        String text = "Плательщик: " + who + ". Услуги: " + r.services.stream().map(x -> x.get("servName") + " — " + x.get("count") + " × " + x.get("cost") + " ₽").collect(Collectors.joining("; "))
                + ". К оплате: " + r.sumDiscount + " ₽." + (r.formType == 2 ? " " + contractText(q, r.barcode) : "");
        Map<String, Object> m = new LinkedHashMap<>(document("Счёт №" + r.order.get("orderNumber") + (r.formType == 2 ? " и договор на оказание платных медицинских услуг" : ""), text));
        m.put("order", r.order);
        m.put("internetEntryGUID", r.guid);
        log("order " + r.order.get("orderNumber") + " for record " + r.guid + ": " + r.sumDiscount + " (unpaid)");
        return m;
    }

    private Object signReceptionDocument(Q q) {
        Rec r = record(q.s("recordGUID"));
        Patient p = patient(r.barcode);
        String phone = q.mainPhone(), code = q.s("code");
        boolean sign = q.i("requestType") == 1;
        return startAction(r.barcode, phone, 13, () -> {
            String error = r.order == null || !r.paid ? "Счёт не оплачен" : sign && !signCodeOk(phone, code) ? "Неверный код подтверждения"
                    : !sign && r.signedDocs.isEmpty() ? "Документы не подписаны" : null;
            if (error == null) {
                r.signedDocs.clear();
                r.signedDocs.add(file(p, "Чек по счёту №" + r.order.get("orderNumber"), "receipt.pdf", "Receipt for order " + r.order.get("orderNumber"),
                        "Sum paid: " + r.order.get("orderSum"), "Record " + r.guid));
                if (r.formType == 2) r.signedDocs.add(file(p, "Договор на оказание платных медицинских услуг", "contract.pdf",
                        "Contract of paid medical services", "Patient card " + p.barcode, "Signed with a simple electronic signature"));
            }
            Map<String, Object> m = new HashMap<>(result(error == null, error));
            m.put("guid", r.guid);
            m.put("signedEDocuments", error == null ? r.signedDocs : List.of());
            return m;
        });
    }

    // ---------------------------------------------------------------- actions protocol and transfer files
    private Object startAction(String barcode, String phone, int type, Supplier<Object> work) {
        Action a = new Action();
        a.guid = UUID.randomUUID().toString();
        a.barcode = barcode; a.phone = phone; a.type = type; a.work = work;
        actions.put(a.guid, a);
        return Map.of("actionGUID", a.guid);
    }

    private static Map<String, Object> result(boolean success, String error) {
        Map<String, Object> m = new HashMap<>();
        m.put("success", success);
        m.put("error", error);
        return m;
    }

    private Object checkActions(Q q) {
        List<Object> done = new ArrayList<>();
        List<String> notFound = new ArrayList<>();
        for (JsonElement g : q.arr("GUIDs")) {
            Action a = actions.get(g.getAsString());
            if (a == null || !a.barcode.equals(q.barcode())) { notFound.add(g.getAsString()); continue; }
            if (a.data == null) a.data = GSON.toJson(a.work.get());
            done.add(Map.of("ActionGUID", a.guid, "ActionType", a.type + 1, "Data", a.data,
                    "ActionSourceData", Map.of("ClinicId", clinicId(), "Barcode", a.barcode, "Phone", str(a.phone))));
        }
        return Map.of("ClinicId", clinicId(), "actions", done, "notFoundedActions", notFound);
    }

    /** Stores a small PDF for the patient to fetch with getTransferData; returns its EDocumentItem. */
    private Map<String, Object> file(Patient p, String title, String fileName, String... lines) {
        Doc d = new Doc();
        d.guid = UUID.randomUUID().toString();
        d.barcode = p.barcode; d.name = title; d.fileName = fileName;
        List<String> text = new ArrayList<>(List.of(Docs.translit(clinic("legalName")), Docs.translit(title)));
        text.addAll(List.of(lines));
        text.add("Patient: " + Docs.translit(fio(s(p.user, "Surname"), s(p.user, "Name"), s(p.user, "Patronymic"))));
        text.add("Date: " + LocalDateTime.now().format(DT));
        d.bytes = Docs.pdf(text);
        files.put(d.guid, d);
        try {
            return Map.of("guid", d.guid, "name", title, "fileName", fileName, "hash", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(d.bytes)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The extract of a visit: its protocol as a transfer file, for visits that have a document. */
    private Object getMedicalData(Q q) {
        Rec r = record(q.s("recordGUID"));
        Patient p = patient(r.barcode);
        return startAction(r.barcode, q.mainPhone(), 7, () -> {
            String error = r.docId == null ? "Выписка по этому посещению недоступна" : null;
            JsonObject d = speciality(r.doctorId);
            Map<String, Object> m = new HashMap<>(result(error == null, error));
            m.put("guid", r.guid);
            m.put("items", error != null ? List.of() : List.of(file(p, r.documentName, "protocol-" + r.docId + ".pdf",
                    "Medical record No " + r.docId, "Visit: " + r.date, "Doctor: " + Docs.translit(workerFio(r.workerId)),
                    "Speciality: " + Docs.translit(d == null ? "" : s(d, "name")),
                    "Services: " + Docs.translit(r.services.stream().map(x -> String.valueOf(x.get("servName"))).collect(Collectors.joining(", "))))));
            return m;
        });
    }

    private Object transferData(Q q) {
        Doc d = files.get(q.s("dataGUID"));
        if (d == null || !d.barcode.equals(q.barcode())) throw new Fail(404, Map.of("message", "Файл не найден"));
        return Map.of("data", Base64.getEncoder().encodeToString(d.bytes));
    }

    // ---------------------------------------------------------------- questionnaires (forms filled on the server's own page)
    private List<Map<String, Object>> questionnaires(String barcode, String recordGUID) {
        return stream("questionnaires").filter(x -> recordGUID == null || x.get("forReception").getAsBoolean())
                .filter(x -> recordGUID == null || forms.stream().noneMatch(f -> f.barcode.equals(barcode) && recordGUID.equals(f.recordGUID) && f.questionaryId == i(x, "id")))
                .map(x -> Map.<String, Object>of("id", i(x, "id"), "name", s(x, "name"), "comment", s(x, "comment"),
                        "link", base + "questionary/" + i(x, "id") + "?barcode=" + barcode + (recordGUID == null ? "" : "&record=" + recordGUID))).toList();
    }

    private List<Map<String, Object>> completedForms(String barcode, String recordGUID) {
        return forms.stream().filter(f -> f.barcode.equals(barcode) && (recordGUID == null || recordGUID.equals(f.recordGUID)))
                .map(f -> Map.<String, Object>of("guid", f.guid, "questionaryId", f.questionaryId, "inputDate", f.inputDate, "name", f.name)).toList();
    }

    private Object completedForm(Q q) {
        Form f = forms.stream().filter(x -> x.guid.equals(q.s("guid")) && x.barcode.equals(q.barcode())).findFirst().orElseThrow(() -> new Fail(404, Map.of("message", "Анкета не найдена")));
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>" + f.name + "</h3><p>" + f.inputDate.replace('T', ' ') + "</p>");
        f.answers.forEach((k, v) -> sb.append("<p><b>").append(Docs.html(k)).append("</b><br>").append(Docs.html(v)).append("</p>"));
        return Map.of("completedForm", Map.of("guid", f.guid, "content", sb.append("</body></html>").toString()));
    }

    // ---------------------------------------------------------------- web pages (payment page, questionnaire forms, clinic documents)
    private Object page(String path, String verb, JsonObject p) {
        String[] parts = path.split("/");
        if (parts[0].equals("pay") && parts.length == 2) {
            Rec r = records.stream().filter(x -> x.order != null && parts[1].equals(x.order.get("orderNumber"))).findFirst().orElse(null);
            if (r == null) return null;
            if (r.paid) return new Redirect(base + "SberRedirect/Success?orderNumber=" + parts[1]);
            // This page takes no payment. It only reloads every five seconds until markOrderPaid
            // marks the order paid, and then it redirects to the success page, where a real
            // payment link would lead to a card payment form.
            return Docs.page("Счёт №" + parts[1], "<meta http-equiv=\"refresh\" content=\"5\"><p>Сумма: " + r.order.get("orderSum")
                    + " ₽</p><p>Статус: не оплачен.</p><p>Приём онлайн-платежей в этой среде не производится.</p>");
        }
        if (path.equalsIgnoreCase("SberRedirect/Success")) return Docs.page("Оплата прошла успешно", "<p>Спасибо!</p>");
        // The branch map image (stands in for the Yandex static map): a PNG of the size asked, "w,h".
        if (parts[0].equals("map") && parts.length == 2) {
            branch(Integer.parseInt(parts[1]));
            String[] size = str(s(p, "size")).split(",");
            // Unlike the Yandex static map service, which draws the map around ll at zoom z, this
            // image ignores ll and z and depends only on the asked size, 450 by 450 when size is
            // missing or is not two values.
            int w = size.length == 2 ? Integer.parseInt(size[0]) : 450, h = size.length == 2 ? Integer.parseInt(size[1]) : 450;
            return Base64.getDecoder().decode(Docs.png("#a8c8e8", w, h));
        }
        if (parts[0].equals("questionary") && parts.length == 2) {
            JsonObject x = stream("questionnaires").filter(o -> String.valueOf(i(o, "id")).equals(parts[1])).findFirst().orElse(null);
            if (x == null) return null;
            String barcode = s(p, "barcode"), record = s(p, "record");
            if (verb.equals("POST")) {
                Form f = new Form();
                f.guid = UUID.randomUUID().toString();
                f.barcode = barcode; f.recordGUID = record; f.questionaryId = i(x, "id"); f.name = s(x, "name");
                f.inputDate = LocalDateTime.now().format(DT);
                f.answers = new LinkedHashMap<>();
                for (JsonElement qq : x.getAsJsonArray("questions")) f.answers.put(qq.getAsString(), str(s(p, qq.getAsString())));
                forms.add(f);
                return Docs.page("Спасибо!", "<p>Анкета сохранена.</p>");
            }
            StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"" + parts[1] + "\"><input type=\"hidden\" name=\"barcode\" value=\"" + Docs.html(barcode) + "\">");
            if (record != null) sb.append("<input type=\"hidden\" name=\"record\" value=\"").append(Docs.html(record)).append("\">");
            for (JsonElement qq : x.getAsJsonArray("questions"))
                sb.append("<p>").append(qq.getAsString()).append("<br><input name=\"").append(qq.getAsString()).append("\"></p>");
            return Docs.page(s(x, "name"), sb.append("<button type=\"submit\">Отправить</button></form>").toString());
        }
        String requisites = "<p>" + clinic("legalName") + ", ОГРН " + clinic("ogrn") + ", КПП " + clinic("kpp") + ", " + clinic("legalAddress") + ", тел. " + clinic("phones") + "</p>";
        JsonObject docs = data.getAsJsonObject("documents");
        if (path.isEmpty()) return Docs.page(clinic("name"), requisites + docs.entrySet().stream().map(e -> "<p><a href=\"docs/" + e.getKey() + "\">"
                + s(e.getValue().getAsJsonObject(), "title") + "</a></p>").collect(Collectors.joining()));
        if (parts[0].equals("docs") && parts.length == 2 && docs.has(parts[1]))
            return Docs.page(s(docs.getAsJsonObject(parts[1]), "title"), "<p>" + s(docs.getAsJsonObject(parts[1]), "text") + "</p>" + requisites);
        return null;
    }

    // ---------------------------------------------------------------- notifications
    private Msg addMessage(String barcode, int type, String title, String text, int objectType, String objectId) {
        Msg m = new Msg();
        m.id = ++seq; m.barcode = barcode; m.type = type; m.title = title; m.message = text; m.objectType = objectType; m.objectId = objectId;
        m.created = LocalDateTime.now().format(DT);
        m.expiry = LocalDate.now().plusDays(30).atStartOfDay().format(DT);
        messages.add(m);
        if (devices.containsKey(barcode)) log("PUSH to card " + barcode + ": " + title);
        return m;
    }

    private Stream<Msg> patientMessages(String barcode) { return messages.stream().filter(m -> m.barcode.equals(barcode) && !m.deleted).sorted(Comparator.comparing((Msg m) -> m.created).reversed()); }

    private Msg message(String barcode, int id) {
        return messages.stream().filter(m -> m.id == id && m.barcode.equals(barcode)).findFirst().orElseThrow(() -> new Fail(404, Map.of("message", "Сообщение не найдено")));
    }

    private Map<String, Object> messageJson(Msg m, boolean withImage) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", m.id); o.put("title", m.title); o.put("message", m.message);
        o.put("\u0441reationDate", m.created); o.put("expiryDate", m.expiry);
        o.put("type", m.type); o.put("readed", m.readed); o.put("imageExists", m.image != null);
        o.put("objectType", m.objectType); o.put("objectId", m.objectId);
        o.put("allowRecord", m.allowRecord); o.put("recordObjectType", m.recordObjectType); o.put("recordObjectID", m.recordObjectID);
        if (withImage) o.put("image", m.image);
        return o;
    }

    private String appKey(Q q) { return q.barcode() + "/" + q.s("objectId") + "/" + q.i("applicationId"); }

    private Object count(String event) {
        stats.merge(event, 1, Integer::sum);
        return Map.of();
    }

    // ---------------------------------------------------------------- feedback
    private Problem problem(String barcode, String id) {
        return problems.stream().filter(p -> p.barcode.equals(barcode) && String.valueOf(p.id).equals(id)).findFirst().orElseThrow(() -> new Fail(404, Map.of("message", "Обращение не найдено")));
    }

    private Map<String, Object> problemMessage(String barcode, String id) {
        return problems.stream().filter(p -> p.barcode.equals(barcode)).flatMap(p -> p.messages.stream())
                .filter(m -> String.valueOf(m.get("messageId")).equals(id)).findFirst().orElseThrow(() -> new Fail(404, Map.of("message", "Сообщение не найдено")));
    }

    private Map<String, Object> chatMessage(Problem p, String text, boolean image, boolean clinic) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("messageId", (long) ++seq); m.put("message", text); m.put("contentType", contentType(image));
        m.put("dateTime", LocalDateTime.now().format(DT)); m.put("source", source(clinic)); m.put("readed", !clinic);
        p.messages.add(m);
        return m;
    }

    /** A message as listed: image content is left out (the app fetches it with getProblemMessage). */
    private Map<String, Object> listed(Map<String, Object> m) {
        if (!contentType(true).equals(m.get("contentType"))) return m;
        Map<String, Object> c = new LinkedHashMap<>(m);
        c.put("message", "");
        return c;
    }

    private Map<String, Object> problemJson(Problem p, boolean withMessages) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("problemId", p.id); m.put("categoryId", p.categoryId); m.put("message", p.topic);
        m.put("messagesCount", p.messages.size());
        m.put("hasUnread", p.messages.stream().anyMatch(x -> !(boolean) x.get("readed")));
        m.put("state", p.messages.stream().anyMatch(x -> source(true).equals(x.get("source"))) ? "InProgress" : "New");
        m.put("date", GSON.toJsonTree(GregorianCalendar.from(p.date.atZone(ZoneId.systemDefault()))));
        if (withMessages) m.put("messages", p.messages.stream().map(this::listed).toList());
        return m;
    }

    private Object createProblem(Q q) {
        Problem p = new Problem();
        p.id = ++seq; p.barcode = q.barcode(); p.categoryId = q.i("categoryId"); p.topic = q.s("topic");
        p.date = LocalDateTime.now();
        problems.add(p);
        return Map.of("problemId", p.id);
    }

    private Object addProblemMessage(Q q) {
        Problem p = problem(q.barcode(), q.s("problemId"));
        boolean image = String.valueOf(q.s("contentType")).equals(String.valueOf(contentType(true)));
        Map<String, Object> m = chatMessage(p, q.s("message"), image, false);
        if (p.messages.stream().noneMatch(x -> source(true).equals(x.get("source"))))
            chatMessage(p, "Здравствуйте! Ваше обращение №" + p.id + " зарегистрировано, специалист клиники ответит в ближайшее время.", false, true);
        return Map.of("message", listed(m));
    }

    // ---------------------------------------------------------------- promotions
    private Map<String, Object> promotion(JsonObject p, boolean full) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i(p, "id")); m.put("contentType", s(p, "contentType")); m.put("allowRecord", p.get("allowRecord").getAsBoolean());
        m.put("recordObjectType", s(p, "recordObjectType")); m.put("recordObjectId", i(p, "recordObjectId"));
        if (full) m.put("bannerImage", Docs.png(s(p, "bannerColor"), 640, 320));
        m.put("items", stream(p.getAsJsonArray("items")).map(it -> promotionItem(it, false)).toList());
        return m;
    }

    private Map<String, Object> promotionItem(JsonObject it, boolean withImage) {
        Map<String, Object> m = new LinkedHashMap<>();
        boolean haz = !str(s(it, "imageColor")).isEmpty();
        m.put("itemId", i(it, "itemId")); m.put("hazImage", haz); m.put("header", s(it, "header")); m.put("text", s(it, "text"));
        if (withImage && haz) m.put("image", Docs.png(s(it, "imageColor"), 480, 240));
        return m;
    }

    // ---------------------------------------------------------------- taxation, DMS, options
    private Object getTaxation(Q q) {
        JsonObject payer = q.obj("payer"), pat = q.obj("patient");
        Patient main = patient(q.s("mainUserBarcode"));
        String patientBarcode = pat != null && s(pat, "barcode") != null ? s(pat, "barcode") : main.barcode;
        int year = q.i("year"), id = ++seq;
        return startAction(main.barcode, q.mainPhone(), 21, () -> {
            List<Rec> paid = records.stream().filter(r -> r.barcode.equals(patientBarcode) && r.paid && r.date.getYear() == year).toList();
            double sum = paid.stream().mapToDouble(r -> r.sumDiscount).sum();
            boolean noInn = Boolean.parseBoolean(option("InnIsMandatoryInTaxationRequests")) && (payer == null || str(s(payer, "inn")).isBlank());
            int errorCode = payer == null || pat == null || noInn ? 1 : paid.isEmpty() ? 2 : 0;
            Map<String, Object> m = new HashMap<>(result(errorCode == 0, errorCode == 1 ? "Недостаточно данных для оформления справки" : errorCode == 2 ? "Отсутствуют оказанные услуги" : null));
            m.put("barcode", patientBarcode); m.put("id", id); m.put("payerFIO", personFio(payer)); m.put("orderType", year >= 2024 ? 824 : 289); m.put("year", year);
            m.put("errorCode", errorCode); m.put("sum", sum);
            m.put("items", errorCode != 0 ? List.of() : List.of(file(main, "Справка об оплате медицинских услуг за " + year + " год", "taxation-" + year + ".pdf",
                    "Certificate of payment for medical services, year " + year, "Payer: " + Docs.translit(personFio(payer)),
                    "Patient card " + patientBarcode, "Total: " + sum + " RUB")));
            return m;
        });
    }

    private Map<String, Object> policyJson(Policy p) {
        JsonObject ins = find("insurers", "id", p.insOrgId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id); m.put("insuranceOrganization", ins); m.put("number", p.number); m.put("beginDate", p.beginDate); m.put("endDate", p.endDate);
        return m;
    }

    private static boolean active(Policy p, String date) {
        String d = date == null ? LocalDate.now().toString() : date;
        return (p.beginDate == null || p.beginDate.compareTo(d) <= 0) && (p.endDate == null || p.endDate.compareTo(d) >= 0);
    }

    private Object sendDMSPolicy(Q q) {
        Patient p = patient(q.barcode());
        Policy pol = new Policy();
        pol.id = ++seq; pol.barcode = p.barcode; pol.insOrgId = q.i("insuranceOrganizationId");
        pol.number = str(q.s("number")); pol.beginDate = q.s("beginDate"); pol.endDate = q.s("endDate"); pol.image = q.s("imageBase64");
        return startAction(p.barcode, q.mainPhone(), 19, () -> {
            boolean known = stream("insurers").anyMatch(x -> i(x, "id") == pol.insOrgId);
            int errorCode = !known ? 1 : (pol.number.isBlank() && pol.image == null) || (pol.endDate != null && pol.endDate.compareTo(LocalDate.now().toString()) < 0) ? 2 : 0;
            if (errorCode == 0) { policies.removeIf(x -> x.barcode.equals(pol.barcode) && !pol.number.isBlank() && x.number.equals(pol.number)); policies.add(pol); }
            Map<String, Object> m = new HashMap<>(result(errorCode == 0, errorCode == 1 ? "Страховая организация не обслуживается клиникой"
                    : errorCode == 2 ? "Полис отклонён оператором: не указан номер или истёк срок действия" : null));
            m.put("barcode", pol.barcode); m.put("id", pol.id); m.put("insOrgId", pol.insOrgId); m.put("number", pol.number);
            m.put("beginDate", pol.beginDate); m.put("endDate", pol.endDate); m.put("errorCode", errorCode);
            return m;
        });
    }

    /** Test hook: the photos (base64 as sent, null for none) of the policies the clinic holds for the patient. */
    public synchronized List<String> dmsPhotos(String barcode) { return policies.stream().filter(p -> p.barcode.equals(barcode)).map(p -> p.image).toList(); }

    /** Test hook: sets one of the clinic's options (getOptions) as its administrator would. */
    public synchronized void option(String name, String value) { data.getAsJsonObject("options").addProperty(name, value); }

    private String option(String name) { return s(data.getAsJsonObject("options"), name); }

    private List<Map<String, String>> options() {
        List<Map<String, String>> l = new ArrayList<>();
        data.getAsJsonObject("options").entrySet().forEach(e -> l.add(Map.of("name", e.getKey(), "value", e.getValue().getAsString())));
        l.add(Map.of("name", "ConfirmationRecordDialogStructure", "value", GSON.toJson(data.get("confirmationDialog"))));
        return l;
    }
}
