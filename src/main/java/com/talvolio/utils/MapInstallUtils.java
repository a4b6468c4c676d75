/*
 * Opens a map app with a driving route to a given point, using a URI in the app's own scheme sent
 * as an ACTION_VIEW intent, and reports which of three map apps are installed as a bit mask. It
 * also converts Baidu coordinates. baiduMapToGao refines its answer over two rounded passes, and
 * baiduMapToTen applies the same single-step formula as MyUtils.baiduToGcj02.
 */
package com.talvolio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MapInstallUtils {
    /**
     * These three package names are the ones isAvilible looks for, and each one sets its own bit
     * in the result.
     */
    static String GaoName = "com.autonavi.minimap";
    static String TenName = "com.tencent.map";
    static String BaiName = "com.baidu.BaiduMap";
    private static double PI = 3.14159265358979324;
    /**
     * 高德路径规划，出发地为用户的实时位置
     */
    public static void gaoDe(Context mContext,String lat,String lon){
        // Only this launcher catches failures, such as startActivity finding no app for the
        // amapuri scheme; the Tencent and Baidu launchers let that exception reach the caller.
        try {
            // Only the destination is filled in, latitude before longitude, so the route starts
            // from the user's live position.
            String url="amapuri://route/plan/?sid=BGVIS1&slat=&slon=&sname=&did=&dlat="+lat+"&dlon="+lon+"&dname=&dev=0&t=0";
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            mContext.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void gotoTengxun(Context mContext,String lat,String lon) {
        String url = "qqmap://map/routeplan?type=drive&from=&fromcoord=&to=&tocoord="+lat+","+lon
                + "&policy=0&referer=appName";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(intent);
    }
    public static void goToBaiduActivity(Context mContext,String lat,String lon) {
        String url ="baidumap://map/direction?" +
                "region=beijing" + "&origin=" + "我的位置" +
                "&destination=" +lat+ "," + lon +
                "&mode=driving" +
                "&src=andr.baidu.openAPIdemo";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(intent);
    }

    //0000:没有软件      0001:存在高德        0010：存在腾讯      0100：存在百度
    public static int isAvilible(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        // Every installed package name is copied into a list so the checks below are plain
        // membership tests; a null list leaves it empty and the result 0.
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);

            }
        }

        // Each app found adds its bit, so results combine: Gaode and Baidu without Tencent gives 1
        // + 4 = 5, and none gives 0.
        int result = 0;
        if (pName.contains(GaoName)) {    //判断用户是否安装了高德地图
            result += 1;
        }
        if (pName.contains(TenName)) {   //判断用户是否安装了腾讯地图
            result += 2;
        }
        if (pName.contains(BaiName)) {
            result += 4;
        }
        return result;
    }
    //百度坐标转火星坐标
    public static double[] baiduMapToGao(double Y, double X) {
        // A zero latitude or longitude is returned unchanged, as is any input whose computation
        // throws.
        if (Y == 0 || X == 0) {
            return new double[]{Y, X};
        }
        double fx = 0.006401062;
        double fy = 0.0060424805;
        double gg_lat = 0;
        double gg_lon = 0;
        // Each of the two passes takes the input minus the current offset as a guess and runs it
        // through the forward transform with its 0.0065 and 0.006 shifts. It then moves the guess
        // by the gap between that output and the input, and keeps the new offset for the next
        // pass.
        for (int i = 0; i < 2; i++) {
            try {
                double x = X - fx;
                double y = Y - fy;
                double[] xy = new double[2];
                double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * 3000.0 * (PI / 180.0));
                double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * 3000.0 * (PI / 180.0));
                xy[1] = resultNumber(z * Math.cos(theta) + 0.0065);
                xy[0] = resultNumber(z * Math.sin(theta) + 0.006);
                gg_lon = resultNumber(X + x - xy[1]);
                gg_lat = resultNumber(Y + y - xy[0]);
                fx = X - gg_lon;
                fy = Y - gg_lat;
            } catch (Throwable t) {
                return new double[]{Y, X};
            }

        }
        return new double[]{gg_lat, gg_lon};

    }
    //保留小数点8位，四舍五入
    private static double resultNumber(double source) {
        // new BigDecimal(double) takes the exact binary value, and half-up rounding to eight
        // places turns 0.123456789 into 0.12345679.
        BigDecimal decimal = new BigDecimal(source);
        BigDecimal resultDecimal = decimal.setScale(8, BigDecimal.ROUND_HALF_UP);
        return resultDecimal.doubleValue();
    }


    //根据百度来获取腾讯
    public static double[] baiduMapToTen(double lat, double lon) {
        // Unlike baiduMapToGao, this is one uncorrected step with no rounding and no special case
        // for zero; the result is latitude first.
        double x = lon - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * MyUtils.x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * MyUtils.x_pi);
        double gg_lon = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new double[]{gg_lat, gg_lon};
    }
}
