/*
 * Replacement backend for the app's real server (http://api.example:11023/icpms_appserverV3), which
 * cannot be had. This file holds its state: the data model, the seed loaded from seed.json, the
 * simulated clock and the charging simulation (metering, automatic stop, settlement, bookings).
 * Everything is in memory; Backend serialises all access on the Store instance.
 */
package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    // ------------------------------------------------------------------ model

    static final class Operator {
        int id, chargeType, apppayType, clientType = 1;
        String name, phone;
        boolean carBinding;
        int[][] topup, service;          // {payAmount yuan, promotionMaxMoney yuan} x 4
    }

    static final class Station {
        int id, cityId, parkFeeFlag, parkFreeHour;
        Operator operator;
        String name, address, mobile, parkFeeNote = "";
        double lat, lng, parkFeeEveryhour;
        final List<Pile> piles = new ArrayList<>();
    }

    static final class Pile {
        int id, pileModel = 1, bookFlag, moreTypeFlag, ownerId;
        String code;
        Station station;                 // null for a home pile
        Operator operator;               // null for a home pile
        boolean dc, online = true;
        double power, upMoney, elecPrice, servicePrice, bookFeePerHour;
        final List<Gun> guns = new ArrayList<>();

        String stationName() { return station != null ? station.name : "家用充电桩"; }
        String acDc() { return dc ? "直流" : "交流"; }
        String voltageScope() { return dc ? "200-750V" : "220V"; }
        Gun gun(int id) { for (Gun g : guns) if (g.id == id) return g; return null; }
    }

    static final class Gun {
        Pile pile;
        int id, type, state;             // type 1 car, 2 e-bike; state as MyUtils.GUN_STATE_*
        String serial;                   // order placed on this gun
    }

    static final class Member {
        int id, sex = -1;
        String mobile, password, nickname, deviceId = "", imageurl = "", token;
        byte[] avatar;
        long createdAt, cancelVerifiedAt;
    }

    static final class Org {
        int id, ownerId;
        String name;
        final Set<Integer> subs = new LinkedHashSet<>();
    }

    static final class Account {
        long remain, give, service, serviceGive;   // fen
    }

    static final class Car {
        int id, memberId;
        String plate, vin;
        long limitQuota;                 // fen
        final Set<Integer> operatorIds = new LinkedHashSet<>();
    }

    static final class Card {
        String cardno, name;
        int memberId, operatorId, state; // state 1 normal, 2 reported lost
        long createDate;
    }

    static final class Coupon {
        int id, memberId, operatorId, type;
        long money, consume, effect, expire;
        boolean used;
    }

    static final class Promotion {
        int id, operatorId, cityId;
        String summary;
        long effect, expire;
    }

    static final class Favourite {
        int memberId, type, storeId;     // type 1 station, 2 promotion
        String name;
        long createdAt;
    }

    static final class PayOrder {
        String serial, kind;             // kind: account, service, charge
        int memberId, operatorId, capitalType, status;   // status 0 pending, 1 paid, 2 failed, 3 timed out
        long amount, createdAt, paidAt, refunded;
    }

    static final class Order {
        String serial, vin = "", plate = "", parkLastSerial = "";
        int orderId, memberId, orgId, gunId, bookType, state, capitalType, couponId, chargeLevel = 1,
            moreType, bookDur, startFailures, gunPrev = -1, invoiceId;
        Pile pile;
        boolean paid, personal;
        double energy, moreTypeData;
        long precharge, couponMoney, wantEnd, bookStart, bookEnd, begin, end, payDate, createdAt,
             electric, serviceFee, bookFee, discount, refund, deductService, parkLast, parkNow, payMoney;
    }

    static final class Invoice {
        int id, createYear, memberId, operatorId, type;
        long amount, applyDate;
        String serial, title, taxno, content, bank, addrtel, remark, receiver, address, mobile, startYmd, endYmd;
    }

    static final class Arrears {
        int memberId, operatorId;
        String serial;
        long money;
    }

    // ------------------------------------------------------------------ state

    static final double BATTERY_KWH = 60;           // a session stops at the latest when a car takes this much
    static final ZoneId ZONE = ZoneId.systemDefault();
    static final DateTimeFormatter YMDHMS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    final JSONObject seed;
    long clockOffset;
    final Map<Integer, Operator> operators = new LinkedHashMap<>();
    final Map<Integer, Station> stations = new LinkedHashMap<>();
    final Map<String, Pile> piles = new LinkedHashMap<>();        // by code
    final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<Integer, Org> orgs = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();  // "m:<memberId>:<operatorId>" or "o:<orgId>:<operatorId>"
    final List<Car> cars = new ArrayList<>();
    final List<Card> cards = new ArrayList<>();
    final List<Coupon> coupons = new ArrayList<>();
    final List<Promotion> promotions = new ArrayList<>();
    final List<Favourite> favourites = new ArrayList<>();
    final Map<String, PayOrder> payOrders = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Invoice> invoices = new ArrayList<>();
    final Map<Integer, JSONObject> invoiceInfo = new LinkedHashMap<>();
    final List<Arrears> arrears = new ArrayList<>();
    final Map<String, String[]> sms = new LinkedHashMap<>();     // "<purpose>:<mobile>" -> {code, expiresAt}
    final Map<String, String> lastSms = new LinkedHashMap<>();   // mobile -> last code sent
    JSONObject version;
    int nextId = 1, nextMemberId = 10001, nextPileId = 1;
    long serialSeq;

    Store() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("stubs/backend/seed.json is not on the class path");
            seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        load();
    }

    long now() { return System.currentTimeMillis() + clockOffset; }

    int newId() { return nextId++; }

    /** A serial number: time of day to the second plus a running number, e.g. 202405211430120007. */
    String newSerial() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(now()), ZONE).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%04d", ++serialSeq % 10000);
    }

    // ------------------------------------------------------------------ seed

    private long days(JSONObject o, String key) { return now() + o.getLongValue(key) * 86_400_000L; }

    private static int[][] tiles(JSONArray a) {
        int[][] t = new int[a.size()][];
        for (int i = 0; i < a.size(); i++) t[i] = new int[]{a.getJSONArray(i).getIntValue(0), a.getJSONArray(i).getIntValue(1)};
        return t;
    }

    private Pile pile(JSONObject p, Station st, Operator op) {
        Pile pile = new Pile();
        pile.id = nextPileId++;
        pile.code = p.getString("code");
        pile.station = st;
        pile.operator = op;
        pile.dc = p.getBooleanValue("dc");
        pile.power = p.getDoubleValue("power");
        pile.pileModel = p.getIntValue("model") == 0 ? 1 : p.getIntValue("model");
        pile.bookFlag = p.getIntValue("bookFlag");
        pile.moreTypeFlag = p.getIntValue("moreType");
        pile.upMoney = p.getDoubleValue("upMoney");
        pile.online = !Boolean.FALSE.equals(p.getBoolean("online"));
        int gunType = p.containsKey("gunType") ? p.getIntValue("gunType") : 1;
        JSONArray guns = p.getJSONArray("guns");
        for (int i = 0; i < guns.size(); i++) {
            Gun g = new Gun();
            g.pile = pile;
            g.id = i + 1;
            g.type = gunType;
            g.state = pile.online ? guns.getIntValue(i) : 53;
            pile.guns.add(g);
        }
        piles.put(pile.code, pile);
        return pile;
    }

    private void load() {
        version = seed.getJSONObject("version");
        for (Object o : seed.getJSONArray("operators")) {
            JSONObject j = (JSONObject) o;
            Operator op = new Operator();
            op.id = j.getIntValue("id");
            op.name = j.getString("name");
            op.phone = j.getString("phone");
            op.chargeType = j.getIntValue("chargeType");
            op.apppayType = j.getIntValue("apppayType");
            op.carBinding = j.getBooleanValue("carBinding");
            op.topup = tiles(j.getJSONArray("topup"));
            op.service = tiles(j.getJSONArray("service"));
            operators.put(op.id, op);
        }
        for (Object o : seed.getJSONArray("stations")) {
            JSONObject j = (JSONObject) o;
            Station st = new Station();
            st.id = j.getIntValue("id");
            st.operator = operators.get(j.getIntValue("operator"));
            st.cityId = j.getIntValue("city");
            st.name = j.getString("name");
            st.address = j.getString("address");
            st.mobile = j.getString("mobile");
            st.lat = j.getDoubleValue("lat");
            st.lng = j.getDoubleValue("lng");
            st.parkFeeFlag = j.getIntValue("parkFeeFlag");
            if (j.containsKey("parkFeeNote")) st.parkFeeNote = j.getString("parkFeeNote");
            st.parkFeeEveryhour = j.getDoubleValue("parkFeeEveryhour");
            st.parkFreeHour = j.getIntValue("parkFreeHour");
            for (Object po : j.getJSONArray("piles")) {
                Pile p = pile((JSONObject) po, st, st.operator);
                p.elecPrice = j.getDoubleValue("elecPrice");
                p.servicePrice = j.getDoubleValue("servicePrice");
                p.bookFeePerHour = j.getDoubleValue("bookFeePerHour");
                st.piles.add(p);
            }
            stations.put(st.id, st);
        }
        for (Object o : seed.getJSONArray("homePiles")) {
            JSONObject j = (JSONObject) o;
            pile(j, null, null).ownerId = j.getIntValue("owner");
        }
        for (Object o : seed.getJSONArray("members")) {
            JSONObject j = (JSONObject) o;
            Member m = new Member();
            m.id = j.getIntValue("id");
            m.mobile = j.getString("mobile");
            m.password = j.getString("password");
            m.nickname = j.getString("nickname");
            m.sex = j.getIntValue("sex");
            m.createdAt = now();
            members.put(m.id, m);
            nextMemberId = Math.max(nextMemberId, m.id + 1);
        }
        for (Object o : seed.getJSONArray("orgs")) {
            JSONObject j = (JSONObject) o;
            Org org = new Org();
            org.id = j.getIntValue("id");
            org.name = j.getString("name");
            org.ownerId = j.getIntValue("owner");
            for (Object s : j.getJSONArray("subs")) org.subs.add(((Number) s).intValue());
            orgs.put(org.id, org);
        }
        for (Object o : seed.getJSONArray("accounts")) {
            JSONObject j = (JSONObject) o;
            Account a = j.containsKey("org") ? orgAccount(j.getIntValue("org"), j.getIntValue("operator"))
                                             : account(j.getIntValue("member"), j.getIntValue("operator"));
            a.remain = j.getLongValue("remain");
            a.give = j.getLongValue("give");
            a.service = j.getLongValue("service");
            a.serviceGive = j.getLongValue("serviceGive");
        }
        for (Object o : seed.getJSONArray("coupons")) {
            JSONObject j = (JSONObject) o;
            Coupon c = new Coupon();
            c.id = newId();
            c.memberId = j.getIntValue("member");
            c.operatorId = j.getIntValue("operator");
            c.type = j.getIntValue("type");
            c.money = j.getLongValue("money");
            c.consume = j.getLongValue("consume");
            c.effect = days(j, "effectDays");
            c.expire = days(j, "expireDays");
            c.used = j.getBooleanValue("used");
            coupons.add(c);
        }
        for (Object o : seed.getJSONArray("cards")) {
            JSONObject j = (JSONObject) o;
            Card c = new Card();
            c.cardno = j.getString("cardno");
            c.memberId = j.getIntValue("member");
            c.operatorId = j.getIntValue("operator");
            c.name = j.getString("name");
            c.state = j.getIntValue("state");
            c.createDate = days(j, "createDays");
            cards.add(c);
        }
        for (Object o : seed.getJSONArray("cars")) {
            JSONObject j = (JSONObject) o;
            Car c = new Car();
            c.id = newId();
            c.memberId = j.getIntValue("member");
            c.plate = j.getString("plateNumber");
            c.vin = j.getString("vin");
            c.limitQuota = j.getLongValue("limitQuota");
            for (Object op : j.getJSONArray("operators")) c.operatorIds.add(((Number) op).intValue());
            cars.add(c);
        }
        for (Object o : seed.getJSONArray("promotions")) {
            JSONObject j = (JSONObject) o;
            Promotion p = new Promotion();
            p.id = j.getIntValue("id");
            p.operatorId = j.getIntValue("operator");
            p.cityId = j.getIntValue("city");
            p.summary = j.getString("summary");
            p.effect = days(j, "effectDays");
            p.expire = days(j, "expireDays");
            promotions.add(p);
        }
        List<Order> history = new ArrayList<>();
        for (Object o : seed.getJSONArray("history")) {
            JSONObject j = (JSONObject) o;
            Order ord = newOrder(j.getIntValue("member"), piles.get(j.getString("pile")), j.getIntValue("gun"));
            ord.orgId = j.getIntValue("org");
            ord.capitalType = j.getIntValue("capitalType");
            ord.precharge = j.getLongValue("precharge");
            ord.paid = true;
            ord.begin = ord.payDate = ord.createdAt = now() - j.getLongValue("daysAgo") * 86_400_000L;
            ord.end = ord.begin + j.getLongValue("minutes") * 60_000L;
            ord.energy = j.getDoubleValue("energy");
            price(ord);
            bill(ord, false);
            ord.state = 9;
            history.add(ord);
        }
        for (Object o : seed.getJSONArray("topups")) {
            JSONObject j = (JSONObject) o;
            PayOrder p = newPayOrder(j.getIntValue("member"), j.getIntValue("operator"), j.getString("kind"),
                    j.getIntValue("capitalType"), j.getLongValue("amount"));
            p.status = 1;
            p.createdAt = p.paidAt = now() - j.getLongValue("daysAgo") * 86_400_000L;
        }
        for (Object o : seed.getJSONArray("parkArrears")) {
            JSONObject j = (JSONObject) o;
            Arrears a = new Arrears();
            a.memberId = j.getIntValue("member");
            a.operatorId = j.getIntValue("operator");
            a.serial = history.get(j.getIntValue("serialOfHistory")).serial;
            a.money = j.getLongValue("money");
            arrears.add(a);
        }
    }

    // ------------------------------------------------------------------ lookups

    Account account(int memberId, int operatorId) {
        return accounts.computeIfAbsent("m:" + memberId + ":" + operatorId, k -> new Account());
    }

    Account orgAccount(int orgId, int operatorId) {
        return accounts.computeIfAbsent("o:" + orgId + ":" + operatorId, k -> new Account());
    }

    /** An account read without creating it: a zero one when the owner has none yet. */
    Account peekAccount(String kind, int ownerId, int operatorId) {
        Account a = accounts.get(kind + ":" + ownerId + ":" + operatorId);
        return a != null ? a : new Account();
    }

    Member memberByMobile(String mobile) {
        for (Member m : members.values()) if (m.mobile.equals(mobile)) return m;
        return null;
    }

    Org orgOwnedBy(int memberId) {
        for (Org o : orgs.values()) if (o.ownerId == memberId) return o;
        return null;
    }

    /** The org whose account a member may charge from: one they belong to, or one they own. */
    Org orgOf(int memberId) {
        for (Org o : orgs.values()) if (o.subs.contains(memberId)) return o;
        return orgOwnedBy(memberId);
    }

    Pile pileById(int id) {
        for (Pile p : piles.values()) if (p.id == id) return p;
        return null;
    }

    boolean favourite(int memberId, int type, int storeId) {
        for (Favourite f : favourites) if (f.memberId == memberId && f.type == type && f.storeId == storeId) return true;
        return false;
    }

    boolean usable(Coupon c, long t) { return !c.used && c.effect <= t && t < c.expire; }

    // ------------------------------------------------------------------ orders and payments

    Order newOrder(int memberId, Pile pile, int gunId) {
        Order o = new Order();
        o.serial = newSerial();
        o.orderId = newId();
        o.memberId = memberId;
        o.pile = pile;
        o.gunId = gunId;
        o.createdAt = now();
        o.state = 1;
        Car car = carFor(memberId, pile.operator);
        if (car != null) {
            o.vin = car.vin;
            o.plate = car.plate;
        }
        orders.put(o.serial, o);
        return o;
    }

    /** The member's car bound to an operator: it is the car charged at that operator's piles. */
    Car carFor(int memberId, Operator op) {
        for (Car c : cars) if (c.memberId == memberId && op != null && c.operatorIds.contains(op.id)) return c;
        return null;
    }

    /** The member's unpaid parking fees at an operator. */
    List<Arrears> arrearsOf(int memberId, int operatorId) {
        List<Arrears> list = new ArrayList<>();
        for (Arrears a : arrears) if (a.memberId == memberId && a.operatorId == operatorId) list.add(a);
        return list;
    }

    PayOrder newPayOrder(int memberId, int operatorId, String kind, int capitalType, long amount) {
        PayOrder p = new PayOrder();
        p.serial = newSerial();
        p.memberId = memberId;
        p.operatorId = operatorId;
        p.kind = kind;
        p.capitalType = capitalType;
        p.amount = amount;
        p.createdAt = now();
        payOrders.put(p.serial, p);
        return p;
    }

    /** The WeChat/Alipay payment of a charging or booking order, under the order's own serial. */
    PayOrder payOrderFor(Order o) {
        PayOrder p = newPayOrder(o.memberId, o.pile.operator.id, "charge", o.capitalType, o.precharge);
        payOrders.remove(p.serial);
        p.serial = o.serial;
        payOrders.put(p.serial, p);
        return p;
    }

    /** Settles a pay order: credits a top-up, or marks a charging/booking order paid. */
    void paid(PayOrder p) {
        p.status = 1;
        p.paidAt = now();
        Operator op = operators.get(p.operatorId);
        switch (p.kind) {
            case "account": {
                Account a = account(p.memberId, p.operatorId);
                a.remain += p.amount;
                a.give += bonus(op.topup, p.amount);
                break;
            }
            case "service": {
                Account a = account(p.memberId, p.operatorId);
                a.service += p.amount;
                a.serviceGive += bonus(op.service, p.amount);
                break;
            }
            default:
                Order o = orders.get(p.serial);
                if (o != null && !o.paid) orderPaid(o);
        }
    }

    /** The gift for a top-up: that of the largest tile the amount reaches. */
    static long bonus(int[][] tiles, long amountFen) {
        long gift = 0;
        for (int[] t : tiles) if (amountFen >= t[0] * 100L) gift = Math.max(gift, t[1] * 100L);
        return gift;
    }

    void orderPaid(Order o) {
        o.paid = true;
        o.payDate = now();
        o.state = 1;
        if (o.orgId == 0) {              // parking fees left unpaid at this operator are paid from this order
            for (Arrears a : arrearsOf(o.memberId, o.pile.operator.id)) {
                o.parkLast += a.money;
                if (o.parkLastSerial.isEmpty()) o.parkLastSerial = a.serial;
                arrears.remove(a);
            }
        }
        if (o.bookType != 0) {           // a booking holds its gun from payment on ("预约中")
            Gun g = o.pile.gun(o.gunId);
            o.gunPrev = g.state;
            g.state = 55;
            g.serial = o.serial;
        }
    }

    // ------------------------------------------------------------------ metering

    double kw(Order o) {
        double factor = o.chargeLevel == 0 ? 0.5 : o.chargeLevel == 2 ? 1.0 : 0.8;   // easy / fast / VIP
        return o.pile.power * factor;
    }

    /** Price per kWh in fen: electricity, service, and the VIP surcharge on the service part. */
    long[] perKwh(Order o) {
        double service = o.pile.servicePrice + (o.chargeLevel == 2 ? o.pile.upMoney : 0);
        return new long[]{Math.round(o.pile.elecPrice * 100), Math.round(service * 100)};
    }

    /** When the running session stops by itself: money used up, target reached, wanted end time, or battery full. */
    long stopAt(Order o) {
        double hours = BATTERY_KWH / kw(o);
        long[] p = perKwh(o);
        if (!o.personal && p[0] + p[1] > 0) {
            long budget = o.precharge - o.parkLast - o.bookFee;
            hours = Math.min(hours, Math.max(0, budget) / (kw(o) * (p[0] + p[1])));
        }
        if (o.moreType == 2 && o.moreTypeData > 0) hours = Math.min(hours, o.moreTypeData / kw(o));
        if (o.moreType == 3 && o.moreTypeData > 0) hours = Math.min(hours, o.moreTypeData / 60.0);
        if (o.chargeLevel == 0 && o.wantEnd > o.begin) hours = Math.min(hours, (o.wantEnd - o.begin) / 3_600_000.0);
        return o.begin + (long) (hours * 3_600_000L);
    }

    /** Meters the session up to time t (not past its stop time). */
    void meter(Order o, long t) {
        long until = Math.min(t, stopAt(o));
        o.energy = Math.max(0, until - o.begin) / 3_600_000.0 * kw(o);
        price(o);
    }

    void price(Order o) {
        long[] p = perKwh(o);
        double kwh = Math.floor(o.energy * 100) / 100;
        o.electric = Math.round(kwh * p[0]);
        o.serviceFee = Math.round(kwh * p[1]);
    }

    int percent(Order o, long t) {
        if (o.state == 9) return 100;
        if (o.state != 3) return 0;
        long stop = stopAt(o);
        if (stop <= o.begin) return 100;
        return (int) Math.min(100, (t - o.begin) * 100 / (stop - o.begin));
    }

    /** Booking fee for the minutes the gun was held, up to the booked time. */
    long heldFee(Order o, long t) {
        long minutes = Math.min(o.bookDur, Math.max(0, (t - o.bookStart + 59_999) / 60_000));
        return Math.round(o.pile.bookFeePerHour * 100 * minutes / 60.0);
    }

    long plannedBookFee(Order o) { return Math.round(o.pile.bookFeePerHour * 100 * o.bookDur / 60.0); }

    // ------------------------------------------------------------------ state changes

    void startCharging(Order o, long t) {
        if (o.bookType != 0) o.bookFee = heldFee(o, t);
        o.state = 3;
        o.begin = t;
        Gun g = o.pile.gun(o.gunId);
        g.state = 3;
        g.serial = o.serial;
    }

    /** Works out the bill of a metered (or never started) order, without moving money. */
    void bill(Order o) { bill(o, true); }

    void bill(Order o, boolean useServiceBalance) {
        long cost = o.electric + o.serviceFee + o.bookFee;
        if (o.personal) return;
        Station st = o.pile.station;
        o.parkNow = 0;
        if (st != null && st.parkFeeFlag == 1 && o.begin > 0 && o.end > o.begin) {
            long hours = (o.end - o.begin + 3_599_999) / 3_600_000 - st.parkFreeHour;
            if (hours > 0) o.parkNow = Math.round(hours * st.parkFeeEveryhour * 100);
        }
        o.discount = o.energy > 0 ? Math.min(o.couponMoney, cost) : 0;
        long due = cost - o.discount + o.parkLast + o.parkNow;
        o.deductService = 0;
        if (useServiceBalance && o.orgId == 0 && o.energy > 0) {
            Account a = peekAccount("m", o.memberId, o.pile.operator.id);
            o.deductService = Math.min(Math.min(o.serviceFee, due), a.service + a.serviceGive);
        }
        long fromPrecharge = Math.min(due - o.deductService, o.precharge);
        o.payMoney = fromPrecharge + o.deductService;
        o.refund = o.precharge - fromPrecharge;
    }

    /**
     * Closes an order at time t: meters it, bills it, moves the money (service balance, refund to the
     * balance it came from, new parking arrears), frees the gun and sets the final state (9 settled,
     * 2 booking closed).
     */
    void close(Order o, long t, int finalState) {
        if (o.state == 3) meter(o, t);
        else if (o.state == 11) o.bookFee = heldFee(o, t);
        o.end = o.state == 3 ? Math.min(t, stopAt(o)) : t;
        bill(o);
        if (!o.personal) {
            if (o.deductService > 0) {
                Account a = account(o.memberId, o.pile.operator.id);
                long fromGift = Math.min(a.serviceGive, o.deductService);
                a.serviceGive -= fromGift;
                a.service -= o.deductService - fromGift;
            }
            long cost = o.electric + o.serviceFee + o.bookFee - o.discount + o.parkLast + o.parkNow;
            long shortfall = cost - o.payMoney;
            if (shortfall > 0) {
                Arrears a = new Arrears();
                a.memberId = o.memberId;
                a.operatorId = o.pile.operator.id;
                a.serial = o.serial;
                a.money = shortfall;
                arrears.add(a);
            }
            if (o.capitalType == 3) {
                long spent = o.payMoney - o.deductService;
                if (o.orgId != 0) {
                    orgAccount(o.orgId, o.pile.operator.id).remain += o.refund;
                } else {                 // the gift balance pays first; what it covers goes back to the main balance
                    Account a = account(o.memberId, o.pile.operator.id);
                    long fromGift = Math.min(a.give, spent);
                    a.give -= fromGift;
                    a.remain += o.refund + fromGift;
                }
            } else {
                PayOrder p = payOrders.get(o.serial);
                if (p != null) p.refunded = o.refund;
            }
            if (o.discount == 0 && o.couponId != 0) {
                for (Coupon c : coupons) if (c.id == o.couponId) c.used = false;
            }
        }
        Gun g = o.pile.gun(o.gunId);
        if (g != null && o.serial.equals(g.serial)) {
            g.serial = null;
            if (g.state == 3) g.state = 2;                     // the car stays plugged in
            else if (g.state == 55 || g.state == 60) g.state = o.gunPrev >= 0 ? o.gunPrev : 1;
        }
        o.state = finalState;
    }

    /** Lets time act: sessions stop by themselves, bookings start or lapse, unpaid orders time out. */
    void tick() {
        long t = now();
        for (Order o : new ArrayList<>(orders.values())) {
            if (!o.paid) continue;
            if ((o.state == 11 || o.state == 1) && o.bookType != 0 && t >= o.bookEnd) {
                if (o.state == 11 && o.bookType == 2) startCharging(o, o.bookEnd);
                else close(o, o.bookEnd, 2);
            }
            if (o.state == 3 && t >= stopAt(o)) close(o, stopAt(o), 9);
        }
        for (PayOrder p : payOrders.values()) {
            if (p.status == 0 && t - p.createdAt > 50 * 60_000L) {
                p.status = 3;
                Order o = orders.get(p.serial);
                if (o != null && !o.paid) {
                    o.state = 2;
                    for (Coupon c : coupons) if (c.id == o.couponId) c.used = false;
                }
            }
        }
    }

    /** The buttons of the charging screen: 0 stop, 1 refund, 2 call the operator, 3 change gun, 4 none. */
    int operState(Order o) {
        Gun g = o.pile.gun(o.gunId);
        boolean fault = !o.pile.online || g == null || g.state == 4 || g.state == 51 || g.state == 52 || g.state == 53;
        if (o.state == 3) return fault ? 2 : 0;
        if (o.state == 1 && o.startFailures > 0) return fault ? 1 : 3;
        return 4;
    }

    /** Orders still open for a member: paid and neither settled nor closed. */
    List<Order> currentOrders(int memberId) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) if (o.memberId == memberId && o.paid && o.state != 9 && o.state != 2) list.add(o);
        list.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        return list;
    }

    // ------------------------------------------------------------------ formatting

    static String yuan(long fen) { return String.format("%.2f", fen / 100.0); }

    static String yuanStr(long fen) { return yuan(fen) + "元"; }

    static String time(long ms) { return ms <= 0 ? "" : LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZONE).format(YMDHMS); }

    static String day(long ms) { return LocalDate.ofInstant(Instant.ofEpochMilli(ms), ZONE).format(YMD); }

    static String duration(long ms) {
        long s = Math.max(0, ms) / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** "yyyy-MM-dd HH:mm:ss" to epoch ms, or -1. */
    static long parseTime(String s) {
        try {
            return LocalDateTime.parse(s.trim(), YMDHMS).atZone(ZONE).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** "yyyy-MM-dd" to the epoch ms of that day's start, or -1. */
    static long parseDay(String s) {
        try {
            return LocalDate.parse(s.trim(), YMD).atStartOfDay(ZONE).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double r = 6_371_000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    static String distanceText(double m) {
        if (m < 0) return "";
        return m < 1000 ? Math.round(m) + "m" : String.format("%.1fkm", m / 1000);
    }
}
