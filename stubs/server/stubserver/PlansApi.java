// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.Req.need;

/**
 * Plans and purchases: the plan files under /plans (read by PstnPlan, Product, the privilege and
 * comparison screens), WeChat orders under /recharge/wx (an order is created and handed to WeChat;
 * this server never marks one paid), the balance and the recharge and cost records of an account,
 * switching a member account to the enterprise edition, and the enterprise certification
 * (/organizations with the licence upload).
 */
public class PlansApi {
    /** errorcode for a plan or order that the account's type does not allow. */
    public static final int PLAN_NOT_ALLOWED = 1101;
    /** errorcode for an order whose fee does not match the plan's price. */
    public static final int FEE_MISMATCH = 1102;
    /** errorcode (read by EnterpriseAuditActivity) when the user has not applied for certification. */
    public static final int NO_APPLICATION = 40400;
    /** The WeChat app id that orders carry (a stand-in: no WeChat merchant stands behind it). */
    static final String WX_APP_ID = "wx00stub00000000";

    private static final Map<StubServer, PlansApi> BY_SERVER = new WeakHashMap<>();

    private final StubServer server;
    private final State state;
    /** Plan files by path under /plans, e.g. "v1/audio_video_plan.json" or "plan_charge.json". */
    private final Map<String, Object> plans = new LinkedHashMap<>();
    /** Orders in the order they were created; status stays 0 (unpaid). */
    private final List<JSONObject> orders = new ArrayList<>();
    /** userId -> money balance in yuan. */
    private final Map<String, Double> balances = new HashMap<>();
    /** userId -> recharge records {time, fee (in fen)}. */
    private final Map<String, List<JSONObject>> recharges = new HashMap<>();
    /** userId -> call cost records {subject, amount, members, time (s), duration (s)}. */
    private final Map<String, List<JSONObject>> costs = new HashMap<>();
    /** userId -> certification application (OrgInfo fields). */
    private final Map<String, JSONObject> applications = new HashMap<>();
    /** userId -> paths of the licence images that user uploaded. */
    private final Map<String, List<String>> licenses = new HashMap<>();
    private long nextOrderNo = 1;

    PlansApi(StubServer server) {
        this.server = server;
        this.state = server.state();
        seedPlans();
        synchronized (BY_SERVER) {
            BY_SERVER.put(server, this);
        }
    }

    /** The plans area of a server, for tests that look at its orders or set up its records. */
    public static PlansApi of(StubServer server) {
        synchronized (BY_SERVER) {
            return BY_SERVER.get(server);
        }
    }

    void register(Router r) {
        r.get("/plans/v1/{file}", req -> plan("v1/" + req.param("file")));
        r.get("/plans/{file}", req -> plan(req.param("file")));

        r.get("/recharge/wx/apporder2", this::memberOrder);
        r.get("/recharge/wx/apporder", this::goodsOrder);
        r.get("/recharge/wx/expansion", this::expansionOrder);
        r.get("/recharge/wx/enterprise", this::enterpriseOrder);
        r.get("/recharge/wx/orders", this::listOrders);

        r.get("/amount/record", this::amount);
        r.get("/users/{name}/account/recharge", this::rechargeRecords);
        r.get("/users/{name}/account/cost", this::costRecords);
        r.post("/users/{name}/account/switch", this::switchToEnterprise);

        r.post("/users/self/uploadlicense", this::uploadLicense);
        r.get("/licenses/{file}", this::licenseFile);
        r.get("/organizations", this::application);
        r.post("/organizations", this::apply);
    }

    // ---- plan files

    private Reply plan(String path) {
        Object p = plans.get(path);
        if (p == null) throw ApiError.status(404, "not found");
        return Reply.json(p);
    }

    private static JSONObject item(String icon, String title, String subtitle) throws Exception {
        return new JSONObject().put("icon", icon).put("title", title).put("subtitle", subtitle);
    }

    private static JSONObject product(String goods, String name, int price, String gift, String extra) throws Exception {
        return new JSONObject().put("goods", goods).put("name", name).put("price", price).put("gift", gift).put("extra", extra);
    }

    private static JSONObject planDetail(String name, String description, String rent, String[][] lines) throws Exception {
        JSONArray items = new JSONArray();
        for (String[] l : lines) items.put(new JSONObject().put("title", l[0]).put("content", l[1]));
        return new JSONObject().put("name", name).put("description", description).put("rent", rent).put("items", items);
    }

    private void seedPlans() {
        try {
            // PstnPlan: unit prices per member for a day, month and year, the member range, and the
            // six timed lines (PSTN minutes) that AVPriceActivity requires.
            JSONArray pstn = new JSONArray();
            int[][] lines = {{100, 20, 0}, {300, 60, 0}, {500, 100, 90}, {1000, 200, 180}, {2000, 400, 350}, {5000, 1000, 850}};
            for (int[] l : lines) {
                pstn.put(new JSONObject().put("name", l[0] + "分钟").put("minutes", l[0])
                        .put("original_price", l[1]).put("after_discount", l[2]));
            }
            plans.put("v1/audio_video_plan.json", new JSONObject().put("unitForDay", 2).put("unitForMonth", 20)
                    .put("unitForYear", 200).put("minMembers", 3).put("maxMembers", 100).put("pstn", pstn));
            plans.put("v1/expansion_members.json", new JSONObject().put("unit", 6));
            plans.put("v1/vip_enterprise_privileges.json", new JSONObject()
                    .put("base", new JSONArray().put(item("", "网络通话", "永久免费")).put(item("", "会议人数", "10人")))
                    .put("vip", new JSONArray().put(item("", "会议人数", "最多100人")).put(item("", "专线时长", "每月赠送")).put(item("", "云端录音", "10GB")))
                    .put("enterprise", new JSONArray().put(item("", "企业通讯录", "统一管理成员")).put(item("", "企业会议室", "专属会议室"))));
            JSONArray compare = new JSONArray()
                    .put(new JSONObject().put("iconUrl", "").put("l_title", "100人").put("l_subtitle", "会议人数").put("l_url", "")
                            .put("r_title", "按需扩容").put("r_subtitle", "会议人数").put("r_url", ""))
                    .put(new JSONObject().put("iconUrl", "").put("l_title", "个人").put("l_subtitle", "通讯录").put("l_url", "")
                            .put("r_title", "企业").put("r_subtitle", "通讯录").put("r_url", ""));
            plans.put("plan_compare.json", new JSONObject().put("description", new JSONObject()
                    .put("l_title", "会员版").put("l_subtitle", "个人使用").put("r_title", "企业版").put("r_subtitle", "团队使用"))
                    .put("items", compare));
            // Product lists: duration (专线时长) packages, member packages, enterprise packages.
            plans.put("plan_charge.json", new JSONArray()
                    .put(product("pstn_100", "100分钟", 20, "", "0.2元/分钟"))
                    .put(product("pstn_500", "500分钟", 90, "赠送50分钟", "0.18元/分钟")));
            plans.put("vip_price.json", new JSONArray()
                    .put(product("vip_month", "会员一个月", 30, "", "按月"))
                    .put(product("vip_year", "会员一年", 300, "赠送两个月", "按年")));
            plans.put("enterprise_price.json", new JSONArray()
                    .put(product("ent_month", "企业版一个月", 500, "", "按月"))
                    .put(product("ent_year", "企业版一年", 5000, "赠送两个月", "按年")));
            plans.put("main_plan.json", new JSONArray()
                    .put(new JSONObject().put("title", "体验版").put("summary", "网络通话永久免费"))
                    .put(new JSONObject().put("title", "会员版").put("summary", "更多人数，更多时长"))
                    .put(new JSONObject().put("title", "企业版").put("summary", "企业通讯录与专属会议室")));
            plans.put("main_plan_for_vip.json", new JSONArray()
                    .put(new JSONObject().put("title", "体验版").put("summary", "网络通话永久免费"))
                    .put(new JSONObject().put("title", "会员版").put("summary", "您正在使用会员版"))
                    .put(new JSONObject().put("title", "企业版").put("summary", "会员可切换到企业版")));
            plans.put("plan_free.json", planDetail("体验版", "网络通话永久免费", "0", new String[][]{{"会议人数", "10人"}}));
            plans.put("plan_vip.json", planDetail("会员版", "更多人数，更多时长", "30", new String[][]{{"会议人数", "100人"}, {"专线时长", "每月100分钟"}}));
            plans.put("plan_enterprise.json", planDetail("企业版", "企业通讯录与专属会议室", "500", new String[][]{{"会议人数", "按需扩容"}, {"企业通讯录", "统一管理"}}));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The products of the lists that /recharge/wx/apporder and /enterprise sell. */
    private JSONObject findProduct(String goods, String... lists) {
        for (String list : lists) {
            JSONArray a = (JSONArray) plans.get(list);
            for (int i = 0; i < a.length(); i++) {
                if (goods.equals(a.optJSONObject(i).optString("goods"))) return a.optJSONObject(i);
            }
        }
        return null;
    }

    // ---- orders (created, never paid)

    private static int intQuery(Req req, String name) {
        try {
            return Integer.parseInt(req.needQuery(name));
        } catch (NumberFormatException e) {
            throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: " + name);
        }
    }

    /** Stores an unpaid order and returns what WeChat needs to pay it (WeChatPay reads these keys). */
    private Reply newOrder(Account a, int type, int fee, JSONObject fields) throws Exception {
        if (fee <= 0) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: fee");
        String orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", nextOrderNo++);
        JSONObject order = new JSONObject(fields.toString())
                .put("order_no", orderNo).put("userId", a.userId).put("type", type).put("fee", fee)
                .put("status", 0).put("errmsg", "").put("way", 1)
                .put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        if (!order.has("starttime")) order.put("starttime", System.currentTimeMillis() / 1000);
        orders.add(order);
        state.log("order " + orderNo + " created for " + a.userId + ": " + fee + " yuan, unpaid");
        String prepayId = "wx" + Crypto.randomHex(14);
        String nonce = Crypto.randomHex(8);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String sign = Crypto.hash(WX_APP_ID + prepayId + nonce + timestamp).toUpperCase();
        return Reply.json(new JSONObject().put("appid", WX_APP_ID).put("partnerid", "1900000000")
                .put("prepayid", prepayId).put("package", "Sign=WXPay").put("noncestr", nonce)
                .put("timestamp", timestamp).put("sign", sign).put("order_no", orderNo));
    }

    /**
     * Membership (OrderReviewActivity): ?timeType=1 day|2 month|3 year &fee &phone &pstn (timed-line
     * minutes, 0 for none) &capacity &desc (升级 for a new member, 续费 for a member).
     */
    private Reply memberOrder(Req req) throws Exception {
        Account a = req.user();
        int timeType = intQuery(req, "timeType");
        int fee = intQuery(req, "fee");
        int minutes = intQuery(req, "pstn");
        int capacity = intQuery(req, "capacity");
        String desc = req.needQuery("desc");
        req.needQuery("phone");
        if ("续费".equals(desc) && a.type < 1) throw ApiError.code(PLAN_NOT_ALLOWED, "体验帐号不能续费，请先开通会员");
        if ("升级".equals(desc) && a.type >= 1) throw ApiError.code(PLAN_NOT_ALLOWED, "您已是会员，请选择续费");
        if (!"续费".equals(desc) && !"升级".equals(desc)) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: desc");
        JSONObject p = (JSONObject) plans.get("v1/audio_video_plan.json");
        String[] units = {null, "unitForDay", "unitForMonth", "unitForYear"};
        if (timeType < 1 || timeType > 3) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: timeType");
        if (capacity < p.getInt("minMembers") || capacity > p.getInt("maxMembers")) {
            throw ApiError.code(ApiError.BAD_PARAMS, "参会人数超出范围");
        }
        int expected = p.getInt(units[timeType]) * capacity;
        if (minutes > 0) {
            JSONObject line = null;
            JSONArray lines = p.getJSONArray("pstn");
            for (int i = 0; i < lines.length(); i++) {
                if (lines.getJSONObject(i).getInt("minutes") == minutes) line = lines.getJSONObject(i);
            }
            if (line == null) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: pstn");
            expected += line.getInt("after_discount") > 0 ? line.getInt("after_discount") : line.getInt("original_price");
        }
        if (fee != expected) throw ApiError.code(FEE_MISMATCH, "订单金额有误");
        return newOrder(a, 1, fee, new JSONObject().put("pstn", minutes).put("capacity", capacity).put("desc", desc)
                .put("month", timeType == 2 ? 1 : timeType == 3 ? 12 : 0).put("day", timeType == 1 ? 1 : 0));
    }

    /** A product of plan_charge.json or vip_price.json or enterprise_price.json: ?fee &phone &goods. */
    private Reply goodsOrder(Req req) throws Exception {
        Account a = req.user();
        int fee = intQuery(req, "fee");
        String phone = req.needQuery("phone");
        String goods = req.needQuery("goods");
        if (!phone.equals(a.userId) && !phone.equals(a.mobile)) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: phone");
        JSONObject product = findProduct(goods, "plan_charge.json", "vip_price.json", "enterprise_price.json");
        if (product == null) throw ApiError.code(ApiError.NOT_FOUND, "套餐不存在");
        boolean enterprise = findProduct(goods, "enterprise_price.json") != null;
        if (enterprise && a.organization == null) throw ApiError.code(PLAN_NOT_ALLOWED, "请先升级为企业版");
        if (enterprise && !a.orgAdmin) throw ApiError.code(PLAN_NOT_ALLOWED, "请与企业管理员联系");
        if (fee != product.getInt("price")) throw ApiError.code(FEE_MISMATCH, "订单金额有误");
        return newOrder(a, 3, fee, new JSONObject().put("goods", goods).put("desc", product.optString("name"))
                .put("pstn", 0).put("capacity", 0).put("month", 0).put("day", 0));
    }

    /** More meeting members for a member account (ExpansionOrderReviewActivity): ?fee &capacity &desc. */
    private Reply expansionOrder(Req req) throws Exception {
        Account a = req.user();
        int fee = intQuery(req, "fee");
        int capacity = intQuery(req, "capacity");
        String desc = req.needQuery("desc");
        if (a.type < 1 || a.expireTime != 0 && a.expireTime * 1000 < System.currentTimeMillis()) {
            throw ApiError.code(PLAN_NOT_ALLOWED, "扩容仅对有效会员开放");
        }
        if (capacity < 1) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: capacity");
        int unit = ((JSONObject) plans.get("v1/expansion_members.json")).getInt("unit");
        if (fee != unit * capacity) throw ApiError.code(FEE_MISMATCH, "订单金额有误");
        return newOrder(a, 2, fee, new JSONObject().put("capacity", capacity).put("desc", desc)
                .put("pstn", 0).put("month", 0).put("day", 0));
    }

    /** Upgrading to the enterprise edition (EnterpriseRegisterActivity): ?name &license &userId &goods &fee. */
    private Reply enterpriseOrder(Req req) throws Exception {
        Account a = req.user();
        String name = req.needQuery("name");
        String license = req.needQuery("license");
        String goods = req.needQuery("goods");
        int fee = intQuery(req, "fee");
        if (!a.userId.equals(req.needQuery("userId"))) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: userId");
        if (name.length() < 5) throw ApiError.code(ApiError.BAD_PARAMS, "企业名称至少5个字符");
        if (license.length() < 10) throw ApiError.code(ApiError.BAD_PARAMS, "营业执照号至少10个字符");
        if (a.organization != null) throw ApiError.code(PLAN_NOT_ALLOWED, "您已是企业版，请选择续费");
        JSONObject product = findProduct(goods, "enterprise_price.json");
        if (product == null) throw ApiError.code(ApiError.NOT_FOUND, "套餐不存在");
        if (fee != product.getInt("price")) throw ApiError.code(FEE_MISMATCH, "订单金额有误");
        return newOrder(a, 4, fee, new JSONObject().put("goods", goods).put("desc", product.optString("name"))
                .put("name", name).put("license", license).put("pstn", 0).put("capacity", 0).put("month", 0).put("day", 0));
    }

    /** The user's orders, newest first; ?status=1 keeps the paid ones only. */
    private Reply listOrders(Req req) {
        Account a = req.user();
        String status = req.query("status");
        JSONArray out = new JSONArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject o = orders.get(i);
            if (!a.userId.equals(o.optString("userId"))) continue;
            if (status != null && !status.equals(String.valueOf(o.optInt("status")))) continue;
            out.put(o);
        }
        return Reply.json(out);
    }

    // ---- balance and records

    /** The account named in the path (user id or phone), which must be the session's own. */
    private Account self(Req req) {
        Account a = req.user();
        String name = req.param("name");
        if (!name.equals(a.userId) && !name.equals(a.mobile)) throw ApiError.code(ApiError.NOT_FOUND, "帐号不存在");
        return a;
    }

    /** Money balance (yuan) and call minutes: this month's plan minutes and the recharged/gifted ones. */
    private Reply amount(Req req) throws Exception {
        Account a = req.user();
        int rechargeTotal = a.pstnDeposit + a.pstnGift;
        return Reply.json(new JSONObject().put("balance", balances.getOrDefault(a.userId, 0.0))
                .put("remain", rechargeTotal - a.pstnExpense)
                .put("month_used", 0).put("month_total", 0)
                .put("recharge_used", a.pstnExpense).put("recharge_total", rechargeTotal));
    }

    /** {records: [{time, fee (fen)}]}, oldest first (TimeFee; RechargeListsActivity reverses them). */
    private Reply rechargeRecords(Req req) throws Exception {
        Account a = self(req);
        JSONArray out = new JSONArray();
        for (JSONObject r : recharges.getOrDefault(a.userId, new ArrayList<>())) out.put(r);
        return Reply.json(new JSONObject().put("records", out));
    }

    /** ?year &month -> the call costs of that month (CallRecord). */
    private Reply costRecords(Req req) {
        Account a = self(req);
        int year = intQuery(req, "year");
        int month = intQuery(req, "month");
        if (month < 1 || month > 12) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: month");
        JSONArray out = new JSONArray();
        Calendar c = Calendar.getInstance();
        for (JSONObject r : costs.getOrDefault(a.userId, new ArrayList<>())) {
            c.setTimeInMillis(r.optLong("time") * 1000);
            if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) + 1 == month) out.put(r);
        }
        return Reply.json(out);
    }

    /**
     * A member account becomes an enterprise account of its own, administered by it; the app then
     * logs in again. Free accounts and accounts already in an enterprise cannot switch.
     */
    private Reply switchToEnterprise(Req req) {
        Account a = self(req);
        if (a.type < 1) throw ApiError.code(PLAN_NOT_ALLOWED, "仅会员可切换到企业版");
        if (a.organization != null) throw ApiError.code(PLAN_NOT_ALLOWED, "您已是企业版");
        int id = 1;
        while (state.organizations.containsKey(id)) id++;
        Organization org = new Organization(id, a.nickname.isEmpty() ? a.userId : a.nickname);
        state.organizations.put(id, org);
        a.organization = org;
        a.orgAdmin = true;
        state.log("account " + a.userId + " switched to the enterprise edition");
        return Reply.ok();
    }

    // ---- enterprise certification

    /** Multipart part "license": the licence image -> {license: its URL}. An empty file is refused. */
    private Reply uploadLicense(Req req) throws Exception {
        Account a = req.user();
        Multipart.Part p = req.part("license");
        if (p.data.length == 0) throw ApiError.code(ApiError.BAD_PARAMS, "证件图片为空");
        String name = a.userId + "_" + System.currentTimeMillis() + "_" + Crypto.randomHex(2)
                + (p.filename != null && p.filename.contains(".") ? p.filename.substring(p.filename.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "");
        state.files.put("/licenses/" + name, new State.Stored(name, p.contentType, a.userId, p.data));
        String url = server.baseUrl() + "/licenses/" + name;
        licenses.computeIfAbsent(a.userId, k -> new ArrayList<>()).add(url);
        return Reply.json(new JSONObject().put("license", url));
    }

    private Reply licenseFile(Req req) {
        State.Stored f = state.files.get(req.path);
        if (f == null) throw ApiError.status(404, "not found");
        String type = f.contentType == null || f.contentType.startsWith("multipart/")
                ? java.net.URLConnection.guessContentTypeFromName(f.name) : f.contentType;
        return new Reply(200, type == null ? "application/octet-stream" : type, f.data);
    }

    /** The user's certification application (OrgInfo), or errorcode 40400 when there is none. */
    private Reply application(Req req) {
        Account a = req.user();
        JSONObject app = applications.get(a.userId);
        if (app == null) throw ApiError.code(NO_APPLICATION, "未提交企业认证");
        return Reply.json(app);
    }

    /**
     * {name, short_name?, license (registration number), license_url (an uploaded licence image),
     * contact_name?, contact_phone?, contact_email?} -> the application, pending review. A pending or
     * approved application cannot be replaced; a rejected one can.
     */
    private Reply apply(Req req) throws Exception {
        Account a = req.user();
        JSONObject b = req.json();
        String name = need(b, "name");
        String license = need(b, "license");
        String url = need(b, "license_url");
        if (name.length() < 5) throw ApiError.code(ApiError.BAD_PARAMS, "全称至少5个字符");
        if (license.length() < 10) throw ApiError.code(ApiError.BAD_PARAMS, "请填写正确的注册号");
        if (!licenses.getOrDefault(a.userId, new ArrayList<>()).contains(url)) {
            throw ApiError.code(ApiError.BAD_PARAMS, "请提交有效的证件图片");
        }
        JSONObject old = applications.get(a.userId);
        if (old != null && old.optInt("status") == 0) throw ApiError.code(ApiError.TAKEN, "认证申请审核中");
        if (old != null && old.optInt("status") == 1) throw ApiError.code(ApiError.TAKEN, "企业认证已通过");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONObject app = new JSONObject().put("name", name).put("short_name", b.optString("short_name"))
                .put("license", license).put("license_url", url)
                .put("contact_name", b.optString("contact_name")).put("contact_phone", b.optString("contact_phone"))
                .put("contact_email", b.optString("contact_email"))
                .put("status", 0).put("review_msg", "").put("createtime", now).put("updatetime", now);
        applications.put(a.userId, app);
        state.log("certification of " + a.userId + " submitted: " + name);
        return Reply.json(app);
    }

    // ---- for tests and the operator: what a person at the other end would do

    /**
     * The orders this server created, oldest first, as JSON text (text, because a test in
     * Robolectric's sandbox has its own org.json classes).
     */
    public String orders() {
        synchronized (state) {
            return new JSONArray(orders).toString();
        }
    }

    /** The user's certification application as JSON text, or null. */
    public String application(String userId) {
        synchronized (state) {
            JSONObject app = applications.get(userId);
            return app == null ? null : app.toString();
        }
    }

    /**
     * A reviewer decides on a pending application: approved (status 1: the user's account then
     * administers a new enterprise of that name) or rejected (status 2, with the reason).
     */
    public void review(String userId, boolean approved, String message) {
        synchronized (state) {
            JSONObject app = applications.get(userId);
            if (app == null || app.optInt("status") != 0) throw new IllegalStateException("no pending application");
            try {
                app.put("status", approved ? 1 : 2).put("review_msg", message)
                        .put("updatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Account a = state.byUserId(userId);
            if (approved && a.organization == null) {
                int id = 1;
                while (state.organizations.containsKey(id)) id++;
                Organization org = new Organization(id, app.optString("name"));
                state.organizations.put(id, org);
                a.organization = org;
                a.orgAdmin = true;
            }
        }
    }

    /** A call's cost, as the conference service would book it: time and duration in seconds. */
    public void addCost(String userId, String subject, double amount, int members, long time, long duration) {
        synchronized (state) {
            try {
                costs.computeIfAbsent(userId, k -> new ArrayList<>()).add(new JSONObject().put("subject", subject)
                        .put("amount", amount).put("members", members).put("time", time).put("duration", duration));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            balances.put(userId, balances.getOrDefault(userId, 0.0) - amount);
        }
    }

    /**
     * A recharge booked from outside the app (e.g. at the counter): fee in fen. This server never
     * books one for an order.
     */
    public void addRecharge(String userId, String time, int feeFen) {
        synchronized (state) {
            try {
                recharges.computeIfAbsent(userId, k -> new ArrayList<>()).add(new JSONObject().put("time", time).put("fee", feeFen));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            balances.put(userId, balances.getOrDefault(userId, 0.0) + feeFen / 100.0);
        }
    }
}
