/*
 * Replacement backend for the app's real server, which cannot be had: members and their tokens,
 * SMS codes, profile and avatar, team (org) membership, cars and charging cards
 * (msg/*, member/*, memberDoc/* profile calls, memberOrgController/*, memberVin/*, memberCard/*).
 */
package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import stubs.backend.Backend.Api;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;
import stubs.backend.Store.Car;
import stubs.backend.Store.Card;
import stubs.backend.Store.Member;
import stubs.backend.Store.Operator;
import stubs.backend.Store.Org;

import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static stubs.backend.Backend.obj;

final class MemberApi {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long SMS_VALID_MS = 5 * 60_000L;

    private MemberApi() {
    }

    static void routes(Map<String, Api> r) {
        r.put("/msg/registerMsg.action", (s, q) -> sendSms(s, q, "register"));
        r.put("/msg/changeMobileMsg.action", (s, q) -> sendSms(s, q, "change"));
        r.put("/msg/cancelAccountMsg.action", (s, q) -> sendSms(s, q, "cancel"));
        r.put("/msg/verifyCancelAccountMsg.action", MemberApi::verifyCancel);
        r.put("/member/register.action", MemberApi::register);
        r.put("/member/login.action", MemberApi::login);
        r.put("/member/tokenLogin.action", MemberApi::tokenLogin);
        r.put("/member/cancelAccount.action", MemberApi::cancelAccount);
        r.put("/memberDoc/getMemberById.action", (s, q) -> user(q.member(s)));
        r.put("/memberDoc/updateMember.action", MemberApi::updateMember);
        r.put("/memberDoc/updateHeadPic.action", MemberApi::updateHeadPic);
        r.put("/memberDoc/updateMobile.action", MemberApi::updateMobile);
        r.put("/memberDoc/resetPassword.action", MemberApi::resetPassword);
        r.put("/memberOrgController/getMemberSubFlag.action", MemberApi::subFlag);
        r.put("/memberOrgController/getMemberOrgFlag.action", (s, q) -> {
            Member m = q.optMember(s);
            return m != null && s.orgOwnedBy(m.id) != null ? 1 : 0;
        });
        r.put("/memberOrgController/getOrgSubList.action", MemberApi::orgSubList);
        r.put("/memberOrgController/addOrgSub.action", MemberApi::addOrgSub);
        r.put("/memberOrgController/delOrgSub.action", MemberApi::delOrgSub);
        r.put("/memberVin/getMemberVinList.action", MemberApi::carList);
        r.put("/memberVin/getOperatorList.action", (s, q) -> {
            JSONArray list = new JSONArray();
            for (Operator op : bindable(s, q.member(s).id, null)) list.add(carOperator(op, false));
            return list;
        });
        r.put("/memberVin/getMemberVin.action", (s, q) -> {
            Member m = q.member(s);
            for (Car c : s.cars) if (c.memberId == m.id) return car(s, c);
            throw new Fail("暂无绑定车辆");
        });
        r.put("/memberVin/addMemberVinList.action", (s, q) -> saveCar(s, q, false));
        r.put("/memberVin/updateMemberVinList.action", (s, q) -> saveCar(s, q, true));
        r.put("/memberVin/delMemberVinList.action", MemberApi::deleteCar);
        r.put("/memberCard/getCardList.action", MemberApi::cardList);
        r.put("/memberCard/updateCardPara.action", (s, q) -> {
            Card c = card(s, q);
            if (!q.has("cardName")) throw new Fail("请输入卡名称");
            c.name = q.s("cardName");
            return new Reply("", "修改成功");
        });
        r.put("/memberCard/updateCardState.action", (s, q) -> {
            Card c = card(s, q);
            if (c.state == 2) throw new Fail("该卡已挂失");
            c.state = 2;
            return new Reply("", "挂失成功");
        });
    }

    // ------------------------------------------------------------------ SMS

    private static String mobile(String m) {
        if (m == null || !m.matches("1\\d{10}")) throw new Fail("请输入正确的手机号");
        return m;
    }

    private static Object sendSms(Store s, Req q, String purpose) {
        JSONObject p = q.json("param");
        String mobile = mobile(p.getString("mobile"));
        if (p.getString("token") == null || p.getString("token").isEmpty()) throw new Fail("请求校验失败");
        boolean registered = s.memberByMobile(mobile) != null;
        if (purpose.equals("register") && registered) throw new Fail("该手机号已注册，请直接登录");
        if (purpose.equals("cancel") && !registered) throw new Fail("该手机号未注册");
        String code = String.format("%04d", RANDOM.nextInt(10_000));
        s.sms.put(purpose + ":" + mobile, new String[]{code, String.valueOf(s.now() + SMS_VALID_MS)});
        s.lastSms.put(mobile, code);
        String what = purpose.equals("register") ? "注册" : purpose.equals("cancel") ? "注销账号" : "修改手机号/重置密码";
        System.out.println("[backend] SMS to " + mobile + ": 您的验证码为" + code + "，用于" + what + "，5分钟内有效。");
        return new Reply("", "验证码已发送");
    }

    /** Checks and uses up an SMS code. */
    private static void useSms(Store s, String purpose, String mobile, String code) {
        String[] sent = s.sms.get(purpose + ":" + mobile);
        if (sent == null || !sent[0].equals(code)) throw new Fail("验证码错误");
        s.sms.remove(purpose + ":" + mobile);
        if (s.now() > Long.parseLong(sent[1])) throw new Fail("验证码已过期，请重新获取");
    }

    private static Object verifyCancel(Store s, Req q) {
        JSONObject p = q.json("param");
        Member m = s.memberByMobile(String.valueOf(p.getString("mobile")));
        if (m == null) throw new Fail("该手机号未注册");
        useSms(s, "cancel", m.mobile, String.valueOf(p.getString("msgCode")));
        m.cancelVerifiedAt = s.now();
        return new Reply("", "验证成功");
    }

    // ------------------------------------------------------------------ members

    private static Object register(Store s, Req q) {
        String mobile = mobile(q.s("mobile"));
        if (!q.has("password")) throw new Fail("请输入密码");
        if (s.memberByMobile(mobile) != null) throw new Fail("该手机号已注册，请直接登录");
        useSms(s, "register", mobile, q.s("msg"));
        Member m = new Member();
        m.id = s.nextMemberId++;
        m.mobile = mobile;
        m.password = q.s("password");
        m.nickname = "用户" + mobile.substring(7);
        m.deviceId = q.s("deviceId");
        m.createdAt = s.now();
        s.members.put(m.id, m);
        return new Reply("", "注册成功，请登录");
    }

    private static Object login(Store s, Req q) {
        Member m = s.memberByMobile(q.s("mobile"));
        if (m == null) throw new Fail("该手机号未注册");
        if (!m.password.equalsIgnoreCase(q.s("password"))) throw new Fail("手机号或密码错误");
        m.token = UUID.randomUUID().toString().replace("-", "");
        if (q.has("deviceId")) m.deviceId = q.s("deviceId");
        return new Reply(obj("tokenId", m.token, "memberId", m.id), "登录成功");
    }

    private static Object tokenLogin(Store s, Req q) {
        Member m = q.optMember(s);
        if (m == null || m.token == null || !m.token.equals(q.s("tokenId"))) throw new Fail("登录已失效，请重新登录");
        return new Reply("", "登录成功");
    }

    private static Object cancelAccount(Store s, Req q) {
        Member m = q.member(s);
        if (s.now() - m.cancelVerifiedAt > 10 * 60_000L) throw new Fail("请先完成短信验证");
        if (!s.currentOrders(m.id).isEmpty()) throw new Fail("您还有未完成的订单，暂不能注销");
        s.members.remove(m.id);
        s.cars.removeIf(c -> c.memberId == m.id);
        s.cards.removeIf(c -> c.memberId == m.id);
        s.favourites.removeIf(f -> f.memberId == m.id);
        s.orgs.values().removeIf(o -> o.ownerId == m.id);
        for (Org o : s.orgs.values()) o.subs.remove(m.id);
        s.invoiceInfo.remove(m.id);
        return new Reply("", "账号已注销");
    }

    static JSONObject user(Member m) {
        return obj("memberId", m.id, "username", m.mobile, "password", "", "nickname", m.nickname, "truename", "",
                "sex", m.sex, "birthday", "", "identityno", "", "telphone", "", "mobile", m.mobile, "email", "",
                "imageurl", m.imageurl, "address", "", "postCode", "", "area", "", "rank", "");
    }

    private static Object updateMember(Store s, Req q) {
        Member m = q.member(s);
        if (!"nickname".equals(q.s("key"))) throw new Fail("不支持修改该项资料");
        String nickname = q.s("value");
        if (nickname.isEmpty() || nickname.length() > 20) throw new Fail("昵称长度应为1-20个字");
        m.nickname = nickname;
        return new Reply("", "昵称修改成功");
    }

    private static Object updateHeadPic(Store s, Req q) {
        Member m = q.member(s);
        byte[] image = q.files.get("headPic");
        if (image == null || image.length == 0) throw new Fail("请选择头像图片");
        m.avatar = image;
        m.imageurl = "/upload/head/" + m.id + ".png";
        return new Reply(obj("imageurl", m.imageurl), "头像上传成功");
    }

    private static Object updateMobile(Store s, Req q) {
        Member m = q.member(s);
        String mobile = mobile(q.s("newMobile"));
        if (!m.password.equalsIgnoreCase(q.s("password"))) throw new Fail("登录密码错误");
        if (mobile.equals(m.mobile)) throw new Fail("新手机号与当前手机号相同");
        if (s.memberByMobile(mobile) != null) throw new Fail("该手机号已被其他账号使用");
        useSms(s, "change", mobile, q.s("msg"));
        m.mobile = mobile;
        m.token = null;
        return new Reply("", "手机号修改成功，请重新登录");
    }

    private static Object resetPassword(Store s, Req q) {
        Member m = s.memberByMobile(mobile(q.s("mobile")));
        if (m == null) throw new Fail("该手机号未注册");
        if (!q.has("passwd")) throw new Fail("请输入新密码");
        useSms(s, "change", m.mobile, q.s("msg"));
        m.password = q.s("passwd");
        m.token = null;
        return new Reply("", "密码重置成功，请重新登录");
    }

    // ------------------------------------------------------------------ team

    private static Object subFlag(Store s, Req q) {
        Member m = s.memberByMobile(q.s("mobile"));
        if (m == null || s.orgOf(m.id) == null) throw new Fail("您不是企业成员");
        return new Reply("", s.orgOf(m.id).name);
    }

    private static Org ownedOrg(Store s, Member m) {
        Org org = s.orgOwnedBy(m.id);
        if (org == null) throw new Fail("您不是企业账户管理员");
        return org;
    }

    private static Object orgSubList(Store s, Req q) {
        JSONObject p = q.json("param");
        Member m = s.members.get(p.getIntValue("memberId"));
        if (m == null) throw new Fail("请先登录");
        JSONArray list = new JSONArray();
        for (int id : ownedOrg(s, m).subs) {
            Member sub = s.members.get(id);
            if (sub != null) list.add(obj("member_sub_id", sub.id, "nickname", sub.nickname, "username", sub.mobile));
        }
        return list;
    }

    private static Object addOrgSub(Store s, Req q) {
        Org org = ownedOrg(s, q.member(s, "orgMemberId"));
        Member sub = s.memberByMobile(mobile(q.s("mobile")));
        if (sub == null) throw new Fail("该手机号尚未注册");
        if (sub.id == org.ownerId) throw new Fail("不能添加自己");
        if (org.subs.contains(sub.id)) throw new Fail("该用户已是企业成员");
        if (s.orgOf(sub.id) != null) throw new Fail("该用户已加入其他企业");
        org.subs.add(sub.id);
        return new Reply("", "添加成功");
    }

    private static Object delOrgSub(Store s, Req q) {
        Org org = ownedOrg(s, q.member(s, "orgMemberId"));
        if (!org.subs.remove(q.i("subMemberId"))) throw new Fail("该用户不是企业成员");
        return new Reply("", "删除成功");
    }

    // ------------------------------------------------------------------ cars

    /** Operators a car may be bound to: those supporting it with which the member holds an account, plus the car's own. */
    private static Set<Operator> bindable(Store s, int memberId, Car car) {
        Set<Operator> ops = new LinkedHashSet<>();
        for (Operator op : s.operators.values()) {
            boolean bound = car != null && car.operatorIds.contains(op.id);
            if (bound || op.carBinding && s.accounts.containsKey("m:" + memberId + ":" + op.id)) ops.add(op);
        }
        return ops;
    }

    private static JSONObject carOperator(Operator op, boolean bound) {
        return obj("operatorId", String.valueOf(op.id), "name", op.name, "memberOperatorFlag", bound ? 1 : 0);
    }

    private static JSONObject car(Store s, Car c) {
        JSONArray ops = new JSONArray();
        for (Operator op : bindable(s, c.memberId, c)) ops.add(carOperator(op, c.operatorIds.contains(op.id)));
        return obj("vehicleId", c.id, "plateNumber", c.plate, "vin", c.vin, "limitQuota", c.limitQuota, "operators", ops);
    }

    private static Object carList(Store s, Req q) {
        Member m = q.member(s);
        JSONArray list = new JSONArray();
        for (Car c : s.cars) if (c.memberId == m.id) list.add(car(s, c));
        return list;
    }

    private static Object saveCar(Store s, Req q, boolean update) {
        Member m = q.member(s);
        String plate = q.s("plateNumber").toUpperCase();
        String vin = q.s("vin").toUpperCase();
        if (plate.isEmpty()) throw new Fail("请输入车牌号");
        if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) throw new Fail("请输入17位车架号(VIN)");
        long quota = Math.round(q.d("limitQuota", 0) * 100);
        if (quota < 0) throw new Fail("单次充电限额不能为负数");
        Set<Integer> ids = new LinkedHashSet<>();
        for (String id : q.s("operatorIds").split(",")) if (!id.trim().isEmpty()) ids.add(Integer.parseInt(id.trim()));
        if (ids.isEmpty()) throw new Fail("请至少选择一个运营商");
        Car car = null;
        if (update) {
            for (Car c : s.cars) if (c.id == q.i("vehicleId") && c.memberId == m.id) car = c;
            if (car == null) throw new Fail("车辆不存在");
        }
        Set<Integer> allowed = new LinkedHashSet<>();
        for (Operator op : bindable(s, m.id, car)) allowed.add(op.id);
        if (!allowed.containsAll(ids)) throw new Fail("所选运营商不支持车辆绑定");
        for (Car c : s.cars) if (c.memberId == m.id && c.vin.equals(vin) && c != car) throw new Fail("该车辆已绑定");
        if (car == null) {
            car = new Car();
            car.id = s.newId();
            car.memberId = m.id;
            s.cars.add(car);
        }
        car.plate = plate;
        car.vin = vin;
        car.limitQuota = quota;
        car.operatorIds.clear();
        car.operatorIds.addAll(ids);
        return new Reply("", update ? "修改成功" : "绑定成功");
    }

    private static Object deleteCar(Store s, Req q) {
        Member m = q.member(s);
        String vin = q.s("vin").toUpperCase();
        if (!s.cars.removeIf(c -> c.memberId == m.id && c.vin.equals(vin))) throw new Fail("车辆不存在");
        return new Reply("", "解绑成功");
    }

    // ------------------------------------------------------------------ cards

    private static Object cardList(Store s, Req q) {
        Member m = q.member(s);
        JSONArray list = new JSONArray();
        for (Card c : s.cards) {
            if (c.memberId != m.id) continue;
            list.add(obj("cardno", c.cardno, "cardName", c.name, "cardState", c.state, "create_date", c.createDate,
                    "member_id", c.memberId, "operator_id", c.operatorId, "operatorName", s.operators.get(c.operatorId).name));
        }
        return new Reply(list, list.isEmpty() ? "您暂未绑定充电卡" : "");
    }

    private static Card card(Store s, Req q) {
        Member m = q.member(s);
        for (Card c : s.cards) if (c.memberId == m.id && c.cardno.equals(q.s("cardno"))) return c;
        throw new Fail("充电卡不存在");
    }
}
