/*
 * Stand-in for the copyright-cloud server, written for running and testing
 * the app on this machine. Uses only the JDK; all state is kept in memory.
 */
package copyrightcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Small HTTP server answering the app's copyright-cloud API calls. */
public class CopyrightCloudServer {

    private static final String PHONE = "^1[3-9]\\d{9}$";
    private static final String EMAIL = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
    private static final String NOT_LOGGED_IN = "登录已失效，请重新登录";

    /** A registered user. */
    private static class User {
        String account;
        String password;
        String nickName;
        String mobileNum;
        String email;
        String registerTime;
        Integer userType;             // 1 person, 2 enterprise, null before any submission
        int authStatus = 0;           // 1 authenticated
        int auditStatus = 1;          // 0 in audit, 1 never submitted, 2 passed, 3 rejected
        int failedLogins;
        Map<String, String> submission; // the pending or last real-name submission
        Map<String, Object> person;     // filled when a person audit passes
        Map<String, Object> enterprise; // filled when an enterprise audit passes
        final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    }

    /** A registered work. */
    private static class Work {
        long id;
        String owner;
        String productName;
        int type;
        String registerTime;
        byte[] content;
    }

    /** The blocks received so far of a chunked upload. */
    private static class PendingUpload {
        int nextChunk = 1;
        int chunks;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** Thrown by handlers to answer with status false and a message. */
    private static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int httpStatus;

        Refusal(int httpStatus, String message) {
            super(message);
            this.httpStatus = httpStatus;
        }
    }

    /** A refusal sent with HTTP 200, as the app expects for ordinary errors. */
    private static Refusal fail(String message) {
        return new Refusal(200, message);
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, String> tokens = new HashMap<String, String>();      // token -> account
    private final Map<String, String> regCodes = new HashMap<String, String>();    // account -> code
    private final Map<String, String> forgetCodes = new HashMap<String, String>(); // account -> code
    private final Map<String, String> lastCodes = new HashMap<String, String>();   // account -> last code sent
    private final LinkedHashSet<String> loginCodes = new LinkedHashSet<String>();
    private String lastLoginCode;
    private final TreeMap<Long, Work> works = new TreeMap<Long, Work>();
    private long nextWorkId = 1;
    private final Map<String, PendingUpload> pendingUploads = new HashMap<String, PendingUpload>();

    private HttpServer server;
    private ExecutorService executor;

    public static CopyrightCloudServer start(int port) throws IOException {
        final CopyrightCloudServer instance = new CopyrightCloudServer();
        instance.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        instance.executor = Executors.newFixedThreadPool(4);
        instance.server.setExecutor(instance.executor);
        instance.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                instance.handle(exchange);
            }
        });
        instance.server.start();
        return instance;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port actually bound (useful when started on port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        CopyrightCloudServer s = start(port);
        System.out.println("Copyright cloud stand-in server listening on http://127.0.0.1:" + s.port() + "/");
    }

    // ---- Access for tests and the back office (no HTTP) ----

    public synchronized String codeFor(String account) {
        return lastCodes.get(account);
    }

    public synchronized String lastLoginCode() {
        return lastLoginCode;
    }

    public synchronized boolean audit(String account, boolean approve) {
        User u = account == null ? null : users.get(account.trim());
        if (u == null || u.auditStatus != 0 || u.submission == null) return false;
        if (!approve) {
            u.auditStatus = 3;
            u.authStatus = 0;
            return true;
        }
        u.auditStatus = 2;
        u.authStatus = 1;
        Map<String, String> s = u.submission;
        if (u.userType != null && u.userType == 2) {
            u.enterprise = map("userName", s.get("operateName"), "idCard", s.get("idCard"),
                    "enterpriseName", s.get("companyName"));
            u.person = null;
        } else {
            u.person = map("userName", s.get("name"), "idCard", s.get("idCard"));
            u.enterprise = null;
        }
        return true;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            ParsedRequest req = new ParsedRequest(exchange);
            if (req.path.equals("/")) {
                byte[] text = "Copyright cloud stand-in server\n".getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "text/plain; charset=utf-8", text, null);
                return;
            }
            Object result;
            synchronized (this) {
                result = dispatch(req);
            }
            if (result instanceof byte[]) {
                String disposition = "attachment; filename=\"certificate-" + req.param("id") + ".pdf\"";
                send(exchange, 200, "application/pdf", (byte[]) result, disposition);
            } else if (result instanceof Boolean) { // calls answering only yes or no
                sendJson(exchange, 200, (Boolean) result, "", null);
            } else {
                sendJson(exchange, 200, true, "", result);
            }
        } catch (Refusal r) {
            sendJson(exchange, r.httpStatus, false, r.getMessage(), null);
        } catch (IllegalArgumentException e) {
            sendJson(exchange, 400, false, "请求格式错误", null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, false, "服务器内部错误", null);
        } finally {
            exchange.close();
        }
    }

    /**
     * Runs one call; returns resultData, a Boolean for calls answering only yes or no,
     * or the bytes of a PDF certificate.
     */
    private Object dispatch(ParsedRequest req) throws Refusal {
        String p = req.path;
        if (p.equals("/app/loginCode/create")) return createLoginCode();
        if (p.equals("/app/logReg/loginFailCount")) return loginFailCount(req);
        if (p.equals("/app/logReg/login")) return login(req);
        if (p.equals("/app/logReg/checkAccount")) return users.containsKey(req.param("account"));
        if (p.equals("/app/captcha/sendRegCode")) return sendCode(req, false);
        if (p.equals("/app/captcha/sendForgetCode")) return sendCode(req, true);
        if (p.equals("/app/logReg/register")) return register(req);
        if (p.equals("/app/logReg/forgetPassword")) return forgetPassword(req);
        if (p.equals("/app/userToken/refresh")) return refreshToken(req);
        if (p.equals("/app/user/getTotalInfo")) return totalInfo(requireUser(req, 200));
        if (p.equals("/app/user/upload")) return uploadPhoto(req);
        if (p.equals("/app/user/doPersonalAuth")) return submitAuth(req, 1);
        if (p.equals("/app/user/doCompanyAuth")) return submitAuth(req, 2);
        if (p.equals("/app/product/upload")) return uploadWork(req);
        if (p.equals("/app/product/listMy")) return listMy(req);
        if (p.equals("/app/product/getProductInfo")) return productInfo(req);
        if (p.equals("/app/product/downloadCert")) return certificate(req);
        if (p.equals("/backoffice/audit")) return backofficeAudit(req);
        throw new Refusal(404, "接口不存在");
    }

    // ---- Login and registration ----

    private String createLoginCode() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        loginCodes.add(b.toString());
        lastLoginCode = b.toString();
        return lastLoginCode;
    }

    private Boolean loginFailCount(ParsedRequest req) {
        User u = users.get(req.param("account"));
        return u != null && u.failedLogins >= 3;
    }

    private String login(ParsedRequest req) throws Refusal {
        User u = users.get(req.param("account"));
        if (u == null) throw fail("账号不存在");
        if (u.failedLogins >= 3 && !consumeLoginCode(req.param("loginCode"))) throw fail("验证码错误");
        if (!u.password.equals(req.params.get("password"))) {
            u.failedLogins++;
            throw fail("密码错误");
        }
        u.failedLogins = 0;
        return newToken(u.account);
    }

    private boolean consumeLoginCode(String code) {
        if (code == null) return false;
        for (Iterator<String> it = loginCodes.iterator(); it.hasNext(); ) {
            if (it.next().equalsIgnoreCase(code)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private Object sendCode(ParsedRequest req, boolean forget) throws Refusal {
        String account = req.param("account");
        if (!isAccount(account)) throw fail("请输入正确的手机号或邮箱");
        if (forget && !users.containsKey(account)) throw fail("账号不存在");
        String code = String.format("%06d", random.nextInt(1000000));
        (forget ? forgetCodes : regCodes).put(account, code);
        lastCodes.put(account, code);
        System.out.println("SMS code for " + account + ": " + code);
        return null;
    }

    private String register(ParsedRequest req) throws Refusal {
        String account = req.param("account");
        if (!isAccount(account)) throw fail("请输入正确的手机号或邮箱");
        if (users.containsKey(account)) throw fail("账号已存在");
        String code = req.param("verificationcode");
        if (code == null || code.isEmpty() || !code.equals(regCodes.get(account))) throw fail("验证码错误");
        if (req.isEmpty("password")) throw fail("密码不能为空");
        if (req.isEmpty("nickname")) throw fail("昵称不能为空");
        regCodes.remove(account);
        User u = new User();
        u.account = account;
        u.password = req.params.get("password");
        u.nickName = req.param("nickname");
        if (account.matches(PHONE)) {
            u.mobileNum = account;
        } else {
            u.email = account;
        }
        u.registerTime = now();
        users.put(account, u);
        return newToken(account);
    }

    private Object forgetPassword(ParsedRequest req) throws Refusal {
        String account = req.param("account");
        User u = account == null ? null : users.get(account);
        if (u == null) throw fail("账号不存在");
        String code = req.param("verificationcode");
        if (code == null || code.isEmpty() || !code.equals(forgetCodes.get(account))) throw fail("验证码错误");
        if (req.isEmpty("password")) throw fail("密码不能为空");
        forgetCodes.remove(account);
        u.password = req.params.get("password");
        u.failedLogins = 0;
        return null;
    }

    private String refreshToken(ParsedRequest req) throws Refusal {
        User u = requireUser(req, 200);
        tokens.remove(req.token);
        return newToken(u.account);
    }

    private static boolean isAccount(String account) {
        return account != null && (account.matches(PHONE) || account.matches(EMAIL));
    }

    private String newToken(String account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    private User requireUser(ParsedRequest req, int httpStatus) throws Refusal {
        String account = req.token == null ? null : tokens.get(req.token);
        User u = account == null ? null : users.get(account);
        if (u == null) throw new Refusal(httpStatus, NOT_LOGGED_IN);
        return u;
    }

    // ---- User information and real-name authentication ----

    private Map<String, Object> totalInfo(User u) {
        return map("userType", u.userType, "authStatus", u.authStatus, "auditStatus", u.auditStatus,
                "email", u.email, "mobileNum", u.mobileNum, "nickName", u.nickName,
                "registerTime", u.registerTime, "person", u.person, "enterprise", u.enterprise);
    }

    private String uploadPhoto(ParsedRequest req) throws Refusal {
        User u = requireUser(req, 200);
        ParsedRequest.FilePart file = req.files.get("file");
        if (file == null) throw fail("请选择要上传的文件");
        String name = file.filename.isEmpty() ? "file" : file.filename;
        String ref = "upload/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        u.uploads.put(ref, file.bytes);
        return ref;
    }

    private Object submitAuth(ParsedRequest req, int userType) throws Refusal {
        User u = requireUser(req, 200);
        String[] required = userType == 1
                ? new String[] {"name", "idCard", "cardFront", "cardBack", "holdCard"}
                : new String[] {"companyName", "license", "licensePhoto", "operateType", "operateName",
                        "idCard", "cardFront", "cardBack", "holdCard"};
        String[] photos = userType == 1
                ? new String[] {"cardFront", "cardBack", "holdCard"}
                : new String[] {"licensePhoto", "cardFront", "cardBack", "holdCard"};
        if (u.auditStatus == 0) throw fail("认证信息正在审核中，请勿重复提交");
        if (u.authStatus == 1) throw fail("您已完成实名认证");
        for (String field : required) {
            if (req.isEmpty(field)) throw fail("请填写完整的认证信息（缺少" + field + "）");
        }
        for (String field : photos) {
            if (!u.uploads.containsKey(req.param(field))) throw fail("图片未上传或已失效（" + field + "）");
        }
        String letter = req.param("authLetter");
        if (letter != null && !letter.isEmpty() && !u.uploads.containsKey(letter)) {
            throw fail("图片未上传或已失效（authLetter）");
        }
        Map<String, String> submission = new HashMap<String, String>();
        for (String field : required) {
            submission.put(field, req.param(field));
        }
        submission.put("authLetter", letter);
        u.submission = submission;
        u.userType = userType;
        u.auditStatus = 0;
        u.authStatus = 0;
        return null;
    }

    private Boolean backofficeAudit(ParsedRequest req) throws Refusal {
        String approve = req.param("approve");
        if (!"true".equalsIgnoreCase(approve) && !"false".equalsIgnoreCase(approve)) {
            throw fail("参数approve必须为true或false");
        }
        if (!audit(req.param("account"), "true".equalsIgnoreCase(approve))) {
            throw fail("该账号没有待审核的认证申请");
        }
        return Boolean.TRUE;
    }

    // ---- Works ----

    private Object uploadWork(ParsedRequest req) throws Refusal {
        User u = requireUser(req, 200);
        ParsedRequest.FilePart file = req.files.get("file");
        if (file == null) throw fail("请选择要上传的文件");
        if (req.isEmpty("chunks")) { // plain upload: the whole file in one request
            return registerWork(u, file.filename, file.filename, file.bytes).id;
        }
        String fileName = req.param("fileName") == null ? "" : req.param("fileName");
        String key = u.account + "\n" + fileName + "\n" + file.filename;
        int chunk;
        int chunks;
        try {
            chunk = Integer.parseInt(req.param("chunk"));
            chunks = Integer.parseInt(req.param("chunks"));
        } catch (NumberFormatException e) {
            pendingUploads.remove(key);
            throw fail("分片参数错误");
        }
        PendingUpload up = pendingUploads.get(key);
        if (up == null || chunk == 1) { // the first block starts the upload afresh
            up = new PendingUpload();
            up.chunks = chunks;
        }
        if (chunks < 1 || chunk != up.nextChunk || chunks != up.chunks || chunk > chunks) {
            pendingUploads.remove(key);
            throw fail("分片顺序错误（期望第" + up.nextChunk + "块），请重新上传");
        }
        up.data.write(file.bytes, 0, file.bytes.length);
        if (chunk < chunks) {
            up.nextChunk++;
            pendingUploads.put(key, up);
            return chunk;
        }
        pendingUploads.remove(key);
        String name = fileName.isEmpty() ? file.filename : fileName;
        return registerWork(u, name, file.filename, up.data.toByteArray()).id;
    }

    private Work registerWork(User u, String name, String filename, byte[] content) {
        Work w = new Work();
        w.id = nextWorkId++;
        w.owner = u.account;
        w.productName = name;
        w.type = typeOf(filename);
        w.registerTime = now();
        w.content = content;
        works.put(w.id, w);
        return w;
    }

    private static int typeOf(String filename) {
        int dot = filename.lastIndexOf('.');
        String ext = dot < 0 ? "" : filename.substring(dot + 1).toLowerCase();
        if (ext.matches("jpg|jpeg|png|gif|bmp|webp")) return 1;
        if (ext.matches("mp4|3gp|avi|mkv|mov|wmv|flv")) return 3;
        if (ext.matches("mp3|amr|wav|aac|m4a|ogg|flac|3ga")) return 4;
        return 2;
    }

    private Map<String, Object> listMy(ParsedRequest req) throws Refusal {
        User u = requireUser(req, 200);
        String pName = req.param("pName");
        String startDate = normalizeDate(req.param("startDate"));
        String endDate = normalizeDate(req.param("endDate"));
        long page = positive(req.param("start"), 1);
        long size = positive(req.param("length"), 10);
        long skip = (page - 1) * size;

        Map<String, Object> result = new LinkedHashMap<String, Object>();
        long index = 0;
        for (Work w : works.descendingMap().values()) {
            String day = w.registerTime.substring(0, 10);
            if (!w.owner.equals(u.account)
                    || (pName != null && !pName.isEmpty() && !w.productName.contains(pName))
                    || (startDate != null && day.compareTo(startDate) < 0)
                    || (endDate != null && day.compareTo(endDate) > 0)) {
                continue;
            }
            if (index++ < skip) continue;
            if (index > skip + size) break;
            @SuppressWarnings("unchecked")
            List<Object> group = (List<Object>) result.get(day);
            if (group == null) {
                group = new ArrayList<Object>();
                result.put(day, group);
            }
            group.add(map("id", w.id, "productName", w.productName, "type", w.type, "updateTime", w.registerTime));
        }
        return result;
    }

    private static long positive(String s, long fallback) {
        try {
            long v = Long.parseLong(s);
            return v >= 1 && v <= Integer.MAX_VALUE ? v : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** "yyyy-MM-dd" (leniently written dates are normalised); null when empty. */
    private static String normalizeDate(String s) throws Refusal {
        if (s == null || s.isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            return f.format(f.parse(s));
        } catch (ParseException e) {
            throw fail("日期格式错误，应为yyyy-MM-dd");
        }
    }

    private Map<String, Object> productInfo(ParsedRequest req) throws Refusal {
        Work w = findWork(requireUser(req, 200), req.param("id"), 200);
        return map("id", w.id, "productName", w.productName, "type", w.type, "registerTime", w.registerTime);
    }

    private Work findWork(User u, String id, int httpStatus) throws Refusal {
        Work w = null;
        try {
            w = works.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            // treated as unknown
        }
        if (w == null || !w.owner.equals(u.account)) throw new Refusal(httpStatus, "作品不存在");
        return w;
    }

    private byte[] certificate(ParsedRequest req) throws Refusal {
        User u = requireUser(req, 401);
        Work w = findWork(u, req.param("id"), 404);
        String[] typeNames = {"", "Photo", "Document", "Video", "Audio"};
        String hash = sha256(w.content);
        List<String[]> lines = new ArrayList<String[]>();
        lines.add(new String[] {"Work name:", w.productName});
        lines.add(new String[] {"Work ID:", String.valueOf(w.id)});
        lines.add(new String[] {"Type:", typeNames[w.type] + " (" + w.type + ")"});
        lines.add(new String[] {"Registered:", w.registerTime});
        lines.add(new String[] {"Owner:", u.nickName + " (" + u.account + ")"});
        lines.add(new String[] {"Size:", w.content.length + " bytes"});
        lines.add(new String[] {"SHA-256:", hash.substring(0, 32)});
        lines.add(new String[] {"", hash.substring(32)});
        return CertificatePdf.build("Copyright Registration Certificate", lines,
                "Issued " + now() + " by the stand-in server.");
    }

    // ---- Helpers ----

    private static String sha256(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void sendJson(HttpExchange exchange, int code, boolean status, String errMsg, Object data)
            throws IOException {
        String reply = json(map("status", status, "errMsg", errMsg == null ? "" : errMsg, "resultData", data));
        send(exchange, code, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, String disposition)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (disposition != null) {
            exchange.getResponseHeaders().set("Content-Disposition", disposition);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** An ordered map from alternating keys and values. */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** Writes null, strings, numbers, booleans, maps and lists as JSON. */
    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        writeJson(b, o);
        return b.toString();
    }

    private static void writeJson(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else if (o instanceof Map) {
            b.append('{');
            int n = 0;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (n++ > 0) b.append(',');
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                writeJson(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            int n = 0;
            for (Object item : (List<?>) o) {
                if (n++ > 0) b.append(',');
                writeJson(b, item);
            }
            b.append(']');
        } else {
            quote(b, o.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        b.append('"');
    }
}
