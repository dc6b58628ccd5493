/*
 * Each request passes through one handler that merges query-string and body form fields, with the
 * body winning on a repeated name, then dispatches on the path under the class lock, so the
 * in-memory maps change one call at a time; a Refused becomes its reason as the error text and any
 * other exception becomes bad_request. Sign-in is a chain: login hands out a one-use code,
 * /oauth2/token swaps it for an access token, and the token-guarded paths look up the user by that
 * token.
 */
package stub39;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * A plain stand-in for the 39 sign-in and billing service (https://www.39sdk.com), which can't be
 * had here. It keeps everything in memory and serves HTTPS on 127.0.0.1:443 with the key store
 * that the test JVM trusts (stubs/tls.p12; stubs/hosts points www.39sdk.com here). Form fields
 * (and the query string) in, JSON out, always HTTP 200; a refusal is {"error":"reason"}. It checks
 * no sign. Billing keeps each order and answers unpaid unless a test's own call sets it paid.
 */
public class Sdk39Server {

    public static final String NEWEST_VERSION = "sj.V1.6.3";

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;
    /** Each user is a map: id, name, password (MD5 as the SDK sends it), phone, phone_active, email, true_name, identity_card. */
    private static final List<Map<String, String>> users = new ArrayList<Map<String, String>>();
    private static final Map<String, Map<String, String>> loginCodes = new HashMap<String, Map<String, String>>();
    private static final Map<String, Map<String, String>> tokens = new HashMap<String, Map<String, String>>();
    /** The codes "sent" to a phone or an e-mail address. */
    private static final Map<String, String> sentCodes = new HashMap<String, String>();
    /** The last role call ("type level") by user id and role id. */
    private static final Map<String, String> roles = new HashMap<String, String>();
    private static final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
    private static boolean paid;

    /** Starts the stand-in once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Sdk39Server::exchange);
        server.start();
    }

    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static synchronized String sentCode(String phoneOrEmail) {
        return sentCodes.get(phoneOrEmail);
    }

    public static synchronized String role(String userId, String roleId) {
        return roles.get(userId + "/" + roleId);
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        readForm(exchange.getRequestURI().getRawQuery(), fields);
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        readForm(body.hasNext() ? body.next() : null, fields);
        String answer;
        try {
            synchronized (Sdk39Server.class) {
                answer = answer(exchange.getRequestURI().getPath(), fields).toString();
            }
        } catch (Refused e) {
            answer = "{\"error\":\"" + e.getMessage() + "\"}";
        } catch (Exception e) {
            answer = "{\"error\":\"bad_request\"}";
        }
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JSONObject answer(String path, Map<String, String> f) throws Exception {
        JSONObject out = new JSONObject();
        Map<String, String> user;
        String secret;
        switch (path) {
            case "/user/register":
                return out.put("username", newUser(f.get("username"), f.get("password")).get("name"));
            case "/user/fast_register":
                secret = secret();
                user = newUser("guest" + (users.size() + 1), md5(secret));
                return out.put("username", user.get("name")).put("password", secret);
            case "/user/phone_register":
                useCode(f.get("phone"), f.get("token"));
                secret = secret();
                user = newUser(f.get("phone"), md5(secret));
                user.put("phone", f.get("phone"));
                user.put("phone_active", "1");
                return out.put("username", user.get("name")).put("password", secret);
            case "/user/bind":
                user = holder("name", f.get("username"));
                if (find("name", f.get("bind_username")) != null) {
                    throw new Refused("username_taken");
                }
                user.put("name", f.get("bind_username"));
                user.put("password", f.get("bind_password"));
                return out.put("ok", 1);
            case "/user/login":
                user = holder("name", f.get("username"));
                if (!user.get("password").equals(f.get("password"))) {
                    throw new Refused("wrong_password");
                }
                secret = secret();
                loginCodes.put(secret, user);
                return out.put("code", secret);
            case "/user/logout":
                holder("name", f.get("username"));
                return out.put("ok", 1);
            case "/user/password":
                user = byToken(f);
                if (!user.get("password").equals(f.get("old_password"))) {
                    throw new Refused("wrong_password");
                }
                user.put("password", f.get("password"));
                return out.put("ok", 1);
            case "/user/password_phone":
            case "/user/password_email":
                send(f.get(path.endsWith("phone") ? "phone" : "email"));
                return out.put("ok", 1);
            case "/user/password_phone_confirm":
            case "/user/password_email_confirm":
                String by = path.contains("phone") ? "phone" : "email";
                useCode(f.get(by), f.get("verify"));
                holder(by, f.get(by)).put("password", f.get("password"));
                return out.put("ok", 1);
            case "/user/identity_check":
                return byToken(f).containsKey("identity_card") ? out.put("ok", 1) : out;
            case "/user/identity":
                if (f.get("identity_card") == null || f.get("identity_card").length() != 18) {
                    throw new Refused("invalid_identity_card");
                }
                user = byToken(f);
                user.put("true_name", f.get("true_name"));
                user.put("identity_card", f.get("identity_card"));
                return out.put("ok", 1);
            case "/user/email_check":
                return byToken(f).containsKey("email") ? out.put("ok", 1) : out;
            case "/user/email":
                byToken(f).put("email", f.get("email"));
                return out.put("ok", 1);
            case "/user/phone_check":
                return byToken(f).containsKey("phone_active") ? out.put("ok", 1) : out;
            case "/user/phone":
                user = byToken(f);
                user.put("phone", f.get("phone"));
                user.remove("phone_active");
                return out.put("ok", 1);
            case "/user/phone_active":
                user = byToken(f);
                if (f.get("phone") == null || !f.get("phone").equals(user.get("phone"))) {
                    throw new Refused("phone_not_bound");
                }
                user.put("phone_active", "1");
                return out.put("ok", 1);
            case "/oauth2/token":
                user = loginCodes.remove(f.get("code"));
                if (user == null) {
                    throw new Refused("invalid_grant");
                }
                secret = secret();
                tokens.put(secret, user);
                return out.put("access_token", secret);
            case "/user/me":
                user = byToken(f);
                return out.put("id", user.get("id")).put("name", user.get("name"));
            case "/sdk/update":
                return out.put("version", NEWEST_VERSION).put("update", NEWEST_VERSION.equals(f.get("version")) ? 0 : 1);
            case "/game/role":
                user = holder("id", f.get("user_id"));
                roles.put(user.get("id") + "/" + f.get("role_id"), f.get("type") + " " + f.get("role_level"));
                return out.put("ok", 1);
            case "/pay/order":
                byToken(f);
                orders.add(f);
                if (!paid) {
                    throw new Refused("unpaid");
                }
                return out.put("order_id", "39-" + orders.size());
            default:
                throw new Refused("no_such_path");
        }
    }

    private static Map<String, String> newUser(String name, String password) {
        if (name == null || name.isEmpty() || password == null) {
            throw new Refused("bad_request");
        }
        if (find("name", name) != null) {
            throw new Refused("username_taken");
        }
        Map<String, String> user = new HashMap<String, String>();
        user.put("id", String.valueOf(10000 + users.size() + 1));
        user.put("name", name);
        user.put("password", password);
        users.add(user);
        return user;
    }

    private static Map<String, String> find(String field, String value) {
        for (Map<String, String> user : users) {
            if (value != null && value.equals(user.get(field))) {
                return user;
            }
        }
        return null;
    }

    /** The user whose field holds value, or a refusal. */
    private static Map<String, String> holder(String field, String value) {
        Map<String, String> user = find(field, value);
        if (user == null) {
            throw new Refused("no_user");
        }
        return user;
    }

    private static Map<String, String> byToken(Map<String, String> f) {
        Map<String, String> user = tokens.get(f.get("access_token"));
        if (user == null) {
            throw new Refused("invalid_token");
        }
        return user;
    }

    /** "Sends" a 4-digit code to a phone or an e-mail address: it is kept and printed. */
    private static void send(String to) {
        if (to == null) {
            throw new Refused("no_address");
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        sentCodes.put(to, code);
        System.out.println("39 stand-in: code " + code + " sent to " + to);
    }

    private static void useCode(String to, String code) {
        if (code == null || !code.equals(sentCodes.get(to))) {
            throw new Refused("wrong_code");
        }
        sentCodes.remove(to);
    }

    private static String secret() {
        return new BigInteger(64, RANDOM).toString(16);
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
    }

    private static void readForm(String form, Map<String, String> fields) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static class Refused extends RuntimeException {
        Refused(String reason) {
            super(reason);
        }
    }
}
