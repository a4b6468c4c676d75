/*
 * Replacement backend for the app's real server, which cannot be had: the charging order, keyed by
 * its serial number, from payment through start, metering, stop and settlement; bookings; home
 * piles; refunds; current orders and charge records (payController/add*ChargeOrder*,
 * orgPayController/*, book/* except getPileBookType, charge/*, chargingOrder/*, refund/*,
 * chargeRecord/*, parkFee/getParkFeeDetail).
 */
package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import stubs.backend.Backend.Api;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;
import stubs.backend.Store.Account;
import stubs.backend.Store.Arrears;
import stubs.backend.Store.Car;
import stubs.backend.Store.Coupon;
import stubs.backend.Store.Gun;
import stubs.backend.Store.Member;
import stubs.backend.Store.Order;
import stubs.backend.Store.Org;
import stubs.backend.Store.Pile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static stubs.backend.Backend.obj;
import static stubs.backend.Store.yuan;
import static stubs.backend.Store.yuanStr;

final class ChargeApi {

    private ChargeApi() {
    }

    static void routes(Map<String, Api> r) {
        r.put("/payController/addChargeOrderPay.action", (s, q) -> create(s, q, false, false, false));
        r.put("/payController/addttuChargeOrderPay.action", (s, q) -> create(s, q, true, false, false));
        r.put("/payController/addMoreChargeTypeOrderPay.action", (s, q) -> create(s, q, true, true, false));
        r.put("/orgPayController/addChargeOrderOrgPay.action", (s, q) -> create(s, q, false, false, true));
        r.put("/orgPayController/addttuChargeOrderOrgPay.action", (s, q) -> create(s, q, true, false, true));
        r.put("/book/createBookOrder.action", (s, q) -> create(s, q, true, false, false));
        r.put("/book/startBookCharge.action", ChargeApi::bookCommand);
        r.put("/book/updatebookOrderTime.action", ChargeApi::updateBookTime);
        r.put("/book/getMemberLastBookOrder.action", ChargeApi::lastBookTime);
        r.put("/book/getBookOrderBySeril.action", (s, q) -> detail(s, order(s, q.s("serialnumber"), null)));
        r.put("/charge/sendChargeRequest.action", ChargeApi::chargeCommand);
        r.put("/charge/changeGun.action", ChargeApi::changeGun);
        r.put("/charge/personalPileStart.action", ChargeApi::homeStart);
        r.put("/charge/personalPileEnd.action", ChargeApi::homeEnd);
        r.put("/chargingOrder/listNowMemberOrders.action", ChargeApi::currentOrders);
        r.put("/chargingOrder/getOrderDetail.action", (s, q) -> {
            Order o = order(s, q.s("serialnumber"), null);
            if (!o.paid) throw new Fail(o.state == 2 ? "订单支付已超时" : "订单尚未支付");
            return detail(s, o);
        });
        r.put("/refund/manualRefund.action", ChargeApi::refund);
        r.put("/chargeRecord/listChargeRecord.action", (s, q) -> {
            Member m = q.member(s);
            return records(s, q, o -> o.memberId == m.id && o.orgId == 0);
        });
        r.put("/chargeRecord/listOrgChargeRecord.action", (s, q) -> {
            Member m = q.member(s);
            Org org = s.orgOf(m.id);
            if (org == null) throw new Fail("您不是企业成员");
            boolean owner = org.ownerId == m.id;
            return records(s, q, o -> o.orgId == org.id && (owner || o.memberId == m.id));
        });
        r.put("/chargeRecord/getChargeRecordDetail.action", ChargeApi::bill);
        r.put("/parkFee/getParkFeeDetail.action", (s, q) -> {
            Member m = q.member(s);
            Pile p = StationApi.publicPile(s, q.s("pileCode"));
            List<Arrears> owed = s.arrearsOf(m.id, p.operator.id);
            long money = owed.stream().mapToLong(a -> a.money).sum();
            return owed.isEmpty() ? obj("parkArrearsFlag", 2, "parkMoney", "0.00", "orderSerial", "")
                                  : obj("parkArrearsFlag", 1, "parkMoney", yuan(money), "orderSerial", owed.get(0).serial);
        });
    }

    // ------------------------------------------------------------------ helpers

    static Order order(Store s, String serial, Member m) {
        Order o = s.orders.get(serial);
        if (o == null || m != null && o.memberId != m.id) throw new Fail("订单不存在");
        return o;
    }

    /** Whether charging can start on a gun now: a car plugged in (2); an e-bike gun idle too; or the gun held for this order. */
    static boolean startable(Gun g, Order o) {
        if (g == null || !g.pile.online) return false;
        if (o != null && o.serial.equals(g.serial) && (g.state == 55 || g.state == 60)) return true;
        return g.type == 2 ? g.state == 0 || g.state == 1 || g.state == 2 : g.state == 2;
    }

    private static Gun gun(Pile p, Req q) {
        Gun g = p.gun(q.i("gunId", 0));
        if (g == null) throw new Fail("充电枪不存在");
        if (!p.online) throw new Fail("充电桩离线，暂不能使用");
        return g;
    }

    // ------------------------------------------------------------------ creating and paying orders

    /**
     * All charging payments: immediate (plain, TTU with charge level, by amount/energy/time),
     * from the org account, and bookings (book/createBookOrder, which sends payMoney and the times).
     */
    private static Object create(Store s, Req q, boolean ttu, boolean moreType, boolean orgPay) {
        Member m = q.member(s);
        Pile p = StationApi.publicPile(s, q.s("pileCode"));
        Gun g = gun(p, q);
        boolean booking = q.has("bookType");
        int bookType = booking ? q.i("bookType") : 0;
        long amount = q.i(booking ? "payMoney" : "amount", 0);
        int capitalType = q.i("capitalType", 0);
        if (amount <= 0) throw new Fail("请输入充电金额");
        if (capitalType < 1 || capitalType > 3 || orgPay && capitalType != 3) throw new Fail("请选择支付方式");
        for (Order o : s.currentOrders(m.id)) if (o.pile == p && o.gunId == g.id) throw new Fail("您在该充电枪上已有未完成的订单");

        long bookStart = 0, bookEnd = 0;
        int bookDur = 0;
        if (booking) {
            if (bookType != 1 && bookType != 2) throw new Fail("预约类型有误");
            if (p.bookFlag <= 0) throw new Fail("该充电桩不支持预约");
            bookDur = q.i("durTime", 0);
            if (bookDur <= 0 || bookDur > p.bookFlag) throw new Fail("预约时长应在1-" + p.bookFlag + "分钟之间");
            bookStart = Store.parseTime(q.s("bookStartTime"));
            if (bookStart < 0) bookStart = s.now();
            bookEnd = Store.parseTime(q.s("bookEndTime"));
            if (bookEnd < 0) bookEnd = bookStart + bookDur * 60_000L;
            boolean gunOk = bookType == 1 ? g.state == 1 : startable(g, null);
            if (!gunOk) throw new Fail(bookType == 1 ? "该充电枪当前不可预约" : "请先将充电枪插好再预约定时充电");
            if (Math.round(p.bookFeePerHour * 100 * bookDur / 60.0) >= amount) throw new Fail("预付金额不足以支付预约服务费");
        } else if (!startable(g, null)) {
            throw new Fail("该充电枪不可使用");
        }

        int level = ttu ? Math.max(0, Math.min(2, q.i("chargeLevel", 1))) : 1;
        long wantEnd = 0;
        if (level == 0) {
            wantEnd = Store.parseTime(q.s("wantEndTime"));
            if (wantEnd <= s.now()) throw new Fail("请选择正确的结束时间");
        }
        int mode = moreType ? q.i("moreType", 1) : 0;
        double modeData = moreType ? q.d("moreTypeData", 0) : 0;
        if ((mode == 2 || mode == 3) && modeData <= 0) throw new Fail(mode == 2 ? "请输入充电电量" : "请输入充电时长");

        Coupon coupon = null;
        int couponId = q.i("couponId", 0);
        if (couponId != 0) {
            for (Coupon c : s.coupons) if (c.id == couponId && c.memberId == m.id && c.operatorId == p.operator.id) coupon = c;
            if (coupon == null || !s.usable(coupon, s.now())) throw new Fail("优惠券不可用");
            if (amount < coupon.consume) throw new Fail("未满足优惠券使用条件（满" + yuan(coupon.consume) + "元可用）");
        }
        Car car = s.carFor(m.id, p.operator);
        if (car != null && car.limitQuota > 0 && amount > car.limitQuota) {
            throw new Fail("超出车辆" + car.plate + "单次充电限额" + yuanStr(car.limitQuota));
        }
        long owed = orgPay ? 0 : s.arrearsOf(m.id, p.operator.id).stream().mapToLong(a -> a.money).sum();
        if (owed > 0 && amount <= owed) throw new Fail("预付金额需大于欠缴的停车费" + yuanStr(owed));
        Org org = null;
        Account account = null;
        if (orgPay) {
            org = s.orgOf(m.id);
            if (org == null) throw new Fail("您不是企业成员，不能使用企业账户");
            account = s.orgAccount(org.id, p.operator.id);
        } else if (capitalType == 3) {
            account = s.account(m.id, p.operator.id);
        }
        if (account != null && account.remain < amount) throw new Fail("账户余额不足，请先充值");

        Order o = s.newOrder(m.id, p, g.id);
        o.orgId = org == null ? 0 : org.id;
        o.capitalType = capitalType;
        o.precharge = amount;
        o.chargeLevel = level;
        o.wantEnd = wantEnd;
        o.moreType = mode;
        o.moreTypeData = modeData;
        o.bookType = bookType;
        o.bookStart = bookStart;
        o.bookEnd = bookEnd;
        o.bookDur = bookDur;
        if (coupon != null) {
            coupon.used = true;
            o.couponId = coupon.id;
            o.couponMoney = coupon.money;
        }
        String response = "";
        if (account != null) {
            account.remain -= amount;
            s.orderPaid(o);
        } else {
            response = WalletApi.payResponse(s, s.payOrderFor(o), (booking ? "预约充电" : "充电") + "预付款-" + p.code);
        }
        return new Reply(obj("paySerialnumber", o.serial, "response", response), account != null ? "支付成功" : "请完成支付");
    }

    // ------------------------------------------------------------------ commands

    private static Object chargeCommand(Store s, Req q) {
        Order o = order(s, q.s("serialnumber"), q.member(s));
        switch (q.i("cmd", 0)) {
            case 1:
                if (o.state == 3) return new Reply("", "正在充电中");
                if (!o.paid || o.state != 1) throw new Fail("当前订单不能启动充电");
                return start(s, o);
            case 2:
                if (o.state == 9) return new Reply("", "订单已结算");
                if (o.state != 3) throw new Fail("当前订单未在充电");
                s.close(o, s.now(), 9);
                return new Reply("", "充电已结束，正在结算");
            default:
                throw new Fail("不支持的指令");
        }
    }

    private static Object start(Store s, Order o) {
        Gun g = o.pile.gun(o.gunId);
        if (!startable(g, o)) {
            o.startFailures++;
            boolean fault = !o.pile.online || g.state == 4 || g.state >= 51 && g.state <= 53;
            throw new Fail(fault ? "充电桩故障或离线，启动失败" : "启动失败，请确认充电枪已插好");
        }
        s.startCharging(o, s.now());
        return new Reply("", "启动充电成功");
    }

    private static Object bookCommand(Store s, Req q) {
        Order o = order(s, q.s("orderSerialnumber"), q.member(s));
        if (o.bookType == 0 || !o.paid) throw new Fail("预约订单不存在");
        switch (q.i("cmd", 0)) {
            case 3: {
                if (o.state == 11) return new Reply("", "预约成功");
                if (o.state != 1) throw new Fail("当前订单不能预约");
                Gun g = o.pile.gun(o.gunId);
                if (!o.pile.online || !o.serial.equals(g.serial)) {
                    o.startFailures++;
                    throw new Fail("预约下发失败，充电枪不可用");
                }
                g.state = 60;
                o.state = 11;
                return new Reply("", "预约成功");
            }
            case 4:
                if (o.state != 1 && o.state != 11) throw new Fail("当前订单不能取消预约");
                s.close(o, s.now(), 2);
                return new Reply("", "取消预约成功，剩余金额" + yuanStr(o.refund) + "将原路退回");
            case 1:
                if (o.state == 3) return new Reply("", "正在充电中");
                if (o.state != 11) throw new Fail("当前订单不能启动充电");
                return start(s, o);
            default:
                throw new Fail("不支持的指令");
        }
    }

    private static Object updateBookTime(Store s, Req q) {
        Order o = order(s, q.s("orderSerialnumber"), null);
        if (o.bookType == 0 || !o.paid || o.state != 11 && o.state != 1) throw new Fail("当前订单不能修改预约时间");
        int dur = q.i("durtime", 0);
        if (dur <= o.bookDur || dur > o.pile.bookFlag) throw new Fail("预约时长应大于" + o.bookDur + "分钟且不超过" + o.pile.bookFlag + "分钟");
        if (Math.round(o.pile.bookFeePerHour * 100 * dur / 60.0) >= o.precharge - o.parkLast) {
            throw new Fail("预付金额不足以支付延长后的预约服务费");
        }
        long end = Store.parseTime(q.s("bookEndTime"));
        o.bookDur = dur;
        o.bookEnd = end > 0 ? end : o.bookStart + dur * 60_000L;
        return new Reply("", "修改成功");
    }

    private static Object lastBookTime(Store s, Req q) {
        Member m = q.member(s);
        Order last = null;
        for (Order o : s.orders.values()) {
            if (o.memberId != m.id || o.bookType == 0 || !o.paid) continue;
            boolean samePile = o.pile.code.equals(q.s("pileCode"));
            boolean lastSamePile = last != null && last.pile.code.equals(q.s("pileCode"));
            if (last == null || samePile && !lastSamePile || samePile == lastSamePile && o.createdAt >= last.createdAt) last = o;
        }
        return last == null ? "" : Store.time(last.bookEnd).substring(11, 16);
    }

    private static Object changeGun(Store s, Req q) {
        Order o = order(s, q.s("serialnumber"), q.member(s));
        if (!o.paid || o.state != 1 || o.bookType != 0) throw new Fail("当前订单不能换枪");
        Pile p = StationApi.publicPile(s, q.s("pileCode"));
        if (p.operator != o.pile.operator) throw new Fail("只能更换为同一运营商的充电枪");
        Gun g = gun(p, q);
        if (p == o.pile && g.id == o.gunId) throw new Fail("请选择其他充电枪");
        if (!startable(g, null)) throw new Fail("该充电枪不可使用");
        o.pile = p;
        o.gunId = g.id;
        o.startFailures = 0;
        return new Reply("", "换枪成功");
    }

    private static Object refund(Store s, Req q) {
        Order o = order(s, q.s("paySerialnumber"), null);
        if (!o.paid || o.state != 1) throw new Fail("当前订单不能退款");
        s.close(o, s.now(), 9);
        return new Reply("", "退款成功，" + yuanStr(o.refund) + "将原路退回");
    }

    // ------------------------------------------------------------------ home piles

    private static Pile homePile(Store s, Req q, Member m) {
        Pile p = s.piles.get(q.s("pileCode"));
        if (p == null || p.station != null || p.ownerId != m.id) throw new Fail("您未绑定该充电桩");
        return p;
    }

    private static Object homeStart(Store s, Req q) {
        Member m = q.member(s);
        Pile p = homePile(s, q, m);
        Gun g = gun(p, q);
        if (g.state != 2) throw new Fail(g.state == 3 ? "该充电枪正在充电" : "请先将充电枪插好");
        Order o = s.newOrder(m.id, p, g.id);
        o.personal = true;
        o.paid = true;
        o.payDate = s.now();
        s.startCharging(o, s.now());
        return new Reply(obj("serialnumber", o.serial), "启动充电成功");
    }

    private static Object homeEnd(Store s, Req q) {
        Member m = q.member(s);
        Gun g = gun(homePile(s, q, m), q);
        Order o = g.serial == null ? null : s.orders.get(g.serial);
        if (o == null || o.state != 3) throw new Fail("该充电枪未在充电");
        s.close(o, s.now(), 9);
        return new Reply(obj("chargeDl", String.format("%.2f", o.energy), "serialnumber", o.serial,
                "chargeDur", Store.duration(o.end - o.begin), "chargeBeginDate", Store.time(o.begin),
                "chargeEndDate", Store.time(o.end)), "充电已结束");
    }

    // ------------------------------------------------------------------ reading orders

    private static Object currentOrders(Store s, Req q) {
        Member m = q.member(s);
        JSONArray list = new JSONArray();
        for (Order o : s.currentOrders(m.id)) {
            list.add(obj("orgFlag", o.orgId != 0 ? 2 : 0, "bookType", o.bookType, "orderId", o.orderId,
                    "stationName", o.pile.stationName(), "pileCode", o.pile.code, "prechargeMoney", yuanStr(o.precharge),
                    "serialnumber", o.serial, "payDate", Store.time(o.payDate), "chargeState", o.state));
        }
        return new Reply(list, list.isEmpty() ? "暂无充电中的订单" : "");
    }

    private static String stateView(Order o) {
        switch (o.state) {
            case 1:
                if (o.bookType != 0) return "预约已支付，正在下发";
                return o.startFailures > 0 ? "启动失败" : "等待启动充电";
            case 11: return "已预约，" + Store.time(o.bookEnd).substring(11, 16) + (o.bookType == 2 ? "自动启动充电" : "前有效");
            case 3: return "充电中";
            case 9: return "充电完成";
            default: return "预约已结束";
        }
    }

    /** ChargingEntity and OrderEntity in one object: both screens parse the same reply. */
    static JSONObject detail(Store s, Order o) {
        long t = s.now();
        if (o.state == 3) s.meter(o, t);
        boolean charging = o.state == 3;
        double kw = charging ? s.kw(o) : 0;
        int percent = s.percent(o, t);
        double volts = !charging ? 0 : o.pile.dc ? 350 + percent : 220;
        long spent = o.electric + o.serviceFee;
        long left = o.state == 9 ? o.refund : Math.max(0, o.precharge - spent - o.parkLast - o.bookFee);
        Gun g = o.pile.gun(o.gunId);
        long dur = o.begin == 0 ? 0 : (o.state == 9 ? o.end : charging ? t : o.begin) - o.begin;
        return obj("orderId", o.orderId, "serialnumber", o.serial, "chargeState", o.state, "chargeOperState", s.operState(o),
                "chargePercent", percent, "chargeDur", Store.duration(dur), "chargeMoney", yuanStr(spent),
                "voltage", String.format("%.1fV", volts), "current", String.format("%.1fA", volts == 0 ? 0 : kw * 1000 / volts),
                "chargeDl", String.format("%.2f度", o.energy), "power", String.format("%.1f", kw),
                "remainMoney", o.personal ? "0.00" : yuan(left), "stationName", o.pile.stationName(), "pileCode", o.pile.code,
                "gunId", o.gunId, "doubleCharge", 0, "currentType", o.pile.dc ? 1 : 2, "prechargeMoney", yuanStr(o.precharge),
                "chargeStateView", stateView(o), "operatorPhone", o.pile.operator != null ? o.pile.operator.phone : "",
                "bookType", o.bookType, "gunType", g == null ? 1 : g.type, "voltageB", "", "currentB", "", "powerB", "",
                "plateNumber", o.plate, "vin", o.vin,
                "operatorId", o.pile.operator != null ? o.pile.operator.id : 0,
                "serviceRate", StationApi.perKwh(o.pile.servicePrice), "rate", StationApi.perKwh(o.pile.elecPrice),
                "acDcType", o.pile.acDc(), "voltageScope", o.pile.voltageScope(),
                "bookStartTime", o.bookType == 0 ? "" : Store.time(o.bookStart),
                "bookEndTime", o.bookType == 0 ? "" : Store.time(o.bookEnd),
                "bookDurtime", o.bookDur, "bookMoney", s.plannedBookFee(o) / 100.0);
    }

    private static Object records(Store s, Req q, Predicate<Order> whose) {
        List<Order> done = new ArrayList<>();
        for (Order o : s.orders.values()) if (o.state == 9 && whose.test(o)) done.add(o);
        done.sort((a, b) -> Long.compare(b.end, a.end));
        int size = Math.max(1, q.i("pageSize", 10)), page = Math.max(1, q.i("nowPage", 1));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(done.size(), page * size); i++) {
            Order o = done.get(i);
            list.add(obj("serialnumber", o.serial, "stationName", o.pile.stationName(), "chargeMoney", yuanStr(o.payMoney),
                    "chargeAmount", String.format("%.2f度", o.energy), "tradeDate", Store.time(o.end)));
        }
        return new Reply(list, list.isEmpty() && page == 1 ? "暂无充电记录哦~请先进行充电" : "");
    }

    private static Object bill(Store s, Req q) {
        Order o = order(s, q.s("serialnumber"), null);
        if (o.state != 9) throw new Fail("订单尚未结算");
        JSONObject b = obj("payMoney", o.payMoney / 100.0, "stationName", o.pile.stationName(),
                "chargeMoney", yuanStr(o.electric + o.serviceFee), "discountMoney", yuanStr(o.discount),
                "couponMoney", yuanStr(o.couponMoney), "chargeAmount", String.format("%.2f度", o.energy),
                "serialnumber", o.serial, "preChargeMoney", yuanStr(o.precharge), "chargeBeginDate", Store.time(o.begin),
                "chargeEndDate", Store.time(o.begin == 0 ? 0 : o.end), "chargeDur", Store.duration(o.begin == 0 ? 0 : o.end - o.begin),
                "serviceMoney", yuanStr(o.serviceFee), "bookAmount", yuanStr(o.bookFee), "refundMoney", yuanStr(o.refund),
                "electricMoney", yuanStr(o.electric), "parkLastMoney", yuanStr(o.parkLast), "parkNowMoney", yuanStr(o.parkNow),
                "vin", o.vin, "cardno", "", "deductServiceMoney", o.deductService / 100.0, "plateNumber", o.plate);
        return b;
    }
}
