// Stands in for the app's real server (not available here): a small in-memory HTTP server on
// 127.0.0.1 that does the work of each endpoint the app calls, starting from seed.json. SMS codes
// are not delivered: each one is printed as "[sms] <phone>: <code>" and kept for lastSmsCode.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * The app's server. {@link #start()} runs one per JVM (class loader) and points the app at it
 * through the system property "ih5.server". Replies to api/ calls use the envelope
 * {"level", "message", "status_code", "data"}; calls that need a user read the login id from the
 * "X-Login-Id" header.
 */
public final class StubServer {

    private static final int OK = 2000;
    private static final int FAILED = 4000;
    private static final int NOT_SIGNED_IN = 4010;
    private static final String HAS_TREE = "应用树已找到";
    private static final String NO_TREE = "未找到应用树";

    private static StubServer sInstance;

    private final HttpServer mHttp;
    private final String mUrl;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();

    /** Everything below is the server's state; reset() reloads it from the seed. */
    private Seed mSeed;
    private final Map<String, String> mSessions = new HashMap<>();       // login id -> phone
    private final Map<String, Code> mCodes = new HashMap<>();            // phone -> code not used yet
    private final Map<String, String> mLastCodes = new HashMap<>();      // phone -> last code sent
    private final Map<String, Code> mKeys = new HashMap<>();             // key -> checked code
    private final Set<String> mAdding = new HashSet<>();                 // phone + "|" + app_key
    private final Map<String, Blob> mUploads = new HashMap<>();          // image id -> bytes
    private final Map<Integer, Blob> mMedia = new HashMap<>();           // media id -> bytes
    private int mNextId;
    private int mNextImageId;
    private int mNextMediaId;

    private static final class Code {
        final String phone;
        final String code;
        final boolean signUp;

        Code(String phone, String code, boolean signUp) {
            this.phone = phone;
            this.code = code;
            this.signUp = signUp;
        }
    }

    private static final class Blob {
        final String type;
        final byte[] data;

        Blob(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private StubServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        reset();
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttp.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stub-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        mHttp.setExecutor(executor);
        mHttp.start();
        mUrl = "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
    }

    /**
     * Starts the server once and sets the system property "ih5.server" to its address; later
     * calls return the same server.
     */
    public static synchronized StubServer start() {
        if (sInstance == null) {
            try {
                sInstance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        System.setProperty("ih5.server", sInstance.mUrl);
        return sInstance;
    }

    /** The server address, ending with "/". */
    public String url() {
        return mUrl;
    }

    /** Drops every change and session and reloads the seed data. */
    public synchronized void reset() {
        try (Reader reader = new InputStreamReader(StubServer.class.getResourceAsStream("/seed.json"),
                StandardCharsets.UTF_8)) {
            mSeed = mGson.fromJson(reader, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("seed.json not readable", e);
        }
        mSessions.clear();
        mCodes.clear();
        mLastCodes.clear();
        mKeys.clear();
        mAdding.clear();
        mUploads.clear();
        mMedia.clear();
        mNextMediaId = 1;
        int maxId = 0;
        for (Seed.Company c : mSeed.companies) {
            maxId = Math.max(maxId, maxId(c.apps));
        }
        for (Seed.User u : mSeed.users) {
            maxId = Math.max(maxId, Math.max(u.id, maxId(u.apps)));
            giveMessages(u);
        }
        mNextId = Math.max(maxId, maxId(mSeed.store.apps)) + 1;
        int maxImage = 0;
        for (Seed.Image image : mSeed.images) {
            maxImage = Math.max(maxImage, Integer.parseInt(image.id));
        }
        mNextImageId = maxImage + 1;
    }

    /** The last SMS code sent to the phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return mLastCodes.get(phone);
    }

    /** Signs in as the app's sign-in does: a new login id, or null for a wrong phone or password. */
    public synchronized String loginIdFor(String phone, String password) {
        Seed.User user = userByPhone(phone);
        if (user == null || !user.password.equals(password)) {
            return null;
        }
        return newSession(user);
    }

    /** Gives the store a new catalogue key, as when its list changes; the old key is then refused. */
    public synchronized void setStoreKey(String appKey) {
        mSeed.store.app_key = appKey;
    }

    /** Changes the update record: newest version code and the highest code that must update. */
    public synchronized void setUpdate(int versionCode, int lastVersionCode) {
        mSeed.update.version_code = versionCode;
        mSeed.update.last_version_code = lastVersionCode;
        mSeed.update.version_num = "1." + (versionCode - 1);
    }

    /** The device id the user's app last sent, or null. */
    public synchronized String deviceIdOf(String phone) {
        Seed.User user = userByPhone(phone);
        return user == null ? null : user.deviceId;
    }

    /** The user's recorded locations, each {latitude, longitude, accuracy}. */
    public synchronized List<double[]> locationsOf(String phone) {
        Seed.User user = userByPhone(phone);
        return user == null ? new ArrayList<double[]>() : new ArrayList<>(user.locations);
    }

    /** Names of the user's own apps. */
    public synchronized List<String> userApps(String phone) {
        Seed.User user = userByPhone(phone);
        return user == null ? new ArrayList<String>() : names(user.apps);
    }

    /** Names of the apps of the user's company (empty without a company). */
    public synchronized List<String> companyApps(String phone) {
        Seed.User user = userByPhone(phone);
        Seed.Company company = user == null ? null : companyOf(user);
        return company == null ? new ArrayList<String>() : names(company.apps);
    }

    /** The name of the user's company, or null. */
    public synchronized String companyOf(String phone) {
        Seed.User user = userByPhone(phone);
        Seed.Company company = user == null ? null : companyOf(user);
        return company == null ? null : company.name;
    }

    /** The unread count of the user's own app with this nid, or -1 when there is none. */
    public synchronized int pushMsgNum(String phone, String nid) {
        Seed.User user = userByPhone(phone);
        Seed.App app = user == null ? null : appByNid(user.apps, nid);
        return app == null ? -1 : app.push_msg_num;
    }

    public synchronized String nicknameOf(String phone) {
        Seed.User user = userByPhone(phone);
        return user == null ? null : user.nickname;
    }

    /*========== HTTP ==========*/

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                reply = route(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, "server error: " + e);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(reply.body);
                out.flush();
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(Request r) {
        String p = r.path;
        boolean get = r.method.equals("GET");
        if (get && p.startsWith("api/image/")) {
            return image(p.substring("api/image/".length()), r.query.get("size"));
        }
        if (get && p.startsWith("api/user/photo/")) {
            return photo(p.substring("api/user/photo/".length()));
        }
        if (get && p.equals("api/media/download")) {
            return mediaDownload(r.query.get("media_id"), r.query.get("accesskey"));
        }
        if (get && p.startsWith("home/wapp/")) {
            return wappPage(p.substring("home/wapp/".length()));
        }
        if (get && p.startsWith("home/sys/")) {
            Seed.Page page = mSeed.pages.get(p.substring("home/sys/".length()));
            return page == null ? html(404, "页面不存在", "<p>页面不存在</p>") : html(200, page.title, page.body);
        }
        if (get && p.startsWith("download/")) {
            return download(p.substring("download/".length()));
        }
        if (!p.startsWith("api/")) {
            return text(404, "not found: " + p);
        }
        String key = r.method + " " + p;
        switch (key) {
            case "GET api/user/check-phone":
                return checkPhone(r.param("phone"));
            case "POST api/sms/sign-up-code":
                return sendCode(r.param("phone"), true);
            case "POST api/sms/reset-pwd-code":
                return sendCode(r.param("phone"), false);
            case "POST api/sms/check-code":
                return checkCode(r.param("phone"), r.param("code"));
            case "POST api/user/sign-up":
                return signUp(r.param("phone"), r.param("password"), r.param("key"));
            case "POST api/user/sign-in":
                return signIn(r.param("phone"), r.param("password"));
            case "POST api/user/reset-password":
                return resetPassword(r.param("key"), r.param("phone"), r.param("password"));
            case "POST api/media/upload-image":
                return mediaUpload(r);
            case "GET api/app/versions":
                return versionRecords(true);
            case "GET api/app/help":
                return versionRecords(false);
            case "GET api/app/update":
                return update();
            case "GET api/sys/info":
                return systemInfo(r.param("key"));
            default:
                break;
        }
        String phone = r.loginId == null ? null : mSessions.get(r.loginId);
        Seed.User u = phone == null ? null : userByPhone(phone);
        if (u == null) {
            return envelope("error", "请先登录", NOT_SIGNED_IN, null);
        }
        switch (key) {
            case "POST api/user/device-id":
                return setDeviceId(u, r.param("device_id"));
            case "GET api/user/info":
                return userInfo(u);
            case "POST api/user/info":
                return setUserInfo(u, r.param("picture_id"), r.param("nickname"));
            case "POST api/user/photo":
                return uploadPhoto(r.parts.get("photo"));
            case "GET api/user/is-master":
                return isMaster(u);
            case "GET api/organization/joined":
                return joined(u);
            case "GET api/invite/mine":
                return myInvite(u);
            case "POST api/invite/confirm":
                return confirmInvite(u, r.param("confirm"));
            case "GET api/wapps/user":
                return ok(appList(u.apps));
            case "GET api/wapps/company":
                Seed.Company company = companyOf(u);
                return ok(appList(company == null ? new ArrayList<Seed.App>() : company.apps));
            case "POST api/wapps/company/delete":
                return deleteCompanyApp(u, r.param("id"));
            case "GET api/master/has-tree":
                String tree = mSeed.trees.contains(r.param("nid")) ? HAS_TREE : NO_TREE;
                return envelope("success", tree, OK, tree);
            case "POST api/wapps/read-push":
                return readPush(u, r.param("nid"));
            case "GET api/store/apps":
                return storeApps();
            case "POST api/store/add-v2":
                return addFromStore(u, r.param("app_key"));
            case "GET api/push-msgs":
                return pushMsgs(u, r.param("count"), r.param("offset"));
            case "GET api/push-msgs/unread":
                return ok(unread(u));
            case "POST api/location/record":
                return recordLocation(u, r.param("latitude"), r.param("longitude"), r.param("accuracy"));
            default:
                return text(404, "not found: " + key);
        }
    }

    /*========== 账号 ==========*/

    private Reply checkPhone(String phone) {
        if (!isPhone(phone)) {
            return error("请输入正确的手机号");
        }
        if (userByPhone(phone) == null) {
            return envelope("success", "该手机号未注册", 2001, null);
        }
        return envelope("success", "该手机号已注册", 4001, null);
    }

    private Reply sendCode(String phone, boolean signUp) {
        if (!isPhone(phone)) {
            return error("请输入正确的手机号");
        }
        boolean known = userByPhone(phone) != null;
        if (signUp && known) {
            return error("该手机号已注册");
        }
        if (!signUp && !known) {
            return error("该手机号未注册");
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(phone, new Code(phone, code, signUp));
        mLastCodes.put(phone, code);
        System.out.println("[sms] " + phone + ": " + code);
        return envelope("success", "验证码已发送", OK, null);
    }

    private Reply checkCode(String phone, String code) {
        Code sent = phone == null ? null : mCodes.get(phone);
        if (sent == null || !sent.code.equals(code)) {
            return error("验证码错误");
        }
        mCodes.remove(phone);
        String key = randomHex();
        mKeys.put(key, sent);
        return envelope("success", "验证成功", OK, key);
    }

    private Reply signUp(String phone, String password, String key) {
        Code checked = key == null ? null : mKeys.get(key);
        if (checked == null || !checked.signUp || !checked.phone.equals(phone)) {
            return error("验证已失效，请重新获取验证码");
        }
        if (userByPhone(phone) != null) {
            return error("该手机号已注册");
        }
        if (!validPassword(password)) {
            return error("密码长度应为6-20位");
        }
        mKeys.remove(key);
        Seed.User user = new Seed.User();
        user.id = mNextId++;
        user.phone = phone;
        user.password = password;
        user.nickname = "用户" + phone.substring(phone.length() - 4);
        giveMessages(user);
        mSeed.users.add(user);
        return envelope("success", "注册成功", OK, newSession(user));
    }

    private Reply signIn(String phone, String password) {
        Seed.User user = userByPhone(phone);
        if (user == null) {
            return error("该手机号未注册");
        }
        if (!user.password.equals(password)) {
            return envelope("error", "密码错误", 4001, null);
        }
        return envelope("success", "登录成功", OK, newSession(user));
    }

    private Reply resetPassword(String key, String phone, String password) {
        Code checked = key == null ? null : mKeys.get(key);
        if (checked == null || checked.signUp || !checked.phone.equals(phone)) {
            return error("验证已失效，请重新获取验证码");
        }
        if (!validPassword(password)) {
            return error("密码长度应为6-20位");
        }
        mKeys.remove(key);
        userByPhone(phone).password = password;
        return envelope("success", "密码已重置", OK, null);
    }

    private Reply setDeviceId(Seed.User u, String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return error("设备号为空");
        }
        u.deviceId = deviceId;
        return envelope("success", "设备号已保存", OK, null);
    }

    /*========== 用户信息 ==========*/

    private Reply userInfo(Seed.User u) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", u.id);
        info.put("uid", "u" + (100000 + u.id));
        info.put("username", u.phone);
        info.put("nickname", u.nickname);
        info.put("photo_url", mUrl + "api/user/photo/" + u.id);
        info.put("picture_id", u.picture_id);
        return ok(info);
    }

    private Reply setUserInfo(Seed.User u, String pictureId, String nickname) {
        if (pictureId == null && nickname == null) {
            return error("没有要修改的内容");
        }
        if (pictureId != null && !imageExists(pictureId)) {
            return error("图片不存在");
        }
        if (nickname != null && nickname.trim().isEmpty()) {
            return error("昵称不能为空");
        }
        if (pictureId != null) {
            u.picture_id = pictureId;
        }
        if (nickname != null) {
            u.nickname = nickname;
        }
        return envelope("success", "修改成功", OK, null);
    }

    private Reply uploadPhoto(Request.Part photo) {
        if (photo == null || photo.data.length == 0) {
            return error("请选择图片");
        }
        int id = mNextImageId++;
        mUploads.put(String.valueOf(id), new Blob(imageType(photo.data), photo.data));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", id);
        return envelope("success", "上传成功", OK, data);
    }

    /*========== 身份 ==========*/

    private Reply isMaster(Seed.User u) {
        Seed.Company owned = ownedCompany(u);
        Map<String, Object> data;
        if (owned != null) {
            data = appJson(owned.master);
            data.put("is_master", 1);
        } else {
            data = new LinkedHashMap<>();
            data.put("is_master", 0);
            data.put("nid", "0");
        }
        return ok(data);
    }

    private Reply joined(Seed.User u) {
        Seed.Company company = companyOf(u);
        if (company == null) {
            return envelope("success", "未加入企业", 2001, null);
        }
        return envelope("success", "已加入" + company.name, OK, company.name);
    }

    private Reply myInvite(Seed.User u) {
        Seed.Company company = companyById(u.invite_company_id);
        if (company == null) {
            return envelope("success", "没有邀请", 2001, null);
        }
        Map<String, Object> invite = new LinkedHashMap<>();
        invite.put("id", company.id);
        invite.put("name", company.name);
        invite.put("company_id", company.id);
        return envelope("success", "有新的邀请", OK, invite);
    }

    private Reply confirmInvite(Seed.User u, String confirm) {
        Seed.Company company = companyById(u.invite_company_id);
        if (company == null) {
            return error("没有待处理的邀请");
        }
        if ("1".equals(confirm)) {
            u.company_id = company.id;
            u.invite_company_id = 0;
            return envelope("success", "已加入" + company.name, OK, null);
        }
        if ("0".equals(confirm)) {
            u.invite_company_id = 0;
            return envelope("success", "已拒绝邀请", OK, null);
        }
        return error("参数错误");
    }

    /*========== 应用 ==========*/

    private Reply deleteCompanyApp(Seed.User u, String id) {
        Seed.Company company = companyOf(u);
        if (company == null) {
            return error("未加入企业");
        }
        for (Iterator<Seed.App> it = company.apps.iterator(); it.hasNext(); ) {
            if (String.valueOf(it.next().id).equals(id)) {
                it.remove();
                return envelope("success", "删除成功", OK, null);
            }
        }
        return error("应用不存在");
    }

    private Reply readPush(Seed.User u, String nid) {
        Seed.App own = appByNid(u.apps, nid);
        if (own != null) {
            own.push_msg_num = Math.max(0, own.push_msg_num - 1);
            return envelope("success", "已读", OK, null);
        }
        Seed.Company owned = ownedCompany(u);
        Seed.Company company = companyOf(u);
        if ((owned != null && owned.master.nid.equals(nid)) || (company != null && appByNid(company.apps, nid) != null)) {
            return envelope("success", "已读", OK, null);
        }
        return error("应用不存在");
    }

    private Reply storeApps() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("app_key", mSeed.store.app_key);
        List<Map<String, Object>> apps = new ArrayList<>();
        for (Seed.App app : mSeed.store.apps) {
            Map<String, Object> json = appJson(app);
            json.put("desc", app.desc);
            json.put("fun_desc", app.fun_desc);
            json.put("image_ids", app.image_ids);
            apps.add(json);
        }
        data.put("apps", apps);
        return ok(data);
    }

    /** The first call of a user for a key starts the job ("adding"); the next one finishes it. */
    private Reply addFromStore(Seed.User u, String appKey) {
        if (appKey == null || !appKey.equals(mSeed.store.app_key)) {
            return envelope("success", "应用商店已更新，请刷新后重试", OK, "error");
        }
        String job = u.phone + "|" + appKey;
        if (mAdding.add(job)) {
            return envelope("success", "正在添加", OK, "adding");
        }
        mAdding.remove(job);
        Seed.Company company = companyOf(u);
        for (Seed.App app : mSeed.store.apps) {
            addCopy(u.apps, app);
            if (company != null) {
                addCopy(company.apps, app);
            }
        }
        return envelope("success", "添加完成", OK, "completed");
    }

    private void addCopy(List<Seed.App> list, Seed.App app) {
        if (appByNid(list, app.nid) != null) {
            return;
        }
        Seed.App copy = new Seed.App();
        copy.id = mNextId++;
        copy.nid = app.nid;
        copy.name = app.name;
        copy.icon_img_id = app.icon_img_id;
        list.add(copy);
    }

    /*========== 消息 ==========*/

    /** offset counts pages: the page starts at item offset * count. Returned messages are read. */
    private Reply pushMsgs(Seed.User u, String countText, String offsetText) {
        int count = toInt(countText, -1);
        int offset = toInt(offsetText, -1);
        if (count <= 0 || offset < 0) {
            return error("参数错误");
        }
        List<Map<String, Object>> page = new ArrayList<>();
        long first = (long) offset * count;
        for (long i = first; i < first + count && i < u.msgs.size(); i++) {
            Seed.Msg msg = u.msgs.get((int) i);
            msg.read = true;
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", msg.id);
            json.put("title", msg.title);
            json.put("body", msg.body);
            json.put("created_at", msg.created_at);
            page.add(json);
        }
        return ok(page);
    }

    private int unread(Seed.User u) {
        int n = 0;
        for (Seed.Msg msg : u.msgs) {
            if (!msg.read) {
                n++;
            }
        }
        return n;
    }

    private void giveMessages(Seed.User user) {
        user.msgs.clear();
        for (int i = 0; i < mSeed.messages.size(); i++) {
            Seed.Msg template = mSeed.messages.get(i);
            Seed.Msg msg = new Seed.Msg();
            msg.id = user.id * 1000 + i + 1;
            msg.title = template.title;
            msg.body = template.body;
            msg.created_at = template.created_at;
            user.msgs.add(msg);
        }
    }

    /*========== 系统 ==========*/

    private Reply versionRecords(boolean versions) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Seed.Record record : versions ? mSeed.versions : mSeed.help) {
            Map<String, Object> json = new LinkedHashMap<>();
            if (versions) {
                json.put("version_num", record.version_num);
                json.put("desc", record.desc);
            } else {
                json.put("question", record.question);
                json.put("answer", record.answer);
            }
            list.add(json);
        }
        return ok(list);
    }

    private Reply update() {
        Seed.Update u = mSeed.update;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("version_code", u.version_code);
        data.put("last_version_code", u.last_version_code);
        data.put("version_num", u.version_num);
        data.put("desc", u.desc);
        data.put("download_url", mUrl + "download/" + apkName());
        return ok(data);
    }

    private String apkName() {
        return "ih5-" + mSeed.update.version_num + ".apk";
    }

    private Reply download(String file) {
        if (!file.equals(apkName())) {
            return text(404, "not found: " + file);
        }
        // The real update server serves an installable package. This one returns 64 KB made by
        // repeating a short text header that carries the version, so the file has the expected
        // name and a fixed size but is not an installable APK.
        byte[] apk = new byte[64 * 1024];
        byte[] head = ("PK iH5 " + mSeed.update.version_num + " ").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < apk.length; i++) {
            apk[i] = head[i % head.length];
        }
        return new Reply(200, "application/vnd.android.package-archive", apk);
    }

    private Reply systemInfo(String key) {
        String content = key == null ? null : mSeed.system_info.get(key);
        if (content == null) {
            return error("没有该信息");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("key", key);
        data.put("content", content);
        return ok(data);
    }

    /*========== 定位 ==========*/

    private Reply recordLocation(Seed.User u, String latitude, String longitude, String accuracy) {
        try {
            u.locations.add(new double[]{Double.parseDouble(latitude), Double.parseDouble(longitude),
                    Double.parseDouble(accuracy)});
        } catch (NumberFormatException | NullPointerException e) {
            return error("定位数据错误");
        }
        return envelope("success", "已记录", OK, null);
    }

    /*========== 图片, 媒体, 页面 ==========*/

    private Reply image(String id, String size) {
        Blob upload = mUploads.get(id);
        if (upload != null) {
            return new Reply(200, upload.type, upload.data);
        }
        Seed.Image image = seedImage(id);
        if (image == null) {
            return text(404, "no image " + id);
        }
        int px = 200;
        String digits = size == null ? "" : size.replaceAll("\\D.*$", "");
        if (!digits.isEmpty()) {
            px = Math.max(1, Math.min(1024, Integer.parseInt(digits)));
        }
        return new Reply(200, "image/png", png(Integer.parseInt(image.color.substring(1), 16), px));
    }

    private Reply photo(String userId) {
        Seed.User user = null;
        for (Seed.User u : mSeed.users) {
            if (String.valueOf(u.id).equals(userId)) {
                user = u;
            }
        }
        if (user == null) {
            return text(404, "no user " + userId);
        }
        if (user.picture_id != null && imageExists(user.picture_id)) {
            return image(user.picture_id, null);
        }
        return new Reply(200, "image/png", png(0xBDBDBD, 200));
    }

    private Reply mediaUpload(Request r) {
        String accesskey = r.query.get("accesskey");
        String nid = r.query.get("nid");
        if (accesskey == null || accesskey.isEmpty() || nid == null || nid.isEmpty()) {
            return error("缺少 accesskey 或 nid");
        }
        Request.Part media = r.parts.get("media");
        if (media == null || media.data.length == 0) {
            return error("请选择图片");
        }
        int id = mNextMediaId++;
        mMedia.put(id, new Blob(imageType(media.data), media.data));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("media_key", "media:" + id);
        return envelope("success", "上传成功", OK, data);
    }

    private Reply mediaDownload(String mediaId, String accesskey) {
        if (accesskey == null || accesskey.isEmpty()) {
            return text(403, "accesskey missing");
        }
        String number = mediaId == null ? "" : mediaId.substring(mediaId.indexOf(':') + 1);
        Blob blob = mMedia.get(toInt(number, -1));
        if (blob == null) {
            return text(404, "no media " + mediaId);
        }
        return new Reply(200, blob.type, blob.data);
    }

    private Reply wappPage(String nid) {
        List<Seed.App> all = new ArrayList<>(mSeed.store.apps);
        for (Seed.Company c : mSeed.companies) {
            all.add(c.master);
            all.addAll(c.apps);
        }
        for (Seed.User u : mSeed.users) {
            all.addAll(u.apps);
        }
        Seed.App app = appByNid(all, nid);
        if (app == null) {
            return html(404, "应用不存在", "<p>应用不存在</p>");
        }
        return html(200, app.name, "<p>" + escape(app.name) + "（微应用 " + escape(nid) + "）</p>");
    }

    /*========== helpers ==========*/

    private Reply ok(Object data) {
        return envelope("success", "成功", OK, data);
    }

    private Reply error(String message) {
        return envelope("error", message, FAILED, null);
    }

    private Reply envelope(String level, String message, int statusCode, Object data) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("level", level);
        json.put("message", message);
        json.put("status_code", statusCode);
        json.put("data", data);
        return new Reply(200, "application/json; charset=utf-8", mGson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>"
                + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Map<String, Object> appJson(Seed.App app) {
        Map<String, Object> json = new LinkedHashMap<>();
        if (app.id != 0) {
            json.put("id", app.id);
        }
        json.put("nid", app.nid);
        json.put("name", app.name);
        json.put("icon_img_id", app.icon_img_id);
        json.put("play_url", mUrl + "home/wapp/" + app.nid);
        json.put("push_msg_num", app.push_msg_num);
        return json;
    }

    private List<Map<String, Object>> appList(List<Seed.App> apps) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Seed.App app : apps) {
            list.add(appJson(app));
        }
        return list;
    }

    private static List<String> names(List<Seed.App> apps) {
        List<String> names = new ArrayList<>();
        for (Seed.App app : apps) {
            names.add(app.name);
        }
        return names;
    }

    private static int maxId(List<Seed.App> apps) {
        int max = 0;
        for (Seed.App app : apps) {
            max = Math.max(max, app.id);
        }
        return max;
    }

    private static Seed.App appByNid(List<Seed.App> apps, String nid) {
        for (Seed.App app : apps) {
            if (app.nid.equals(nid)) {
                return app;
            }
        }
        return null;
    }

    private Seed.User userByPhone(String phone) {
        for (Seed.User u : mSeed.users) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private Seed.Company companyById(int id) {
        for (Seed.Company c : mSeed.companies) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private Seed.Company companyOf(Seed.User u) {
        return companyById(u.company_id);
    }

    private Seed.Company ownedCompany(Seed.User u) {
        for (Seed.Company c : mSeed.companies) {
            if (c.owner.equals(u.phone)) {
                return c;
            }
        }
        return null;
    }

    private Seed.Image seedImage(String id) {
        for (Seed.Image image : mSeed.images) {
            if (image.id.equals(id)) {
                return image;
            }
        }
        return null;
    }

    private boolean imageExists(String id) {
        return mUploads.containsKey(id) || seedImage(id) != null;
    }

    private String newSession(Seed.User user) {
        String loginId = randomHex();
        mSessions.put(loginId, user.phone);
        return loginId;
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private static boolean validPassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 20;
    }

    private static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String imageType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length > 1 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static byte[] png(int rgb, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
