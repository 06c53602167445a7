/*
 * Loads accounts, rates and shop data from a properties file when constructed, then serves them
 * over HTTP on the loopback address, with each request path picking a handler. Request bodies are
 * read as URL-encoded forms, except on the path sms, which takes JSON with credentials; an unknown
 * path answers 404 and a parse or runtime error answers 400. The synchronized handle and accessor
 * methods share the in-memory accounts, calls, last SMS per number and traces, so requests run one
 * at a time. A call-back only opens a call; its length and cost, charged per started minute, are
 * settled when that account's call list is next requested.
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the provider's server, which can't be had here. It serves on localhost the protocol
 * that the app's tasks use (balance, rates, call-back, call history, user checks, SMS, the shop's
 * data, call quality and crash traces), computed from the seed data in provider-data.properties
 * beside this file and from the state it keeps in memory.
 */
public class ProviderServer {

    public static final int DEFAULT_PORT = 8089;
    private static final String DATA_FILE = "stubs/provider/provider-data.properties";

    private static class Account {
        String phone, pin, shop, device;
        BigDecimal balance;
        boolean blocked;
    }

    private static class Call {
        int id;
        Account account;
        Date start;
        String destino, numero, quality;
        BigDecimal rate, total;
        int seconds;
        boolean open = true;
    }

    private final HttpServer server;
    private final Properties data = new Properties();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final List<String> traces = new ArrayList<>();

    private ProviderServer(int port) throws IOException {
        File file = new File(System.getProperty("provider.data", DATA_FILE));
        try (InputStream in = new FileInputStream(file)) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String phone : data.getProperty("accounts").split(",")) {
            Account account = new Account();
            account.phone = phone.trim();
            account.pin = data.getProperty("account." + account.phone + ".pin");
            account.balance = new BigDecimal(data.getProperty("account." + account.phone + ".balance"));
            account.shop = data.getProperty("account." + account.phone + ".shop");
            accounts.put(account.phone, account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port of the system property provider.port, 8089 by default. */
    public static ProviderServer start() throws IOException {
        return new ProviderServer(Integer.getInteger("provider.port", DEFAULT_PORT));
    }

    public void stop() {
        server.stop(0);
    }

    /** The text of the last SMS sent to that number, or null. */
    public synchronized String lastSms(String number) {
        return lastSms.get(national(number));
    }

    /** The quality reported for the newest call to that number, or null. */
    public synchronized String qualityOf(String numero) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).numero.equals(numero)) {
                return calls.get(i).quality;
            }
        }
        return null;
    }

    public synchronized List<String> traces() {
        return new ArrayList<>(traces);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Provider server stand-in on http://localhost:" + Integer.getInteger("provider.port", DEFAULT_PORT) + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String answer;
        try {
            if (path.equals("sms")) {
                answer = sms(new JSONObject(body));
                status = answer == null ? 401 : 200;
                answer = answer == null ? "{\"error\":\"authentication\"}" : answer;
            } else {
                answer = answer(path, form(body));
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = JSONObject.quote(String.valueOf(e));
        }
        if (answer == null) {
            status = 404;
            answer = "{}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> form) throws JSONException {
        switch (path) {
            case "cc_info_app":
                Account account = byPin(form.get("pin"));
                if (account != null && sha1(account.pin + data.getProperty("hash")).equals(form.get("hash"))) {
                    return new JSONObject().put("saldo", money(account.balance)).toString();
                }
                return new JSONObject().put("codigo", "1").put("desc", "pin o hash incorrectos").toString();
            case "cc_obtener_imorte_minuto":
                String[] rate = rate(form.get("numero"));
                if (rate == null) {
                    return new JSONObject().put("codigo", "2").toString();
                }
                return new JSONObject().put("codigo", "0").put("destino", rate[0]).put("importe", rate[1]).toString();
            case "cc_callback":
                return callback(byPin(form.get("pin")), form.get("bleg"));
            case "cc_obtener_llamadas":
                return calls(byPin(form.get("pin")), Integer.parseInt(form.get("num_filas")));
            case "db":
                return db(form);
            case "locutorio":
                return JSONObject.quote(shop(byPhone(form.get("clid"))).toString());
            case "quality":
                for (int i = calls.size() - 1; i >= 0; i--) {
                    Call call = calls.get(i);
                    if (call.numero.equals(form.get("destination")) && fecha(call, " - ").equals(form.get("time"))) {
                        call.quality = form.get("quality");
                        return new JSONObject().put("codigo", "0").toString();
                    }
                }
                return new JSONObject().put("codigo", "1").toString();
            case "trace":
                traces.add(form.get("stacktrace"));
                return new JSONObject().put("codigo", "0").toString();
            default:
                return null;
        }
    }

    private String callback(Account account, String bleg) throws JSONException {
        String[] rate = bleg == null ? null : rate(bleg);
        String refusal = account == null ? "pin desconocido"
                : rate == null ? "número sin tarifa"
                : account.balance.compareTo(new BigDecimal(rate[1])) < 0 ? "saldo insuficiente" : null;
        if (refusal != null) {
            return new JSONObject().put("codigo", account == null ? 1 : rate == null ? 2 : 3).put("desc", refusal).toString();
        }
        Call call = new Call();
        call.id = calls.size() + 1;
        call.account = account;
        call.start = new Date();
        call.numero = bleg;
        call.destino = rate[0];
        call.rate = new BigDecimal(rate[1]);
        calls.add(call);
        return new JSONObject().put("codigo", 0).toString();
    }

    /**
     * Closes the account's open calls (the call-back itself can't be heard here), then lists its
     * calls newest first.
     */
    private String calls(Account account, int rows) throws JSONException {
        JSONArray datos = new JSONArray();
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call call = calls.get(i);
            if (call.account != account) {
                continue;
            }
            if (call.open) {
                call.open = false;
                call.seconds = (int) ((new Date().getTime() - call.start.getTime()) / 1000);
                call.total = call.rate.multiply(new BigDecimal((call.seconds + 59) / 60));
                account.balance = account.balance.subtract(call.total);
            }
            if (datos.length() < rows) {
                datos.put(new JSONObject().put("id", String.valueOf(call.id)).put("datos", new JSONArray()
                        .put(fecha(call, " ")).put(call.destino).put(call.numero).put(call.seconds)
                        .put(call.rate.toPlainString()).put(money(call.total))));
            }
        }
        return new JSONObject().put("datos", datos).toString();
    }

    private String db(Map<String, String> form) throws JSONException {
        if (form.containsKey("check-user")) {
            String pin = form.get("pin");
            int code;
            if (pin == null || pin.isEmpty()) {
                Account account = byPhone(form.get("phoneNumber"));
                code = account == null || account.blocked ? -1 : 0;
            } else {
                Account account = byPin(pin);
                code = account == null ? 3
                        : !account.phone.equals(national(form.get("phoneNumber"))) ? 1
                        : account.device != null && !account.device.equals(form.get("imei")) ? 2 : 0;
            }
            return new JSONObject().put("check-user", code).toString();
        }
        Account account = byPhone(form.get("phoneNumber"));
        if (form.containsKey("security-pin")) {
            if (account == null) {
                return new JSONObject().put("codigo", "1").toString();
            }
            account.device = form.get("imei");
            return new JSONObject().put("pin", account.pin).toString();
        }
        if (form.containsKey("block-user")) {
            if (account != null) {
                account.blocked = true;
            }
            return new JSONObject().put("blocked-result", account == null ? 0 : 1).toString();
        }
        return null;
    }

    private String sms(JSONObject request) throws JSONException {
        JSONObject authentication = request.getJSONObject("authentication");
        if (!data.getProperty("sms.user").equals(authentication.optString("username"))
                || !data.getProperty("sms.password").equals(authentication.optString("password"))) {
            return null;
        }
        JSONArray messages = request.getJSONArray("messages");
        int sent = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            JSONArray recipients = message.getJSONArray("recipients");
            for (int j = 0; j < recipients.length(); j++, sent++) {
                lastSms.put(national(recipients.getJSONObject(j).getString("gsm")), message.getString("text"));
            }
        }
        return new JSONObject().put("status", "ok").put("sent", sent).toString();
    }

    private JSONObject shop(Account account) throws JSONException {
        if (account == null) {
            return new JSONObject().put("codigo", "1");
        }
        String prefix = "shop." + account.shop + ".";
        return new JSONObject().put("codigo", "0").put("nombre_fiscal", data.getProperty(prefix + "name"))
                .put("telefono", data.getProperty(prefix + "phone"))
                .put("direccion_fiscal", data.getProperty(prefix + "address"));
    }

    /** The destination and price of the longest rate prefix that starts the number, or null. */
    private String[] rate(String numero) {
        for (int length = numero.length(); length > 0; length--) {
            String rate = data.getProperty("rate." + numero.substring(0, length));
            if (rate != null) {
                return rate.split(";");
            }
        }
        return null;
    }

    private Account byPin(String pin) {
        for (Account account : accounts.values()) {
            if (account.pin.equals(pin)) {
                return account;
            }
        }
        return null;
    }

    private Account byPhone(String phone) {
        return phone == null ? null : accounts.get(national(phone));
    }

    /** The number as the user types it: no "+", "00" or Spanish "34" in front. */
    private static String national(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.startsWith("00")) {
            digits = digits.substring(2);
        }
        return digits.startsWith("34") && digits.length() == 11 ? digits.substring(2) : digits;
    }

    private static String fecha(Call call, String separator) {
        return new SimpleDateFormat("yyyy-MM-dd'" + separator + "'HH:mm:ss").format(call.start);
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
