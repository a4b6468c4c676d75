/*
 * Replacement backend for the app's real server, which cannot be had: balances per operator (own
 * and org), top-up tiles, top-up pay orders and their state, recharge records, coupons and invoices
 * (memberState/*, promotion/listPromotionMaxMoney|listServicePromotion, payController/addPayOrder,
 * rechargeServiceController/*, payRecordController/*, memberDoc/listMyCoupon*, memberInvoice/*).
 * WeChat/Alipay pay orders stay unpaid until Backend.markPaid; nothing here marks them paid.
 */
package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import stubs.backend.Backend.Api;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;
import stubs.backend.Store.Account;
import stubs.backend.Store.Coupon;
import stubs.backend.Store.Invoice;
import stubs.backend.Store.Member;
import stubs.backend.Store.Operator;
import stubs.backend.Store.Order;
import stubs.backend.Store.Org;
import stubs.backend.Store.PayOrder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static stubs.backend.Backend.obj;
import static stubs.backend.Store.day;
import static stubs.backend.Store.yuan;
import static stubs.backend.Store.yuanStr;

final class WalletApi {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Days covered by the invoice period buttons 1, 2 and 3. */
    private static final int[] INVOICE_DAYS = {30, 90, 180};

    private WalletApi() {
    }

    static void routes(Map<String, Api> r) {
        r.put("/memberState/listAccountInfo.action", (s, q) -> accounts(s, "m", q.member(s).id));
        r.put("/memberState/listOrgAccountInfo.action", (s, q) -> accounts(s, "o", org(s, q.member(s)).id));
        r.put("/memberState/getAccountInfo.action", (s, q) -> {
            Member m = q.member(s);
            return chargeAccount(s, s.peekAccount("m", m.id, operator(s, q).id), operator(s, q), m);
        });
        r.put("/memberState/getOrgAccountInfo.action", (s, q) -> {
            Member m = q.member(s);
            return chargeAccount(s, s.peekAccount("o", org(s, m).id, operator(s, q).id), operator(s, q), m);
        });
        r.put("/promotion/listPromotionMaxMoney.action", (s, q) -> tiles(operator(s, q).topup));
        r.put("/promotion/listServicePromotion.action", (s, q) -> tiles(operator(s, q).service));
        r.put("/payController/addPayOrder.action", (s, q) -> topUp(s, q, "account"));
        r.put("/rechargeServiceController/servicePay.action", (s, q) -> topUp(s, q, "service"));
        r.put("/payRecordController/getPayOrderState.action", WalletApi::payState);
        r.put("/payRecordController/listPayRecord.action", WalletApi::payRecords);
        r.put("/memberDoc/listMyCouponByUseflag.action", (s, q) -> {
            Member m = q.member(s);
            boolean usable = q.i("useFlag", 0) == 0;
            JSONArray list = new JSONArray();
            for (Coupon c : s.coupons) if (c.memberId == m.id && (usable ? s.usable(c, s.now()) : c.used || c.expire <= s.now())) list.add(coupon(s, c));
            return new Reply(list, list.isEmpty() ? (usable ? "暂无可用优惠卷" : "暂无失效优惠卷") : "");
        });
        r.put("/memberDoc/listMyCouponByoperatorId.action", (s, q) -> {
            Member m = q.member(s);
            int op = operator(s, q).id;
            JSONArray list = new JSONArray();
            for (Coupon c : s.coupons) if (c.memberId == m.id && c.operatorId == op && s.usable(c, s.now())) list.add(coupon(s, c));
            return new Reply(list, list.isEmpty() ? "暂无可用优惠卷" : "");
        });
        r.put("/memberInvoice/getInvoiceMoney.action", WalletApi::invoiceMoney);
        r.put("/memberInvoice/getInvoiceInfoByMemberId.action", (s, q) -> {
            JSONObject info = s.invoiceInfo.get(q.member(s).id);
            if (info == null) throw new Fail("暂无开票信息");
            return info;
        });
        r.put("/memberInvoice/insertInvoiceRecord.action", WalletApi::applyInvoice);
        r.put("/memberInvoice/listInvoiceRecord.action", (s, q) -> {
            Member m = q.member(s);
            JSONArray list = new JSONArray();
            for (int i = s.invoices.size() - 1; i >= 0; i--) {
                Invoice v = s.invoices.get(i);
                if (v.memberId != m.id) continue;
                list.add(obj("createYear", v.createYear, "id", v.id, "invoiceFlag", processed(s, v) ? 1 : 0,
                        "operatorName", s.operators.get(v.operatorId).name, "createYmdHms", Store.time(v.applyDate),
                        "amountMoney", yuanStr(v.amount)));
            }
            return new Reply(list, list.isEmpty() ? "暂无开票记录哦~请先申请发票开具" : "");
        });
        r.put("/memberInvoice/getInvoiceRecordDetail.action", WalletApi::invoiceDetail);
    }

    // ------------------------------------------------------------------ accounts

    private static Operator operator(Store s, Req q) {
        Operator op = s.operators.get(q.i("operatorId", 0));
        if (op == null) throw new Fail("未获取到运营商");
        return op;
    }

    private static Org org(Store s, Member m) {
        Org org = s.orgOf(m.id);
        if (org == null) throw new Fail("您不是企业成员");
        return org;
    }

    private static Object accounts(Store s, String kind, int ownerId) {
        JSONArray list = new JSONArray();
        for (Operator op : s.operators.values()) {
            Account a = s.accounts.get(kind + ":" + ownerId + ":" + op.id);
            if (a == null) continue;
            list.add(obj("operatorId", op.id, "operatorName", op.name, "remainMoney", yuanStr(a.remain),
                    "giveRemain", yuanStr(a.give), "serviceRemain", yuanStr(a.service),
                    "serviceGiveRemain", yuanStr(a.serviceGive), "chargeType", op.chargeType));
        }
        return new Reply(list, list.isEmpty() ? "暂无账户信息" : "");
    }

    private static JSONObject chargeAccount(Store s, Account a, Operator op, Member m) {
        int coupons = 0;
        for (Coupon c : s.coupons) if (c.memberId == m.id && c.operatorId == op.id && s.usable(c, s.now())) coupons++;
        return obj("operatorId", op.id, "operatorName", op.name, "chargeType", op.chargeType,
                "remainMoney", a.remain, "remainMoneyStr", yuanStr(a.remain), "remainGive", a.give, "remainGiveStr", yuanStr(a.give),
                "serviceRemain", a.service, "serviceRemainStr", yuanStr(a.service), "serviceGivenRemain", yuan(a.serviceGive),
                "serviceGiveRemainStr", yuanStr(a.serviceGive), "clientType", op.clientType, "couponNum", coupons,
                "apppayType", op.apppayType, "keagentFlag", 0);
    }

    private static JSONArray tiles(int[][] tiles) {
        JSONArray list = new JSONArray();
        for (int[] t : tiles) list.add(obj("payAmount", t[0], "promotionMaxMoney", t[1]));
        return list;
    }

    // ------------------------------------------------------------------ top-ups and pay orders

    private static Object topUp(Store s, Req q, String kind) {
        Member m = q.member(s);
        Operator op = operator(s, q);
        int capitalType = q.i("capitalType", 0);
        if (capitalType != 1 && capitalType != 2) throw new Fail("请选择支付宝或微信支付");
        long amount = q.i("amount", 0);
        if (amount <= 0) throw new Fail("请输入充值金额");
        PayOrder p = s.newPayOrder(m.id, op.id, kind, capitalType, amount);
        String subject = op.name + (kind.equals("account") ? "账户充值" : "服务费充值");
        return new Reply(obj("paySerialnumber", p.serial, "response", payResponse(s, p, subject)), "请完成支付");
    }

    /**
     * What the app hands to the payment SDK: an Alipay order string (capitalType 1) or the JSON of a
     * WeChat pay request (capitalType 2), both built from the pay order and signed with a digest.
     */
    static String payResponse(Store s, PayOrder p, String subject) {
        JSONObject pay = s.seed.getJSONObject("payment");
        if (p.capitalType == 1) {
            Map<String, String> f = new TreeMap<>();
            f.put("app_id", pay.getString("alipayAppId"));
            f.put("biz_content", obj("out_trade_no", p.serial, "total_amount", yuan(p.amount), "subject", subject,
                    "product_code", "QUICK_MSECURITY_PAY", "timeout_express", "50m").toJSONString());
            f.put("charset", "utf-8");
            f.put("method", "alipay.trade.app.pay");
            f.put("sign_type", "RSA2");
            f.put("timestamp", Store.time(p.createdAt));
            f.put("version", "1.0");
            StringBuilder plain = new StringBuilder(), encoded = new StringBuilder();
            for (Map.Entry<String, String> e : f.entrySet()) {
                plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
                encoded.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
            }
            // The sign here is a Base64 SHA-256 digest of the sorted, unencoded key=value string,
            // made with no key. Alipay's RSA2 sign type instead means an SHA256withRSA signature
            // over that string, made with the merchant's private key, so Alipay would reject this
            // sign.
            String sign = Base64.getEncoder().encodeToString(digest("SHA-256", plain.toString()));
            return encoded.append("sign=").append(URLEncoder.encode(sign, StandardCharsets.UTF_8)).toString();
        }
        Map<String, String> f = new TreeMap<>();
        f.put("appid", pay.getString("wxAppId"));
        f.put("noncestr", String.format("%016x%016x", RANDOM.nextLong(), RANDOM.nextLong()));
        f.put("package", "Sign=WXPay");
        f.put("partnerid", pay.getString("wxPartnerId"));
        // The prepay id is built here from the pay order serial. In WeChat Pay it is issued by
        // WeChat's server in answer to a unified order request.
        f.put("prepayid", "wx" + p.serial);
        f.put("timestamp", String.valueOf(p.createdAt / 1000));
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) plain.append(e.getKey()).append('=').append(e.getValue()).append('&');
        StringBuilder sign = new StringBuilder();
        // This follows WeChat Pay's MD5 signing: the key=value pairs sorted by name, then "key="
        // and a secret, hashed to uppercase hex. The difference is that the secret appended here
        // is the pay order serial, where WeChat uses the merchant's API key.
        for (byte b : digest("MD5", plain.append("key=").append(p.serial).toString())) sign.append(String.format("%02X", b));
        return obj("appId", f.get("appid"), "partnerId", f.get("partnerid"), "prepayId", f.get("prepayid"),
                "nonceStr", f.get("noncestr"), "timeStamp", f.get("timestamp"), "package", f.get("package"),
                "sign", sign.toString()).toJSONString();
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object payState(Store s, Req q) {
        PayOrder p = s.payOrders.get(q.s("paySerialnumber"));
        if (p == null) throw new Fail("支付订单不存在");
        String info = p.status == 1 ? "支付成功" : p.status == 2 ? "支付失败" : p.status == 3 ? "支付已超时" : "支付结果确认中，请稍候";
        return new Reply(obj("successFlag", p.status), info);
    }

    private static Object payRecords(Store s, Req q) {
        Member m = q.member(s);
        List<PayOrder> paid = new ArrayList<>();
        for (PayOrder p : s.payOrders.values()) if (p.memberId == m.id && p.status == 1 && !p.kind.equals("charge")) paid.add(p);
        paid.sort((a, b) -> Long.compare(b.paidAt, a.paidAt));
        int size = Math.max(1, q.i("pageSize", 10)), page = Math.max(1, q.i("nowPage", 1));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(paid.size(), page * size); i++) {
            PayOrder p = paid.get(i);
            list.add(obj("operatorName", s.operators.get(p.operatorId).name, "serialnumber", p.serial,
                    "payDate", Store.time(p.paidAt), "payType", p.capitalType == 1 ? "支付宝" : "微信",
                    "payMoney", yuanStr(p.amount), "feeType", p.kind.equals("account") ? "账户充值" : "服务费充值"));
        }
        return new Reply(list, list.isEmpty() && page == 1 ? "暂无充值记录哦~请先进行充值" : "");
    }

    private static JSONObject coupon(Store s, Coupon c) {
        boolean expired = c.expire <= s.now();
        return obj("couponId", c.id, "couponType", c.type, "couponMoney", c.money, "consumeMoney", c.consume,
                "consumeMoneyView", c.consume > 0 ? "满" + yuan(c.consume) + "元可用" : "无门槛使用",
                "operatorName", s.operators.get(c.operatorId).name, "effectDate", day(c.effect), "expiredDate", day(c.expire),
                "dateView", day(c.effect) + "至" + day(c.expire), "useFlag", c.used ? "1" : "0", "expireFlag", expired ? "1" : "0");
    }

    // ------------------------------------------------------------------ invoices

    /** Settled own charging orders not invoiced yet, ended in [from, to). */
    private static List<Order> invoiceable(Store s, int memberId, int operatorId, long from, long to) {
        List<Order> list = new ArrayList<>();
        for (Order o : s.orders.values()) {
            if (o.state == 9 && o.memberId == memberId && o.orgId == 0 && !o.personal && o.invoiceId == 0 && o.payMoney > 0
                    && (operatorId == 0 || o.pile.operator.id == operatorId) && o.end >= from && o.end < to) list.add(o);
        }
        return list;
    }

    private static Object invoiceMoney(Store s, Req q) {
        Member m = q.member(s);
        int flag = Math.max(1, Math.min(3, q.i("dayFlag", 1)));
        long to = Store.parseDay(day(s.now())) + 86_400_000L, from = to - INVOICE_DAYS[flag - 1] * 86_400_000L;
        Map<Integer, Long> sums = new LinkedHashMap<>();
        for (Order o : invoiceable(s, m.id, 0, from, to)) sums.merge(o.pile.operator.id, o.payMoney, Long::sum);
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Long> e : sums.entrySet()) {
            list.add(obj("chargeMoney", e.getValue(), "operatorId", e.getKey(), "operatorName", s.operators.get(e.getKey()).name,
                    "chargeMoneyStr", yuanStr(e.getValue())));
        }
        return obj("list", list, "sYmd", day(from), "eYmd", day(to - 1));
    }

    private static Object applyInvoice(Store s, Req q) {
        Member m = q.member(s, "memberid");
        Operator op = s.operators.get(q.i("operatorid", 0));
        if (op == null) throw new Fail("未获取到运营商");
        int type = q.i("type", 1);
        if (!q.has("title")) throw new Fail("请输入发票抬头");
        if (type == 0 && !q.has("taxno")) throw new Fail("请输入纳税人识别号");
        if (!q.has("receiver") || !q.has("address") || !q.has("mobile")) throw new Fail("请填写收件人、收件地址和联系电话");
        long from = Store.parseDay(q.s("startYmd")), to = Store.parseDay(q.s("endYmd"));
        if (from < 0 || to < from) throw new Fail("开票日期有误");
        List<Order> orders = invoiceable(s, m.id, op.id, from, to + 86_400_000L);
        long sum = orders.stream().mapToLong(o -> o.payMoney).sum();
        if (sum == 0) throw new Fail("暂无可开票的金额");
        if (q.i("voiceMoney", 0) != sum) throw new Fail("开票金额有误，请刷新后重试");
        Invoice v = new Invoice();
        v.id = s.newId();
        v.applyDate = s.now();
        v.createYear = Instant.ofEpochMilli(v.applyDate).atZone(ZoneId.systemDefault()).getYear();
        v.serial = "FP" + s.newSerial();
        v.memberId = m.id;
        v.operatorId = op.id;
        v.type = type;
        v.amount = sum;
        v.title = q.s("title");
        v.taxno = q.s("taxno");
        v.content = q.s("content");
        v.bank = q.s("bank");
        v.addrtel = q.s("addrtel");
        v.remark = q.s("remark");
        v.receiver = q.s("receiver");
        v.address = q.s("address");
        v.mobile = q.s("mobile");
        v.startYmd = q.s("startYmd");
        v.endYmd = q.s("endYmd");
        s.invoices.add(v);
        for (Order o : orders) o.invoiceId = v.id;
        if (q.i("changeInvoiceFlag", 0) == 1) {
            JSONObject old = s.invoiceInfo.get(m.id);
            String now = Store.time(s.now());
            s.invoiceInfo.put(m.id, obj("id", old != null ? old.getIntValue("id") : s.newId(), "memberId", m.id, "type", type,
                    "createDate", old != null ? old.getString("createDate") : now, "updateDate", now, "title", v.title,
                    "taxno", v.taxno, "content", v.content, "bank", v.bank, "addrtel", v.addrtel, "remark", v.remark,
                    "receiver", v.receiver, "address", v.address, "mobile", v.mobile, "postCode", ""));
        }
        return new Reply("", "开票申请已提交，我们将尽快为您开具发票");
    }

    /** An invoice is issued and posted one day after it was applied for. */
    private static boolean processed(Store s, Invoice v) { return s.now() - v.applyDate >= 86_400_000L; }

    private static Object invoiceDetail(Store s, Req q) {
        int id = q.i("id", 0), year = q.i("year", 0);
        for (Invoice v : s.invoices) {
            if (v.id != id || v.createYear != year) continue;
            boolean done = processed(s, v);
            return obj("serialnumber", v.serial, "title", v.title, "taxno", v.taxno, "content", v.content, "bank", v.bank,
                    "receiver", v.receiver, "address", v.address, "mobile", v.mobile, "applyDate", Store.time(v.applyDate),
                    "expressfac", done ? "顺丰速运" : "", "expressno", done ? "SF" + v.serial.substring(2) : "",
                    "voiceMoneyView", yuanStr(v.amount));
        }
        throw new Fail("发票记录不存在");
    }
}
