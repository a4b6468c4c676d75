/*
 * Replacement backend for the app's real server, which cannot be had: home page info, stations on
 * the map and in search, station and pile details, parking fees, favourites, promotions by city and
 * the update check (main/*, station/*, pile/*, parkFee/getSubst|PileParkFeeFlag, memberStore/*,
 * promotion/listEffectPromotionByCity, moreTypeCharge/*, book/getPileBookType, appVersion/*).
 */
package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import stubs.backend.Backend.Api;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;
import stubs.backend.Store.Favourite;
import stubs.backend.Store.Gun;
import stubs.backend.Store.Member;
import stubs.backend.Store.Pile;
import stubs.backend.Store.Promotion;
import stubs.backend.Store.Station;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubs.backend.Backend.obj;

final class StationApi {

    /** Radius of "nearby" when no keyword is given. */
    private static final double NEARBY_METRES = 50_000;

    private StationApi() {
    }

    static void routes(Map<String, Api> r) {
        r.put("/main/getMainPageInfo.action", StationApi::mainPage);
        r.put("/station/listStationByAreaRectMap.action", StationApi::areaRect);
        r.put("/station/listStationArea20Map.action", StationApi::area20);
        r.put("/station/getStationMapSummary.action", (s, q) -> {
            Station st = s.stations.get(q.i("stationId", 0));
            if (st == null) throw new Fail("无充电站信息");
            return subst(s, st, position(q), null);
        });
        r.put("/station/listNearStation.action", StationApi::nearStations);
        r.put("/station/getStationDetail.action", StationApi::stationDetail);
        r.put("/parkFee/getSubstParkFeeFlag.action", (s, q) -> parkFee(s.stations.get(q.i("substId", 0))));
        r.put("/parkFee/getPileParkFeeFlag.action", (s, q) -> {
            Pile p = s.pileById(q.i("pileId", 0));
            if (p == null) throw new Fail("充电桩不存在");
            return parkFee(p.station);
        });
        r.put("/memberStore/addStore.action", StationApi::addStore);
        r.put("/memberStore/delStore.action", (s, q) -> {
            Member m = q.member(s);
            int type = q.i("storeType", 0), id = q.i("storeId", 0);
            s.favourites.removeIf(f -> f.memberId == m.id && f.type == type && f.storeId == id);
            return new Reply("", "已取消收藏");
        });
        r.put("/memberStore/listActivityStore.action", StationApi::activityStore);
        r.put("/memberStore/listStationStore.action", StationApi::stationStore);
        r.put("/promotion/listEffectPromotionByCity.action", StationApi::promotionsByCity);
        r.put("/moreTypeCharge/getPileMoreTypeFlag.action", (s, q) -> publicPile(s, q.s("pileCode")).moreTypeFlag);
        r.put("/book/getPileBookType.action", (s, q) -> {
            Pile p = publicPile(s, q.s("pileCode"));
            return obj("bookFlag", p.bookFlag, "operatorId", p.operator.id);
        });
        r.put("/pile/getPileDetailScanCode.action", (s, q) -> pileDetail(publicPile(s, q.s("pileCode")), false));
        r.put("/pile/getPileDetail.action", (s, q) -> {
            Pile p = s.pileById(q.i("pileId", 0));
            if (p == null || p.station == null) throw new Fail("充电桩不存在");
            return pileDetail(p, true);
        });
        r.put("/pile/getPersonalPile.action", StationApi::personalPiles);
        r.put("/appVersion/getLastVersion.action", (s, q) -> {
            JSONObject v = s.version;
            String created = Store.time(s.now() + v.getLongValue("createDays") * 86_400_000L);
            return obj("id", v.getIntValue("id"), "vername", v.getString("vername"), "vercode", v.getString("vercode"),
                    "appType", v.getIntValue("appType"), "verinfo", v.getString("verinfo"), "appUrl", v.getString("appUrl"),
                    "forceFlag", v.getIntValue("forceFlag"), "forceVercode", v.getString("forceVercode"),
                    "createDate", created, "updateDate", created, "appFullUrl", s.seed.getString("baseUrl") + v.getString("appUrl"));
        });
    }

    // ------------------------------------------------------------------ helpers

    /** The caller's position {lat, lng}, or null before the first fix (the app then sends Double.MIN_VALUE). */
    static double[] position(Req q) {
        double lat = q.d("latitude", 0), lng = q.d("longitude", 0);
        return Math.abs(lat) < 1e-6 || Math.abs(lng) < 1e-6 ? null : new double[]{lat, lng};
    }

    static double metres(Station st, double[] pos) {
        return pos == null ? -1 : Store.metres(pos[0], pos[1], st.lat, st.lng);
    }

    /** A gun a driver could use now: car guns plugged in or idle, e-bike guns also in state 0. */
    static boolean free(Gun g) {
        return g.pile.online && (g.state == 1 || g.state == 2 || g.type == 2 && g.state == 0);
    }

    static String perKwh(double yuan) { return String.format("%.2f元/度", yuan); }

    static String gunStateView(int state) {
        switch (state) {
            case 1: return "空闲";
            case 2: return "已插枪";
            case 3: return "充电中";
            case 4: return "告警";
            case 51: return "故障";
            case 52: return "维护中";
            case 53: return "离线";
            case 55: return "预约中";
            case 60: return "已预约";
            default: return "未知";
        }
    }

    static Pile publicPile(Store s, String code) {
        Pile p = s.piles.get(code);
        if (p == null) throw new Fail("未查询到该充电桩，请核对桩编号");
        if (p.station == null) throw new Fail("该充电桩为私人充电桩，暂不对外开放");
        return p;
    }

    /** SubstEntity: a station in a list, with piles counted and free piles counted. */
    static JSONObject subst(Store s, Station st, double[] pos, Member m) {
        int dc = 0, ac = 0, dcFree = 0, acFree = 0;
        for (Pile p : st.piles) {
            boolean free = p.guns.stream().anyMatch(StationApi::free);
            if (p.dc) { dc++; if (free) dcFree++; } else { ac++; if (free) acFree++; }
        }
        Pile first = st.piles.get(0);
        return obj("substId", st.id, "latitude", st.lat, "longitude", st.lng, "substName", st.name,
                "operatorName", st.operator.name, "address", st.address, "distance", Store.distanceText(metres(st, pos)),
                "serviceFee", perKwh(first.servicePrice), "minFee", perKwh(first.elecPrice),
                "dcNum", dc, "acNum", ac, "dcOnlineNum", dcFree, "acOnlineNum", acFree,
                "storeFlag", m != null && s.favourite(m.id, 1, st.id) ? 1 : 0);
    }

    static JSONObject mapPoint(Station st) {
        return obj("substId", st.id, "latitude", st.lat, "longitude", st.lng, "substName", st.name);
    }

    static JSONObject gun(Gun g) {
        int state = g.pile.online ? g.state : 53;
        return obj("pileId", String.valueOf(g.pile.id), "gunId", String.valueOf(g.id), "gunType", g.type,
                "gunState", state, "gunStateView", gunStateView(state));
    }

    static JSONObject parkFee(Station st) {
        if (st == null) return obj("parkFeeFlag", 2, "parkFeeNote", "", "parkFeeEveryhour", 0.0, "parkFreeHour", 0);
        return obj("parkFeeFlag", st.parkFeeFlag == 1 ? 1 : 2, "parkFeeNote", st.parkFeeNote,
                "parkFeeEveryhour", st.parkFeeEveryhour, "parkFreeHour", st.parkFreeHour);
    }

    static boolean effective(Promotion p, long t) { return p.effect <= t && t < p.expire; }

    // ------------------------------------------------------------------ endpoints

    private static Object mainPage(Store s, Req q) {
        Member m = q.optMember(s);
        int city = q.i("cityId", 1);
        long t = s.now();
        int promotions = 0;
        for (Promotion p : s.promotions) if (p.cityId == city && effective(p, t)) promotions++;
        String notice = s.seed.getJSONObject("notices").getString(String.valueOf(city));
        return obj("orderNum", m == null ? 0 : s.currentOrders(m.id).size(), "promotionNum", promotions,
                "notice", notice == null ? "" : notice);
    }

    /** Stations inside rectangle A (the view) and not inside rectangle B (what the app already holds). */
    private static Object areaRect(Store s, Req q) {
        double[] a = {Math.min(q.d("ax1", 0), q.d("ax2", 0)), Math.min(q.d("ay1", 0), q.d("ay2", 0)),
                Math.max(q.d("ax1", 0), q.d("ax2", 0)), Math.max(q.d("ay1", 0), q.d("ay2", 0))};
        double[] b = {Math.min(q.d("bx1", 0), q.d("bx2", 0)), Math.min(q.d("by1", 0), q.d("by2", 0)),
                Math.max(q.d("bx1", 0), q.d("bx2", 0)), Math.max(q.d("by1", 0), q.d("by2", 0))};
        boolean noB = b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 0;
        JSONArray list = new JSONArray();
        for (Station st : s.stations.values()) {
            if (inside(a, st) && (noB || !inside(b, st))) list.add(mapPoint(st));
        }
        return list;
    }

    private static boolean inside(double[] rect, Station st) {
        return st.lng >= rect[0] && st.lng <= rect[2] && st.lat >= rect[1] && st.lat <= rect[3];
    }

    private static Object area20(Store s, Req q) {
        double[] pos = position(q);
        JSONArray list = new JSONArray();
        for (Station st : s.stations.values()) if (pos == null || metres(st, pos) <= 20_000) list.add(mapPoint(st));
        return list;
    }

    private static Object nearStations(Store s, Req q) {
        Member m = q.optMember(s);
        double[] pos = position(q);
        String keyword = q.s("stationName");
        List<Station> found = new ArrayList<>();
        for (Station st : s.stations.values()) {
            boolean match = keyword.isEmpty()
                    ? pos == null || metres(st, pos) <= NEARBY_METRES
                    : st.name.contains(keyword) || st.address.contains(keyword) || st.operator.name.contains(keyword);
            if (match) found.add(st);
        }
        Comparator<Station> byDistance = Comparator.comparingDouble(st -> pos == null ? st.id : metres(st, pos));
        if (q.i("sortType", 1) == 2) {
            found.sort(Comparator.<Station>comparingDouble(st -> st.piles.get(0).elecPrice + st.piles.get(0).servicePrice)
                    .thenComparing(byDistance));
        } else {
            found.sort(byDistance);
        }
        int size = Math.max(1, q.i("pageSize", 10)), page = Math.max(1, q.i("nowPage", 1));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) list.add(subst(s, found.get(i), pos, m));
        return new Reply(list, list.isEmpty() ? "暂无电站列表" : "");
    }

    private static Object stationDetail(Store s, Req q) {
        Station st = s.stations.get(q.i("stationId", 0));
        if (st == null) throw new Fail("无充电站信息");
        JSONObject sum = subst(s, st, null, null);
        JSONArray piles = new JSONArray();
        for (Pile p : st.piles) {
            long free = p.guns.stream().filter(StationApi::free).count();
            piles.add(obj("pileId", p.id, "pileCode", p.code, "gunNum", String.valueOf(p.guns.size()), "acDcType", p.acDc(),
                    "voltageScope", p.voltageScope(), "freeGunNum", String.valueOf(free), "onlineFlag", p.online ? 1 : 0));
        }
        return obj("substId", st.id, "substName", st.name, "operatorName", st.operator.name, "address", st.address,
                "distance", "", "dcNum", sum.getString("dcNum"), "acNum", sum.getString("acNum"),
                "dcOnlineNum", sum.getString("dcOnlineNum"), "acOnlineNum", sum.getString("acOnlineNum"),
                "latitude", String.valueOf(st.lat), "longitude", String.valueOf(st.lng), "imageUrl", "",
                "mobile", st.mobile, "pileList", piles);
    }

    /** PileDetailEntity (scan flow) or, with booking details, ChargingPileDetailEntity (booking flow). */
    private static JSONObject pileDetail(Pile p, boolean forBooking) {
        JSONArray guns = new JSONArray();
        int free = 0;
        for (Gun g : p.guns) {
            guns.add(gun(g));
            if (free(g)) free++;
        }
        JSONObject o = obj("pileId", p.id, "pileModel", p.pileModel, "upMoney", p.upMoney, "pileCode", p.code,
                "operatorId", p.operator.id, "serviceRate", perKwh(p.servicePrice), "stationName", p.stationName(),
                "acDcType", p.acDc(), "voltageScope", p.voltageScope(), "rate", perKwh(p.elecPrice), "gunList", guns);
        if (forBooking) {
            List<String> rates = new ArrayList<>();
            rates.add("电费：" + perKwh(p.elecPrice));
            rates.add("服务费：" + perKwh(p.servicePrice));
            if (p.upMoney > 0) rates.add(String.format("VIP模式附加服务费：%.2f元/度", p.upMoney));
            if (p.bookFlag > 0) rates.add(String.format("预约服务费：%.2f元/小时，最长可预约%d分钟", p.bookFeePerHour, p.bookFlag));
            if (p.station.parkFeeFlag == 1) rates.add("停车费：" + p.station.parkFeeNote);
            o.put("feeRates", rates);
            o.put("freeGumNum", free);
            o.put("gumNum", p.guns.size());
            o.put("power", String.format("%.0fkW", p.power));
        }
        return o;
    }

    private static Object personalPiles(Store s, Req q) {
        Member m = q.member(s);
        JSONArray list = new JSONArray();
        for (Pile p : s.piles.values()) {
            if (p.station != null || p.ownerId != m.id) continue;
            JSONArray guns = new JSONArray();
            for (Gun g : p.guns) {
                guns.add(obj("gunId", g.id, "gunStatus", g.state, "pileId", p.id, "pileStatus", p.online ? 1 : 0,
                        "pileCode", p.code, "pileGunName", p.guns.size() > 1 ? (char) ('A' + g.id - 1) + "枪" : "充电枪"));
            }
            list.add(obj("pileCode", p.code, "pileGunArray", guns));
        }
        return list;
    }

    private static Object addStore(Store s, Req q) {
        Member m = q.member(s);
        int type = q.i("type", 0), id = q.i("storeId", 0);
        String name;
        if (type == 1 && s.stations.containsKey(id)) {
            name = s.stations.get(id).name;
        } else {
            Promotion p = type == 2 ? promotion(s, id) : null;
            if (p == null) throw new Fail("收藏的内容不存在");
            name = p.summary;
        }
        if (!s.favourite(m.id, type, id)) {
            Favourite f = new Favourite();
            f.memberId = m.id;
            f.type = type;
            f.storeId = id;
            f.name = q.has("storeName") ? q.s("storeName") : name;
            f.createdAt = s.now();
            s.favourites.add(f);
        }
        return new Reply("", "收藏成功");
    }

    private static Promotion promotion(Store s, int id) {
        for (Promotion p : s.promotions) if (p.id == id) return p;
        return null;
    }

    private static JSONObject preferential(Store s, Promotion p, boolean stored) {
        return obj("id", p.id, "operatorName", s.operators.get(p.operatorId).name, "operatorId", p.operatorId,
                "expiredFlag", s.now() >= p.expire ? 1 : 2, "effectDate", Store.day(p.expire), "summary", p.summary,
                "storeFlag", stored ? 1 : 0, "storeType", 2);
    }

    private static Object activityStore(Store s, Req q) {
        Member m = q.member(s);
        JSONArray list = new JSONArray();
        for (int i = s.favourites.size() - 1; i >= 0; i--) {
            Favourite f = s.favourites.get(i);
            Promotion p = f.memberId == m.id && f.type == 2 ? promotion(s, f.storeId) : null;
            if (p != null) list.add(preferential(s, p, true));
        }
        return new Reply(list, list.isEmpty() ? "暂无收藏的活动" : "");
    }

    private static Object stationStore(Store s, Req q) {
        Member m = q.member(s);
        double[] pos = position(q);
        JSONArray list = new JSONArray();
        for (int i = s.favourites.size() - 1; i >= 0; i--) {
            Favourite f = s.favourites.get(i);
            Station st = f.memberId == m.id && f.type == 1 ? s.stations.get(f.storeId) : null;
            if (st != null) list.add(subst(s, st, pos, m));
        }
        return new Reply(list, list.isEmpty() ? "暂无收藏的充电站" : "");
    }

    private static Object promotionsByCity(Store s, Req q) {
        Member m = q.optMember(s);
        int city = q.i("cityId", 1);
        long t = s.now();
        JSONArray list = new JSONArray();
        for (Promotion p : s.promotions) {
            if (p.cityId == city && effective(p, t)) list.add(preferential(s, p, m != null && s.favourite(m.id, 2, p.id)));
        }
        return new Reply(list, list.isEmpty() ? "暂无活动列表~" : "");
    }
}
