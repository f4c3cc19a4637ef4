// Stand-in for the app's rider API (api.example reads, submit-api.example writes): riders, orders, messages and money in memory.
package com.solrodor.standin;

import static com.solrodor.standin.PassState.map;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;

public final class RiderState {
    public static final String OTHER_UID = "10002";
    /** Pick-up and complete codes of every order (the customer's and the shop's codes). */
    public static final String PICKUP_CODE = "1234";
    public static final String COMPLETE_CODE = "5678";
    /** Farther than this from the shop / the customer (meters) needs is_force=1. */
    public static final double MAX_DISTANCE = 1000;
    /** The one monthly-card (month-settled) customer account. */
    public static final String MONTH_CARD = "0100000001";
    /** A deposit (cents) below this is to be topped up. */
    public static final int DEPOSIT_LIMIT = 30000;
    /** Insured goods types: goods_type, name, declared value cap (cents), insured price per mille of the declared value. */
    private static final Object[][] GOODS = {{"1", "文件", 100000, 5}, {"2", "数码产品", 2000000, 10}};
    /** The places the Eleme POI search knows: name, street address, lat, lng. */
    private static final Object[][] POIS = {{"望京SOHO", "阜通东大街6号", 39.9963, 116.4810}, {"望京西园三区", "望京西园三区", 40.0010, 116.4800},
            {"南湖东园", "南湖东园北二街", 40.0000, 116.4650}, {"花家地北里", "花家地北里", 39.9850, 116.4700}};

    /** One order: its JSON (Order's fields) plus what only the server knows. */
    public static final class Ord {
        public final Map<String, Object> j;
        public String rider, transferTo, transferReason;
        public boolean pickupOk, completeOk;
        /** The customer's number is protected: getvirtualphone asks the app to tell the rider so (is_confuse_toast 1). */
        public boolean privacyCall;
        /** One-pay result of the delivery fee (PayResult: 0 unpaid, 1 processing, 2 failed, 3 paid). */
        public String payResult = "0";
        /** What the app sent with the pay code (the pick-up's fields), applied when the customer pays. */
        Map<String, String> payFields = new LinkedHashMap<>();
        Ord(Map<String, Object> j) { this.j = j; }
        public String id() { return (String) j.get("order_id"); }
        public int status() { return ((Number) j.get("order_status")).intValue(); }
        /** A new status also opens a row at the top of the order's timeline (feed_back). */
        @SuppressWarnings("unchecked")
        void status(int s) {
            j.put("order_status", s);
            for (int i = 1; i < STEPS.length; i++) if (STEPS[i] == s) ((List<Object>) j.get("feed_back")).add(0, step(id(), i, now()));
        }
    }

    /** One rider: RiderInfoModel's fields plus messages, confirm pools, money and schedules. */
    public static final class Rider {
        public final Map<String, Object> info;
        public final List<Map<String, Object>> messages = new ArrayList<>();
        public final Map<String, List<String>> confirm = new LinkedHashMap<>(); // new/cancel/recall/success_transfer/fail_transfer -> order ids
        public final List<Map<String, Object>> deposits = new ArrayList<>();
        public final List<Map<String, Object>> rewards = new ArrayList<>(); // AwardItemData rows: subject, amount (cents), subject_desc, subject_tip, date
        public final List<Map<String, Object>> work = new ArrayList<>();
        public final List<Map<String, Object>> points = new ArrayList<>();
        public int deposit = 50000;
        /** The market he works (MarketType: "1" accept, "2" grab); grablist answers its orders. */
        public String marketType = "1";
        Rider(Map<String, Object> info) {
            this.info = info;
            for (String k : new String[] {"new", "cancel", "recall", "success_transfer", "fail_transfer"}) confirm.put(k, new ArrayList<>());
        }
    }

    private final StandInServer server;
    public final Map<String, Rider> riders = new LinkedHashMap<>();
    public final Map<String, Ord> orders = new LinkedHashMap<>();
    public final List<Map<String, Object>> announcements = new ArrayList<>();
    public final List<Map<String, Object>> insurances = new ArrayList<>();
    private final Map<String, Map<String, String>> tries = new LinkedHashMap<>(); // try_token -> new address
    /** A published release (av, url, title, msg, size, is_force): every reply then carries its av; null: none. */
    public volatile Map<String, Object> release;
    /** The published release's APK, served at its url. */
    public volatile byte[] releaseApk;
    private int seq;

    RiderState(StandInServer server) {
        this.server = server;
        seed();
    }

    synchronized void seed() {
        riders.clear();
        orders.clear();
        announcements.clear();
        insurances.clear();
        tries.clear();
        release = null;
        releaseApk = null;
        // seq is not reset: the app keeps its hasnewmsg post_back and seen mids in memory across tests of one sandbox
        addRider(PassState.SEED_UID, PassState.SEED_PHONE).info.put("rider_name", "张三");
        riders.get(PassState.SEED_UID).info.put("health_card_status", "1"); // his card: gethealthcardinfo's seed
        addRider(OTHER_UID, "13800000001").info.put("rider_name", "李四");
        long now = now();
        addOrder(order("M1001", 6000, "望京店", 39.9960, 116.4740, "王先生", "望京西园三区", 40.0010, 116.4800, 800)).j.put("is_grab", 1);
        Ord m2 = addOrder(order("M1002", 6000, "酒仙桥店", 39.9700, 116.4900, "刘女士", "将台路5号", 39.9720, 116.4950, 600));
        m2.j.put("is_grab", 1);
        m2.j.put("market_type", "2");
        ((Map<String, Object>) m2.j.get("reward_info")).put("burst_reward", 200);
        Ord a1 = addOrder(order("A2001", 7020, "望京店", 39.9960, 116.4740, "陈先生", "花家地北里", 39.9850, 116.4700, 700));
        a1.rider = PassState.SEED_UID;
        a1.j.put("need_check_pickup_code", 1);
        Ord a2 = addOrder(order("A2002", 8010, "望京店", 39.9960, 116.4740, "赵女士", "南湖东园", 40.0000, 116.4650, 900));
        a2.rider = PassState.SEED_UID;
        a2.j.put("need_check_complete_code", 1);
        Ord h1 = addOrder(order("H3001", 9100, "望京店", 39.9960, 116.4740, "孙先生", "利泽西园", 40.0100, 116.4680, 850));
        h1.rider = PassState.SEED_UID;
        h1.j.put("finish_time", now - 60);
        Ord h2 = addOrder(order("H3002", 10000, "酒仙桥店", 39.9700, 116.4900, "周女士", "丽都花园", 39.9750, 116.4800, 500));
        h2.rider = PassState.SEED_UID;
        h2.j.put("cancel_info", map("cancel_time", now - 86400, "reason", "用户取消", "cancel_platform", "用户"));
        addOrder(order("T4001", 7020, "酒仙桥店", 39.9700, 116.4900, "吴先生", "驼房营路", 39.9650, 116.5000, 650)).rider = OTHER_UID;
        announcements.add(map("msgid", "N1", "title", "平台公告", "sub_title", "春节期间配送安排", "content", "春节期间照常配送，请注意安全。",
                "url", "/notice/N1", "create_time", String.valueOf(now - 7200), "is_read", "0", "is_push", 0));
        announcements.add(map("msgid", "N2", "title", "安全提示", "sub_title", "雨天骑行注意安全", "content", "雨天路滑，请减速慢行。",
                "url", "/notice/N2", "create_time", String.valueOf(now - 172800), "is_read", "1", "is_push", 0));
        insurances.add(map("insurance_id", "I1", "pay_completion", "0", "create_time", String.valueOf(now - 86400), "payfinish_time", ""));
        message(PassState.SEED_UID, 1000, "平台公告", "春节期间配送安排", "N1", "/notice/N1");
    }

    Rider addRider(String uid, String phone) {
        Rider r = new Rider(map("rider_id", uid, "rider_name", "骑士" + uid, "rider_phone", phone, "icon", server.url() + "/icon.png",
                "work_status", 3, "in_shop", 0, "work_type", "1", "is_crowd", 0, "dispatch_phone", "4008111111", "rider_work_type", "2",
                "rider_skills", new ArrayList<>(), "insure_notice_str", "", "credit_notice_str", "", "deposit_notice_str", "",
                "approve_status", 1, "approve_fail_reason", "", "commit_approve_time", 0, "rider_recommend_url", "recommend",
                "sign_net_agreement_url", "agreement", "recommend_user_h5_url", "", "rider_exam_url", "exam",
                "bind_settlement_supplier_url", "supplier?settlement_supplier_id=SS" + uid, "ssf_bind_alert", "0", "ssf_login_name", "",
                "is_need_buy_insurance", "0", "config", map("rider_rest_expire_time", 1800), "health_card_status", "0",
                "training_h5_url", server.url() + "/training", "income_order_num", "0", "income_total_amount", "0",
                "is_audio_ai_open", "0", "is_ssf_binded", "0"));
        riders.put(uid, r);
        return r;
    }

    void riderPhone(String uid, String phone) {
        if (riders.containsKey(uid)) riders.get(uid).info.put("rider_phone", phone);
    }

    /** A full Order JSON with every field the app reads. */
    public static Map<String, Object> order(String id, int status, String shop, double shopLat, double shopLng,
                                            String user, String address, double userLat, double userLng, int price) {
        long now = now();
        Map<String, Object> o = map("order_id", id, "order_status", status, "sf_bill_id", "", "source_name", "美团",
                "order_index", "#" + id.substring(id.length() - 2), "delivery_type", "1", "pay_type", "1", "expect_time", now + 2400,
                "finish_time", 0, "pay_shop_amount", "0", "get_user_amount", "0", "remark", "", "invoice_title", "", "notice_user_time", "",
                "shop_name", shop, "shop_address", "北京市朝阳区" + shop, "shop_phone", "01064000000", "shop_id", "S" + Math.abs(shop.hashCode() % 1000),
                "shop_lng", shopLng, "shop_lat", shopLat, "user_name", user, "user_address", address, "user_phone", "13900000000",
                "user_lng", userLng, "user_lat", userLat, "rider_can_cancel", "1", "delivered_pic_num", 0, "pickup_pic_num", 0,
                "transfer_order_info", null, "is_can_transfer", "1", "is_ele_exception", "0", "assessment_time", now + 2400, "redistribute_time", 0,
                "insured_price", 0, "delivery_price", price, "weight", 1000, "order_time", now - 600,
                "dish_info", new ArrayList<>(java.util.Collections.singletonList(map("dish_detail", "文件", "number", "1"))),
                "feed_back", timeline(id, status, now - 600), "labs", new ArrayList<>(), "trade_status", "0", "product_type", "1", "product_type_name", "标准件",
                "is_can_show_pickup_window", 0, "need_check_pickup_code", 0, "need_check_complete_code", 0, "payment_method", 1,
                "total_distance", 1500, "order_style", 1, "expect_pickup_time", now + 900, "unpaid_money", 0, "shop_info", shop,
                "is_grab", 0, "insured_info", map("declared_value", 0, "goods_type_name", "文件", "goods_type", "1", "can_modify_insured", 1),
                "price_info", map("total_price", price, "unpaid_money", 0, "paid_amount", price, "old_delivery_price", price,
                        "delivery_price_change", 0, "insured_price_change", 0, "pay_status", 1, "delivery_pay_status", 1),
                "can_modify_weight", 1, "can_modify_user_address", 1, "show_sf_bill_id", 0, "picUrls", "", "must_take_pickup_pic", 0,
                "goods_type_name", "文件", "reward_info", map("settlement_reward", 0, "burst_reward", 0, "detail", new ArrayList<>()),
                "market_type", "1");
        return o;
    }

    /** The statuses an order passes, with the timeline's feed_status and name for each. */
    private static final int[] STEPS = {6000, 7020, 7030, 8010, 9100, 10000};
    private static final int[] FEED_STATUS = {1, 2, 3, 4, 6, 8};
    private static final String[] STEP_NAMES = {"订单已下单", "骑士已接单", "骑士已到店", "骑士已取货", "订单已送达", "订单已取消"};

    /** The timeline (newest first) of an order placed at that time that came to this status the usual way. */
    static List<Object> timeline(String id, int status, long placed) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < STEPS.length; i++) {
            if (i == 0 || STEPS[i] == status || (status != 10000 && STEPS[i] < status)) rows.add(0, step(id, i, placed + 60L * i));
        }
        return rows;
    }

    private static Map<String, Object> step(String id, int i, long time) {
        return map("feed_status", FEED_STATUS[i], "status_name", STEP_NAMES[i], "order_id", id, "order_status", String.valueOf(STEPS[i]),
                "update_time", time);
    }

    /** The virtual number the customer of an order is called through: the line and the order's extension. */
    public static String virtualPhone(String orderId) {
        return "17100000000," + Math.floorMod(orderId.hashCode(), 1000);
    }

    // ---- accessors for tests ----
    public synchronized Ord addOrder(Map<String, Object> json) {
        Ord o = new Ord(json);
        orders.put(o.id(), o);
        return o;
    }

    /** Puts a new order on the market (grab list) and pokes riders (message 2007). */
    public synchronized Ord addMarketOrder(Map<String, Object> json) {
        Ord o = addOrder(json);
        o.status(6000);
        o.j.put("is_grab", 1);
        for (String uid : riders.keySet()) message(uid, 2007, "新的抢单", "有新订单可抢", o.id(), "");
        return o;
    }

    /** Dispatch gives the rider a new order: it enters his list and confirm pool, a 2001 message is queued and pushed. */
    public synchronized Ord giveOrder(String uid, Map<String, Object> json) {
        Ord o = addOrder(json);
        o.rider = uid;
        o.status(7020);
        if (!riders.get(uid).confirm.get("new").contains(o.id())) riders.get(uid).confirm.get("new").add(o.id());
        message(uid, 2001, "新订单", "您有一个新订单" + o.j.get("order_index"), o.id(), "");
        return o;
    }

    /** The platform cancels one of the rider's orders (2002). */
    public synchronized void cancelOrder(String orderId, String reason) {
        Ord o = orders.get(orderId);
        o.status(10000);
        o.j.put("cancel_info", map("cancel_time", now(), "reason", reason, "cancel_platform", "平台"));
        riders.get(o.rider).confirm.get("cancel").add(orderId);
        message(o.rider, 2002, "订单取消", "订单" + o.j.get("order_index") + "已取消", orderId, "");
    }

    /** Another rider (owner of the order) asks `toUid` to take it over (2004). */
    public synchronized void offerTransfer(String orderId, String toUid) {
        Ord o = orders.get(orderId);
        o.transferTo = toUid;
        o.j.put("transfer_order_info", transferInfo(o));
        message(toUid, 2004, "转单请求", "有骑士向您转单", orderId, "");
    }

    /** The receiving rider answers the owner's transfer request (2005 ok / 2006 refused). */
    public synchronized void answerTransfer(String orderId, boolean accept) {
        Ord o = orders.get(orderId);
        String from = o.rider;
        if (accept) o.rider = o.transferTo;
        o.transferTo = null;
        o.j.put("transfer_order_info", null);
        riders.get(from).confirm.get(accept ? "success_transfer" : "fail_transfer").add(orderId);
        message(from, accept ? 2005 : 2006, accept ? "转单成功" : "转单失败", accept ? "对方已接受转单" : "对方拒绝了转单", orderId, "");
    }

    /**
     * Queues a hasnewmsg message for a rider and pushes the poke on open sockets. An announcement (1000) is named by its
     * msgid, as announcelist names it; other messages get a mid of their own.
     */
    public synchronized Map<String, Object> message(String uid, int type, String title, String content, String mid, String url) {
        ++seq;
        Map<String, Object> ext = map("mid", type == 1000 ? mid : mid + "-" + seq, "url", url, "sub_title", content, "type", type,
                "time", String.valueOf(now()), "is_push", type == 1000 ? 0 : 1);
        Map<String, Object> m = map("title", title, "content", content, "sound", "default", "badge", "1", "ext", ext);
        m.put("seq", seq);
        riders.get(uid).messages.add(m);
        Map<String, Object> push = map("title", title, "content", content, "sound", "default", "ext", StandInServer.GSON.toJson(ext));
        server.poke(push);
        return m;
    }

    /**
     * The customer pays an order's unpaid delivery fee with the one-pay QR code (pay result 3), or the payment fails (2).
     * A paid order is picked up (accepted/arrived) or completed (fetched/at the customer).
     */
    public synchronized void customerPays(String orderId, boolean success) {
        Ord o = orders.get(orderId);
        o.payResult = success ? "3" : "2";
        if (!success) return;
        ((Map<String, Object>) o.j.get("price_info")).put("unpaid_money", 0);
        if (in(o.status(), 7020, 7030)) {
            pickUp(o, o.payFields);
        } else if (in(o.status(), 8010, 8020)) {
            o.status(9100);
            o.j.put("finish_time", now());
        }
    }

    /** The order is picked up with what the rider entered: weight, waybill, photos, changed address, insurance. */
    private void pickUp(Ord o, Map<String, String> f) {
        if (f.get("weight") != null) o.j.put("weight", toInt(f.get("weight"), 1));
        if (!StandInServer.empty(f.get("sf_bill_id"))) o.j.put("sf_bill_id", f.get("sf_bill_id"));
        if (!StandInServer.empty(f.get("pic_urls"))) o.j.put("picUrls", f.get("pic_urls"));
        if (!StandInServer.empty(f.get("user_address"))) {
            o.j.put("user_address", f.get("user_address"));
            o.j.put("user_lat", toDouble(f.get("user_lat")));
            o.j.put("user_lng", toDouble(f.get("user_lng")));
        }
        Object[] goods = goodsType(f.get("goods_type"));
        if (goods != null) {
            int declared = toInt(f.get("declared_value"), 0);
            o.j.put("insured_info", map("declared_value", declared, "goods_type_name", goods[1], "goods_type", goods[0], "can_modify_insured", 1));
            o.j.put("insured_price", insuredPrice(goods, declared));
        }
        o.status(8010);
    }

    /** Publishes a release of this version: its APK (a small zip naming the version) is served at the url getupdate names. */
    public synchronized void publish(String av, String title, String msg, boolean force) {
        java.io.ByteArrayOutputStream apk = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(apk)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.solrodor.knight\" versionName=\"" + av + "\"/>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        releaseApk = apk.toByteArray();
        release = map("av", av, "url", server.url() + "/download/knight-" + av + ".apk", "title", title, "msg", msg,
                "size", (releaseApk.length + 1023) / 1024 + "K", "is_force", force ? "1" : "0");
    }

    public synchronized Rider rider(String uid) { return riders.get(uid); }
    public synchronized Ord order(String id) { return orders.get(id); }

    // ---- the API ----
    synchronized MockResponse handle(String path, Map<String, String> f) {
        if (path.equals("externalapi/getconfig")) {  // public: the app asks it at start, before sign-in (register URL)
            return ok(map("register_h5_url", server.url() + "/register", "health_card_h5_url", server.url() + "/healthcard"));
        }
        String uid = server.pass.uidOf(!StandInServer.empty(f.get("stoken")) ? f.get("stoken") : f.get("STOKEN"));
        if (uid == null || (!StandInServer.empty(f.get("USS")) && !uid.equals(f.get("USS"))) || !riders.containsKey(uid)) {
            return env(110003, "登录已失效，请重新登录", null);
        }
        Rider me = riders.get(uid);
        String id = f.get("order_id");
        Ord o = id == null ? null : orders.get(id);
        long now = now();
        switch (path) {
            case "getriderinfo": {
                List<Ord> done = done(uid, 9100, today());
                me.info.put("income_order_num", String.valueOf(done.size()));
                me.info.put("income_total_amount", String.valueOf(sum(done)));
                boolean unpaid = false;
                for (Map<String, Object> i : insurances) unpaid |= "0".equals(i.get("pay_completion"));
                me.info.put("insure_notice_str", unpaid ? "您有未缴纳的保险，请及时补缴" : "");
                me.info.put("credit_notice_str", creditNotice(uid));
                me.info.put("deposit_notice_str", me.deposit < DEPOSIT_LIMIT ? "保证金不足" + DEPOSIT_LIMIT / 100 + "元，请及时充值" : "");
                return ok(me.info);
            }
            case "changeworkstatus": {
                String s = f.get("work_status");
                if (!"1".equals(s) && !"2".equals(s) && !"3".equals(s)) return env(100001, "参数错误", null);
                if ("2".equals(s) && !mine(uid, 7020, 7030, 8010, 8020).isEmpty()) return env(120040, "您还有未完成的订单，不能下线", null);
                int owed = owed(uid);
                if ("1".equals(s) && owed > 0 && owed >= me.deposit) return env(130002, "您的信用额度已用完，请先缴纳货款", null);
                me.info.put("work_status", Integer.parseInt(s));
                return ok("true");
            }
            case "hasnewmsg": {
                int after = 0;
                try { after = Integer.parseInt(f.get("post_back")); } catch (Exception ignored) { }
                List<Map<String, Object>> list = new ArrayList<>();
                int last = after;
                for (Map<String, Object> m : me.messages) {
                    int s = (Integer) m.get("seq");
                    if (s > after) {
                        Map<String, Object> c = new LinkedHashMap<>(m);
                        c.remove("seq");
                        list.add(c);
                        last = Math.max(last, s);
                    }
                }
                return ok(map("message", map("post_back", String.valueOf(last), "list", list), "time_interval", 30, "ring_time_interval", 15));
            }
            case "unfinishlist": {
                Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
                List<Map<String, Object>> transfering = new ArrayList<>(), offered = new ArrayList<>();
                for (Ord x : orders.values()) {
                    if (uid.equals(x.transferTo)) offered.add(x.j);
                    if (!uid.equals(x.rider) || !in(x.status(), 7020, 7030, 8010, 8020, 9010)) continue;
                    if (x.transferTo != null) transfering.add(x.j);
                    groups.computeIfAbsent((String) x.j.get("shop_id"), k -> new ArrayList<>()).add(x.j);
                }
                Map<String, Object> confirm = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> e : me.confirm.entrySet()) {
                    String k = e.getKey(), t = k.endsWith("transfer") ? "_message" : "_order_message";
                    List<Map<String, Object>> l = new ArrayList<>();
                    for (String oid : e.getValue()) l.add(orders.get(oid).j);
                    confirm.put(k.equals("fail_transfer") ? "fail_transfer_messge_list" : k + t + "_list", l);
                    confirm.put(k + t + "_ids",
                            String.join(",", e.getValue()));
                }
                // a resident-store rider's store: the shops of his orders; an idle rider on duty is shown the heat map
                boolean onDuty = "1".equals(String.valueOf(me.info.get("work_status")));
                java.util.Set<Object> shops = new java.util.HashSet<>();
                for (Ord x : orders.values()) if (uid.equals(x.rider)) shops.add(x.j.get("shop_id"));
                int inShop = 0;
                for (Ord x : market(me.marketType, null)) if ("2".equals(me.info.get("work_type")) && shops.contains(x.j.get("shop_id"))) inShop++;
                return ok(map("group_list", new ArrayList<>(groups.values()), "grab_order_ids",
                        onDuty ? String.join(",", ids(market(me.marketType, null))) : "",
                        "transfering_list", transfering, "new_transfer_list", offered, "confirm_list", confirm, "credit_notice_str", creditNotice(uid),
                        "empty_run_guide", map("is_show_emptyrunguide", onDuty && groups.isEmpty() && !market(null, null).isEmpty() ? "1" : "0",
                                "shop_order_num", inShop)));
            }
            case "msgread": {
                String[][] keys = {{"new_order_ids", "new"}, {"recall_order_ids", "recall"}, {"cancel_order_ids", "cancel"},
                        {"success_transfer_order_ids", "success_transfer"}, {"fail_transfer_order_ids", "fail_transfer"}};
                for (String[] k : keys) {
                    if (f.get(k[0]) != null) for (String oid : f.get(k[0]).split(",")) me.confirm.get(k[1]).removeIf(oid.trim()::equals);
                }
                return ok("true");
            }
            case "uploadposition": {
                me.points.add(map("time", now, "point_data", f.get("point_data")));
                return ok(map("time_interval", 60));
            }
            case "getupdate": return ok(release);
            case "uploadnetinfo": return ok(map("time_interval", 300, "domain_list", java.util.Arrays.asList("www.baidu.com", "netcheck.example")));
            case "monitorapps": return ok("true");
            case "announcelist": return ok(map("ann_list", announcements));
            case "getssfbindurl": return ok(map("bind_url", server.url() + "/ssfbind"));
            case "grablist": { // type "1": the market list, "2": the poll of its order ids (new-order tip)
                List<Ord> l = market(me.marketType, f.get("search_number"));
                List<Map<String, Object>> js = new ArrayList<>();
                for (Ord x : l) js.add(x.j);
                return ok(map("grab_count", js.size(), "perpage", 20, "search_text", f.get("search_number") == null ? "" : f.get("search_number"),
                        "order_ids", String.join(",", ids(l)), "grab_list", js,
                        "market_type", me.marketType, "can_enter_detail", "1", "time_interval", 30));
            }
            case "graborder": {
                if (o == null) return env(120001, "订单不存在", null);
                if (o.rider != null || o.status() != 6000) return env(120018, "手慢了，订单已被抢", null);
                if (!"1".equals(String.valueOf(me.info.get("work_status")))) return env(120041, "请先上班再接单", null);
                Map<String, Object> rw = (Map<String, Object>) o.j.get("reward_info");
                String burst = String.valueOf(rw.get("burst_reward"));
                if (f.get("burst_reward") != null && !StandInServer.empty(f.get("burst_reward")) && !f.get("burst_reward").equals(burst)) {
                    return ok(map("success", "0", "failed_info", map("msg", "订单奖励已变化", "settlement_reward", rw.get("settlement_reward"),
                            "burst_reward", rw.get("burst_reward"))));
                }
                o.rider = uid;
                o.status(7020);
                o.j.put("is_grab", 0);
                return ok(map("success", "1"));
            }
            case "getorderdetail":
                if (o == null || (o.rider != null && !uid.equals(o.rider) && !uid.equals(o.transferTo))) return env(120001, "订单不存在", null);
                return ok(o.j);
            case "arriveshoporder": {
                List<Ord> l = new ArrayList<>();
                String list = !StandInServer.empty(f.get("order_ids")) ? f.get("order_ids") : id;
                for (String oid : String.valueOf(list).split(",")) {
                    Ord x = orders.get(oid.trim());
                    if (x == null || !uid.equals(x.rider)) return env(120001, "订单不存在", null);
                    if (x.status() != 7020) return env(120002, "订单状态已变化，请刷新", null);
                    l.add(x);
                }
                if (far(f, l.get(0), "shop")) return env(302000, "您距离商家较远，确认已到店吗？", null);
                for (Ord x : l) x.status(7030);
                return ok("true");
            }
            case "beginacceptorder": {
                // a resident-store rider starts taking orders in his store (the shop of his orders): he is then in the shop
                List<Ord> l = mine(uid, 7020, 7030, 8010, 8020);
                if (!l.isEmpty() && far(f, l.get(0), "shop")) return env(302000, "您距离门店较远，确认开始接单吗？", null);
                me.info.put("in_shop", 1);
                return ok("true");
            }
            case "endacceptorder": // he leaves the store to deliver
                me.info.put("in_shop", 0);
                return ok("true");
            case "checkcode": {
                if (o == null || !uid.equals(o.rider)) return env(120001, "订单不存在", null);
                if (f.containsKey("pickup_code")) {
                    if (!PICKUP_CODE.equals(f.get("pickup_code"))) return env(120030, "取货码错误，请重新输入", null);
                    o.pickupOk = true;
                } else {
                    if (!COMPLETE_CODE.equals(f.get("complete_code"))) return env(120031, "收货码错误，请重新输入", null);
                    o.completeOk = true;
                }
                return ok("true");
            }
            case "resendcode": case "noticeuserpickuporder":
                if (o == null || !uid.equals(o.rider)) return env(120001, "订单不存在", null);
                return ok("true");
            case "pickuporder": {
                if (o == null || !uid.equals(o.rider)) return env(120001, "订单不存在", null);
                if (!in(o.status(), 7020, 7030)) return env(120002, "订单状态已变化，请刷新", null);
                if (one(o.j.get("need_check_pickup_code")) && !o.pickupOk) return env(120032, "请先验证取货码", null);
                pickUp(o, f);
                return ok("true");
            }
            case "completeorder": {
                if (o == null || !uid.equals(o.rider)) return env(120001, "订单不存在", null);
                if (!in(o.status(), 8010, 8020)) return env(120002, "订单状态已变化，请刷新", null);
                if (one(o.j.get("need_check_complete_code")) && !o.completeOk) return env(120033, "请先验证收货码", null);
                if (far(f, o, "user")) return env(302000, "您距离顾客较远，确认已送达吗？", null);
                o.status(9100);
                o.j.put("finish_time", now);
                if (goods(o) > 0) o.j.put("trade_status", "1"); // the goods money collected is now owed
                o.j.put("complete_info", map("is_time_out", 0, "used_time", now - ((Number) o.j.get("order_time")).longValue(),
                        "arrive_over_time", 0, "complete_over_time", 0, "arrive_time", now, "finish_time", now));
                return ok("true");
            }
            case "recallorder": {
                if (o == null || !uid.equals(o.rider)) return env(120001, "订单不存在", null);
                if (o.status() >= 8010) return env(120002, "已取货的订单不能退单", null);
                Ord back = new Ord(new LinkedHashMap<>(o.j));
                back.status(6000);
                back.j.put("is_grab", 1);
                o.j.put("redistribute_info", map("redistribute_time", now, "reason", f.get("reason"), "rider_name", me.info.get("rider_name"),
                        "rider_phone", me.info.get("rider_phone")));
                o.j.put("redistribute_time", now);
                o.status(-1);
                orders.put(id + "-R", o);
                orders.put(id, back);
                return ok("true");
            }
            case "cancelorder": {
                if (o == null || !uid.equals(o.rider)) return env(120001, "订单不存在", null);
                if (in(o.status(), 9100, 10000)) return env(120002, "订单状态已变化，请刷新", null);
                o.status(10000);
                o.j.put("cancel_info", map("cancel_time", now, "reason", f.get("cancel_reason"), "cancel_platform", "骑士"));
                return ok("true");
            }
            case "getvirtualphone": return ok(map("virtual_phone", o == null ? "17100000000," : virtualPhone(id), "is_confuse_toast", o != null && o.privacyCall ? "1" : "0"));
            case "virtualphonefailed": return ok(map("real_phone", o == null ? "" : o.j.get("user_phone")));
            case "validatesfbillid": case "bindsfbillid": {
                String bill = f.get("sf_bill_id");
                if (bill == null || !bill.matches("(SF)?\\d{10,13}")) return env(120050, "运单号格式不正确", null);
                for (Ord x : orders.values()) {
                    if (bill.equals(x.j.get("sf_bill_id")) && !x.id().equals(id)) return env(120051, "该运单号已被使用", null);
                }
                if (path.equals("bindsfbillid") && o != null) o.j.put("sf_bill_id", bill);
                return ok(map("sf_bill_id", bill, "order_id", id == null ? "" : id));
            }
            case "finishlist": {
                String day = f.get("date") == null ? today() : f.get("date");
                return ok(map("compelte_order_list", hist(done(uid, 9100, day)), "cancel_order_list", hist(done(uid, 10000, day)),
                        "redistribute_order_list", hist(done(uid, -1, day)), "not_online_pay_order_list", new ArrayList<>(), "goodfee_total_amount", "0"));
            }
            case "getunpaidmoney": return ok(map("unpaid_money", 0));
            case "getdeliveryprice": case "paydeliverycost": {
                if (o == null) return env(120001, "订单不存在", null);
                int price = ((Number) o.j.get("delivery_price")).intValue();
                String token = "T" + (++seq);
                Map<String, String> addr = new LinkedHashMap<>();
                for (String k : new String[] {"user_address", "user_lat", "user_lng", "shop_address", "shop_lat", "shop_lng"}) {
                    if (f.get(k) != null) addr.put(k, f.get(k));
                }
                tries.put(token, addr);
                // the fee: 2 yuan a started kg past the first, 1 yuan a started km of the ride from the shop to the customer
                double before = meters(o, new LinkedHashMap<>()), after = meters(o, addr);
                int w = toInt(f.get("weight"), 1000), change = Math.max(0, (w + 999) / 1000 - 1) * 200
                        + 100 * (int) (Math.ceil(after / 1000) - Math.ceil(before / 1000));
                Object[] goods = goodsType(f.get("goods_type"));
                int insured = insuredPrice(goods, toInt(f.get("declared_value"), 0)), insuredChange = insured - ((Number) o.j.get("insured_price")).intValue();
                int unpaid = Math.max(0, change + insuredChange);
                return ok(map("total_price", price + change + insured, "pay_status", 1, "paid_amount", price, "unpaid_money", unpaid,
                        "insured_price_change", insuredChange, "insured_price", insured, "declared_value_uplimit", goods == null ? 0 : goods[2],
                        "try_token", token, "patch", token, "old_delivery_price", price, "delivery_pay_status", change > 0 ? 0 : 1,
                        "new_delivery_price", price + change, "delivery_price_change", change,
                        "total_distance_meter_change", (int) Math.round(after - before), "need_pay_additional", unpaid > 0 ? 1 : 0));
            }
            case "changeorderaddress": {
                Map<String, String> addr = tries.remove(String.valueOf(f.get("try_token")));
                if (o == null || addr == null) return env(120060, "地址信息已失效，请重新选择", null);
                for (Map.Entry<String, String> e : addr.entrySet()) {
                    o.j.put("old_" + e.getKey(), String.valueOf(o.j.get(e.getKey())));
                    o.j.put(e.getKey(), e.getKey().endsWith("address") ? e.getValue() : (Object) Double.parseDouble(e.getValue()));
                }
                return ok("true");
            }
            case "payconstlist":
                return ok(map("product_type_list", java.util.Arrays.asList(map("product_type", "1", "product_type_name", "标准件")),
                        "settlement_type_list", java.util.Arrays.asList(map("settlement_type", "2", "settlement_type_name", "寄付现结"),
                                map("settlement_type", "3", "settlement_type_name", "寄付月结"))));
            case "getonepaycodeurl":
                if (o == null || !uid.equals(o.rider)) return env(120001, "订单不存在", null);
                if (!"3".equals(o.payResult)) o.payResult = "0";
                o.payFields = new LinkedHashMap<>(f);
                return ok(map("pay_url", server.url() + "/pay?order_id=" + id + "&channel=" + f.get("pay_type"), "pay_result_id", "P" + id + "-" + (++seq)));
            case "paydeliverycostresult":
                if (o == null || !uid.equals(o.rider)) return env(120001, "订单不存在", null);
                return ok(map("payresult", o.payResult, "time_interval", 3));
            case "sfmonthlycardinfo":
                if (!MONTH_CARD.equals(f.get("customer_code"))) return env(120070, "月结账号不存在", null);
                return ok(map("customer_code", f.get("customer_code"), "company_name", "示例公司"));
            case "getinsuredconst":
                List<Map<String, Object>> goodsList = new ArrayList<>();
                for (Object[] g : GOODS) goodsList.add(map("name", g[1], "goods_type", g[0], "declared_value_uplimit", g[2]));
                return ok(map("goods_list", goodsList, "show_insured_h5_url", "1"));
            case "getinsuredh5url": return ok(map("insured_h5_url", server.url() + "/insured?goods_type=" + f.get("goods_type")));
            case "payordergoods": case "afterpayinsurance": case "paydeposit":
                return ok(map("pay_url", server.url() + "/pay?" + (id != null ? "order_id=" + id : path.equals("paydeposit") ? "deposit=" + uid : "insurance_id=" + f.get("insurance_id")), "type", "1"));
            case "credithome": {
                // goods money collected on delivery (trade_status 1) uses up credit until paid back; the credit is the deposit
                List<Map<String, Object>> toPay = new ArrayList<>();
                int owed = 0;
                for (Ord x : mine(uid, 9100)) {
                    if (!"1".equals(x.j.get("trade_status")) || goods(x) <= 0) continue;
                    owed += goods(x);
                    toPay.add(map("order_id", x.id(), "action_type", "1", "action_time", String.valueOf(x.j.get("finish_time")),
                            "trade_amount", String.valueOf(goods(x)), "source_name", x.j.get("source_name"), "order_index", x.j.get("order_index"),
                            "shop_address", x.j.get("shop_address"), "user_address", x.j.get("user_address")));
                }
                return ok(map("credit_total_amount", String.valueOf(me.deposit), "credit_right_amount", String.valueOf(me.deposit - owed),
                        "to_pay_order_list", toPay, "help_h5_url", "credit"));
            }
            case "creditlist": {
                List<Map<String, Object>> l = new ArrayList<>();
                for (Ord x : mine(uid, 9100)) {
                    if (goods(x) <= 0 || !in(toInt(String.valueOf(x.j.get("trade_status")), 0), 1, 2, 3)) continue;
                    l.add(map("trade_id", "C" + x.id(), "trade_type", "代收货款", "trade_time", String.valueOf(x.j.get("finish_time")), "order_id", x.id(),
                            "trade_amount", "-" + goods(x) / 100.0, "trade_status", x.j.get("trade_status")));
                }
                int page = toInt(f.get("page_index"), 1), per = toInt(f.get("per_page"), 20);
                return ok(map("total", l.size(), "credit_list", l.subList(Math.min(l.size(), (page - 1) * per), Math.min(l.size(), page * per))));
            }
            case "getexceptionconfignew":
                return ok(map("exception_list", java.util.Arrays.asList(map("key", "1", "value", "商家出餐慢", "end_time", now + 1800, "reason", ""),
                        map("key", "2", "value", "联系不上顾客", "end_time", now + 1800, "reason", ""))));
            case "addexceptionlognew":
                if (o == null) return env(120001, "订单不存在", null);
                ((List<Object>) o.j.get("feed_back")).add(0, map("content", f.get("other_exception_desc"), "feed_status", "1", "order_id", id,
                        "order_status", String.valueOf(o.status()), "reason", f.get("exception_key"), "rider_name", me.info.get("rider_name"),
                        "rider_phone", me.info.get("rider_phone"), "sf_bill_id", o.j.get("sf_bill_id"), "status_name", "已上报", "update_time", now));
                return ok("true");
            case "getelemeexceptionconfig": {
                List<Object> items = java.util.Arrays.asList(map("item_desc", "已联系", "item_check", "0"));
                return ok(map("shop_exception_list", java.util.Arrays.asList(map("key", "1", "value", "商家出餐慢", "items", items)),
                        "user_exception_list", java.util.Arrays.asList(map("key", "2", "value", "联系不上顾客", "items", items))));
            }
            case "elemecheck": case "elemecontactfailedcheck": case "elemelocationchangecheck": case "elemelocationadjustcheck":
                if (o == null || !uid.equals(o.rider)) return env(120001, "订单不存在", false);
                return ok(true);
            case "elemecontactfailed": case "elemetailer": // ten minutes more to deliver: the assessment time moves with the expected time
                if (o == null) return env(120001, "订单不存在", null);
                o.j.put("expect_time", ((Number) o.j.get("expect_time")).longValue() + 600);
                o.j.put("assessment_time", ((Number) o.j.get("assessment_time")).longValue() + 600);
                return ok(map("expect_finish_time", o.j.get("assessment_time")));
            case "elemelocationadjust": case "elemelocationchange":
                if (o == null) return env(120001, "订单不存在", null);
                if (f.get("new_address") != null) {
                    o.j.put("old_user_address", o.j.get("user_address"));
                    o.j.put("user_address", f.get("new_address"));
                    o.j.put("user_lat", Double.parseDouble(f.get("new_lat")));
                    o.j.put("user_lng", Double.parseDouble(f.get("new_lng")));
                }
                return ok(map("new_address", o.j.get("user_address")));
            case "elemepoibyword": {
                String kw = String.valueOf(f.get("keyword")).trim();
                List<Map<String, Object>> results = new ArrayList<>();
                for (int i = 0; i < POIS.length; i++) {
                    Object[] p = POIS[i];
                    if (kw.isEmpty() || !(((String) p[0]).contains(kw) || ((String) p[1]).contains(kw))) continue;
                    results.add(map("latitude", String.valueOf(p[2]), "longitude", String.valueOf(p[3]), "province", "北京市", "city", "北京市",
                            "type_name", "住宅区", "name", p[0], "district", "朝阳区", "short_address", p[1], "source", "1", "type_code", "120300",
                            "city_id", "110100", "address", "北京市朝阳区" + p[1], "city_code", "010", "id", "P" + (i + 1)));
                }
                return ok(map("old_poi_id", "", "old_poi_name", o == null ? "" : o.j.get("user_address"), "results", results));
            }
            case "gettransfernumber":
                return ok(map("transfer_config", map("number", 5, "unuse_number", 5 - transfers(uid)), "transfer_reason",
                        java.util.Arrays.asList(map("key", "1", "value", "车辆故障"), map("key", "2", "value", "身体不适"))));
            case "gettransferrider": case "searchtransferrider": {
                List<Map<String, Object>> l = new ArrayList<>();
                for (Rider r : riders.values()) {
                    if (r == me || (f.get("phone_number") != null && !String.valueOf(r.info.get("rider_phone")).contains(f.get("phone_number")))) continue;
                    l.add(map("rider_id", r.info.get("rider_id"), "rider_name", r.info.get("rider_name"), "rider_phone", r.info.get("rider_phone"),
                            "work_status", r.info.get("work_status")));
                }
                return ok(map("rider_list", l));
            }
            case "starttransferorder": {
                if (o == null || !uid.equals(o.rider)) return env(120001, "订单不存在", null);
                if (o.transferTo != null) return env(120022, "订单正在转单中", null);
                if (transfers(uid) >= 5) return env(120023, "今日转单次数已用完", null);
                String to = f.get("to_rider_id");
                if (to == null || !riders.containsKey(to) || to.equals(uid)) return env(120024, "请选择转单骑士", null);
                o.transferTo = to;
                o.transferReason = f.get("reason");
                o.j.put("transfer_order_info", transferInfo(o));
                me.info.put("transfers_" + today(), transfers(uid) + 1);
                message(to, 2004, "转单请求", me.info.get("rider_name") + "向您转单", id, "");
                return ok("true");
            }
            case "accepttransferorder": case "rejecttransferorder": {
                if (o == null || !uid.equals(o.transferTo)) return env(120022, "转单已取消", null);
                String from = o.rider;
                boolean acc = path.startsWith("accept");
                if (acc) o.rider = uid;
                o.transferTo = null;
                o.j.put("transfer_order_info", null);
                riders.get(from).confirm.get(acc ? "success_transfer" : "fail_transfer").add(id);
                message(from, acc ? 2005 : 2006, acc ? "转单成功" : "转单失败", acc ? "对方已接受转单" : "对方拒绝了转单", id, "");
                return ok("true");
            }
            case "canceltransferorder":
                if (o == null || !uid.equals(o.rider) || o.transferTo == null) return env(120022, "转单已结束", null);
                o.transferTo = null;
                o.j.put("transfer_order_info", null);
                return ok("true");
            case "predictemptyrunguide": case "realtimeemptyrunguide": {
                List<Map<String, Object>> hot = new ArrayList<>(), sug = new ArrayList<>();
                for (Ord x : market(null, null)) {
                    hot.add(map("lat", x.j.get("shop_lat"), "lng", x.j.get("shop_lng"), "weight", 1.0));
                    sug.add(map("lat", x.j.get("shop_lat"), "lng", x.j.get("shop_lng"), "address", x.j.get("shop_address"),
                            "reason", "附近订单较多", "score", 80, "distance", "1200"));
                }
                return ok(map("hot_point_list", hot, "sug_point_list", sug));
            }
            case "incomehome": {
                List<Map<String, Object>> days = new ArrayList<>();
                for (int i = 6; i >= 0; i--) {
                    String d = day(now - i * 86400L);
                    days.add(map("date", d, "order_num", done(uid, 9100, d).size()));
                }
                return ok(map("today_detail", detail(done(uid, 9100, today()), 1, 30), "order_num_list", days, "is_have_reward", 0,
                        "incomerules_url", "incomerules"));
            }
            case "getincomedetail":
                return ok(detail(done(uid, 9100, f.get("action_date") == null ? today() : f.get("action_date")),
                        toInt(f.get("page_index"), 1), toInt(f.get("per_page"), 30)));
            case "getrewardincomelist": return ok(map("reward", me.rewards));
            case "getincomebymonth": {
                String m = day(now).substring(0, 6), lm = new SimpleDateFormat("yyyyMM").format(new Date((now - 31 * 86400L) * 1000));
                return ok(map("this_month_order_num", String.valueOf(done(uid, 9100, m).size()), "this_month_total_amount", String.valueOf(sum(done(uid, 9100, m))),
                        "last_month_order_num", String.valueOf(done(uid, 9100, lm).size()), "last_month_total_amount", String.valueOf(sum(done(uid, 9100, lm)))));
            }
            case "deposithome": return ok(map("deposit_amount", me.deposit, "deposit_rules_url", "deposit", "deposit_limit_amount", DEPOSIT_LIMIT));
            case "getdepositdetaillist": {
                int page = toInt(f.get("page_index"), 1), per = toInt(f.get("per_page"), 20);
                return ok(map("detaillist", me.deposits.subList(Math.min(me.deposits.size(), (page - 1) * per), Math.min(me.deposits.size(), page * per))));
            }
            case "withdrawdeposit": {
                int amount = (int) Math.round(Double.parseDouble(String.valueOf(f.get("withdraw_amount"))));
                if (amount <= 0 || amount > me.deposit) return env(140001, "可提现金额不足", false);
                me.deposit -= amount;
                me.deposits.add(0, map("type", "2", "amount", amount, "trade_status", "1", "trade_time", now));
                return ok(true);
            }
            case "insurancehome": {
                boolean unpaid = false;
                for (Map<String, Object> i : insurances) unpaid |= "0".equals(i.get("pay_completion"));
                return ok(map("insurance_id", insurances.isEmpty() ? "" : insurances.get(0).get("insurance_id"), "insurance_faq_url", "faq",
                        "isexist_nopay", unpaid ? "1" : "0"));
            }
            case "gethistoryinsurancelist": return ok(map("insurance_list", insurances));
            case "getworklist": {
                Map<String, List<Map<String, Object>>> byDay = new LinkedHashMap<>();
                for (Map<String, Object> w : me.work) {
                    byDay.computeIfAbsent(day(((Number) w.get("begin_time")).longValue()), k -> new ArrayList<>()).add(w);
                }
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map.Entry<String, List<Map<String, Object>>> e : byDay.entrySet()) l.add(map("date", e.getKey(), "list", e.getValue()));
                return ok(map("work_list", l));
            }
            case "addworklist": {
                if (StandInServer.empty(f.get("shop_id"))) return env(800001, "二维码无效", null);
                long begin = f.get("begin_time") == null ? now : Long.parseLong(f.get("begin_time"));
                for (Map<String, Object> w : me.work) {
                    if (((Number) w.get("begin_time")).longValue() == begin && f.get("shop_id").equals(w.get("shop_id"))) {
                        return env(800002, "该班次已添加", null);
                    }
                }
                me.work.add(map("begin_time", begin, "end_time", f.get("end_time") == null ? begin + 4 * 3600 : Long.parseLong(f.get("end_time")),
                        "shop_id", f.get("shop_id"), "shop_name", f.get("shop_name") == null ? "门店" + f.get("shop_id") : f.get("shop_name"), "tag", "排班"));
                return ok("true");
            }
            case "bindsettlementsupplier":
                me.info.put("settlement_supplier_id", f.get("settlement_supplier_id"));
                me.info.put("bind_settlement_supplier_url", "");
                return ok("true");
            case "signnetagreement":
                me.info.put("sign_net_agreement_url", "");
                return ok(true);
            case "gethealthcardinfo":
                return ok(map("pic_urls", me.info.getOrDefault("hc_pic_urls", ""), "health_card_authority", me.info.getOrDefault("hc_authority", "朝阳区疾控中心"),
                        "health_card_date", me.info.getOrDefault("hc_date", "20271231"), "health_card", me.info.getOrDefault("hc_no", "HC0001")));
            case "modifyhealthcardinfo":
                if (StandInServer.empty(f.get("health_card")) || StandInServer.empty(f.get("pic_urls"))) return env(100001, "请填写完整健康证信息", null);
                me.info.put("hc_pic_urls", f.get("pic_urls"));
                me.info.put("hc_no", f.get("health_card"));
                me.info.put("hc_date", f.get("health_card_date"));
                if (f.get("health_card_authority") != null) me.info.put("hc_authority", f.get("health_card_authority"));
                me.info.put("health_card_status", "1");
                return ok("true");
            case "commitdeliveredpic":
                if (o == null) return env(120001, "订单不存在", false);
                o.j.put("picUrls", f.get("pic_urls"));
                return ok(true);
        }
        return env(404, "接口不存在", null);
    }

    /** Text of an H5 page; opening an announcement page marks it read. */
    synchronized String pageText(String host, String path) {
        for (Map<String, Object> a : announcements) {
            if (path.equals(a.get("url"))) {
                a.put("is_read", "1");
                return a.get("title") + "：" + a.get("content");
            }
        }
        return "页面";
    }

    // ---- helpers ----
    private List<Ord> market(String type, String search) {
        List<Ord> l = new ArrayList<>();
        for (Ord x : orders.values()) {
            if (x.rider != null || x.status() != 6000) continue;
            if (type != null && !type.isEmpty() && !type.equals(x.j.get("market_type"))) continue;
            if (search != null && !search.isEmpty() && !x.id().contains(search) && !String.valueOf(x.j.get("order_index")).contains(search)
                    && !String.valueOf(x.j.get("sf_bill_id")).contains(search)
                    && !String.valueOf(x.j.get("user_phone")).endsWith(search)) continue;
            l.add(x);
        }
        return l;
    }

    private List<Ord> mine(String uid, int... statuses) {
        List<Ord> l = new ArrayList<>();
        for (Ord x : orders.values()) if (uid.equals(x.rider) && in(x.status(), statuses)) l.add(x);
        return l;
    }

    /** The rider's orders of a status whose finish/cancel/redistribute time falls in a day (yyyyMMdd) or month (yyyyMM). */
    private List<Ord> done(String uid, int status, String when) {
        List<Ord> l = new ArrayList<>();
        for (Ord x : mine(uid, status)) {
            Object t = status == 9100 ? x.j.get("finish_time") : status == 10000 ? ((Map<?, ?>) x.j.get("cancel_info")).get("cancel_time")
                    : x.j.get("redistribute_time");
            if (day(((Number) t).longValue()).startsWith(when)) l.add(x);
        }
        return l;
    }

    private static List<Map<String, Object>> hist(List<Ord> l) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Ord x : l) {
            Map<?, ?> c = (Map<?, ?>) x.j.get("cancel_info");
            r.add(map("cancel_time", c == null ? 0 : c.get("cancel_time"), "delivery_type", x.j.get("delivery_type"), "expect_time",
                    x.j.get("expect_time"), "finish_time", x.j.get("finish_time"), "goodfee_income", "0", "goodfee_outcome", "0", "order_id", x.id(),
                    "order_index", x.j.get("order_index"), "order_status", String.valueOf(x.status()), "redistribute_time", x.j.get("redistribute_time"),
                    "shop_info", x.j.get("shop_name"), "source_name", x.j.get("source_name"), "user_address", x.j.get("user_address")));
        }
        return r;
    }

    private static Map<String, Object> detail(List<Ord> l, int page, int per) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = Math.max(0, (page - 1) * per); i < Math.min(l.size(), page * per); i++) {
            Ord x = l.get(i);
            items.add(map("order_id", x.id(), "order_index", x.j.get("order_index"), "order_source", x.j.get("source_name"),
                    "user_address", x.j.get("user_address"), "amount", income(x), "finish_time", x.j.get("finish_time"),
                    "detail", java.util.Arrays.asList(map("item_desc", "配送费", "item_amount", income(x)))));
        }
        return map("order_num", String.valueOf(l.size()), "total_amount", String.valueOf(sum(l)), "order_list", items);
    }

    /** Goods money collected on delivery (trade_status 1) and not paid back yet, in cents, as credithome counts it. */
    private int owed(String uid) {
        int owed = 0;
        for (Ord x : mine(uid, 9100)) if ("1".equals(x.j.get("trade_status"))) owed += goods(x);
        return owed;
    }

    private String creditNotice(String uid) {
        int owed = owed(uid);
        return owed > 0 ? "您有" + owed / 100.0 + "元货款待缴纳" : "";
    }

    /** Goods money collected from the customer (get_user_amount, yuan) in cents. */
    private static int goods(Ord x) { return (int) Math.round(toDouble(String.valueOf(x.j.get("get_user_amount"))) * 100); }

    private static int income(Ord x) { return ((Number) x.j.get("delivery_price")).intValue(); }

    private static int sum(List<Ord> l) {
        int s = 0;
        for (Ord x : l) s += income(x);
        return s;
    }

    private int transfers(String uid) {
        Object n = riders.get(uid).info.get("transfers_" + today());
        return n == null ? 0 : (Integer) n;
    }

    private Map<String, Object> transferInfo(Ord o) {
        Map<String, Object> from = riders.get(o.rider).info, to = riders.get(o.transferTo).info;
        return map("from_rider_id", from.get("rider_id"), "to_rider_id", to.get("rider_id"), "from_rider_phone", from.get("rider_phone"),
                "to_rider_phone", to.get("rider_phone"), "begin_time", now(), "end_time", now() + 600, "from_rider_name", from.get("rider_name"),
                "to_rider_name", to.get("rider_name"), "reason", o.transferReason == null ? "" : o.transferReason,
                "rider_id", from.get("rider_id"), "phone_number", from.get("rider_phone"), "rider_name", from.get("rider_name"));
    }

    /** True when the sent position is known (not 0,0), farther than MAX_DISTANCE from the order's shop/user, and not forced. */
    private static boolean far(Map<String, String> f, Ord o, String which) {
        double lat = toDouble(f.get("lat")), lng = toDouble(f.get("lng"));
        if ("1".equals(f.get("is_force")) || (lat == 0 && lng == 0)) return false;
        return meters(lat, lng, ((Number) o.j.get(which + "_lat")).doubleValue(), ((Number) o.j.get(which + "_lng")).doubleValue()) > MAX_DISTANCE;
    }

    /** Meters from the order's shop to its customer, with the shop_/user_ lat and lng in `moved` taking the order's place. */
    private static double meters(Ord o, Map<String, String> moved) {
        double[] p = new double[4];
        String[] k = {"shop_lat", "shop_lng", "user_lat", "user_lng"};
        for (int i = 0; i < 4; i++) p[i] = moved.containsKey(k[i]) ? toDouble(moved.get(k[i])) : ((Number) o.j.get(k[i])).doubleValue();
        return meters(p[0], p[1], p[2], p[3]);
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat1 - lat2) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng1 - lng2) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** The GOODS row of a goods type, or null. */
    private static Object[] goodsType(String type) {
        for (Object[] g : GOODS) if (g[0].equals(type)) return g;
        return null;
    }

    /** Insured price (cents) of a declared value (cents): the goods type's rate per mille, rounded up. */
    private static int insuredPrice(Object[] goods, int declared) {
        return goods == null ? 0 : (declared * (Integer) goods[3] + 999) / 1000;
    }

    private static List<String> ids(List<Ord> l) {
        List<String> r = new ArrayList<>();
        for (Ord x : l) r.add(x.id());
        return r;
    }

    private static boolean in(int v, int... vs) {
        for (int x : vs) if (x == v) return true;
        return false;
    }

    private static boolean one(Object v) { return v != null && String.valueOf(v).equals("1"); }

    private static int toInt(String s, int d) {
        try { return (int) Double.parseDouble(s); } catch (Exception e) { return d; }
    }

    private static double toDouble(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    /** Wall-clock seconds (java.time: Robolectric's fake clock does not reach it). */
    static long now() { return java.time.Instant.now().getEpochSecond(); }
    private static String day(long epochSeconds) { return new SimpleDateFormat("yyyyMMdd").format(new Date(epochSeconds * 1000)); }
    private static String today() { return day(now()); }

    private MockResponse ok(Object data) { return env(0, "success", data); }

    private MockResponse env(int errno, String msg, Object data) {
        Map<String, Object> m = map("errno", errno, "errmsg", msg, "data", data, "st", now());
        Map<String, Object> r = release;
        if (r != null) m.put("av", r.get("av"));
        return StandInServer.json(m);
    }
}
