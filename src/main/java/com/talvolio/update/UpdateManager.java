/*
 * Checks for a newer app build by comparing the installed versionCode with a version fetched from
 * a server, then may show an update popup. checkUpdateApp reads the local code and calls
 * getNowVersion with a callback; only a response with errorCode 0 fills the static updateEntity
 * and nowVerCode and runs that callback. The callback first posts an EventBus message marking the
 * update as forced or not. It then branches on a per-member auto-update preference read through
 * MyUtils. Every call shares the static fields, so a later response overwrites what an earlier one
 * stored.
 */
package com.talvolio.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.talvolio.entity.HttpResponseEntity;
import com.talvolio.entity.MessageEvent;
import com.talvolio.entity.UpdateEntity;
import com.talvolio.popupwindow.UpdatePopupWindow;
import com.talvolio.utils.MyHttpUtils;
import com.talvolio.utils.MyUtils;

import ke.http.MyHttpCallBack;
import ke.http.MyHttpParams;

import org.greenrobot.eventbus.EventBus;

public class UpdateManager {
    /**
     * Last parsed server update record, kept between checks because it is static.
     */
    private static UpdateEntity updateEntity;
    private static boolean isShow;
    private static int nowVerCode;

    /**
     * Returns the installed package's versionCode, or 0 if the lookup throws; with 0, any positive
     * server version counts as newer.
     */
    public static int getLocalVersion(Context ctx) {
        int localVerCode = 0;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            localVerCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localVerCode;
    }

    /**
     * Returns nowVerCode as it is when getVersion returns; only an errorCode 0 response updates it
     * and updateEntity, and then runs onVersion.
     */
    public static int getNowVersion(final Context ctx, final Runnable onVersion) {
        MyHttpParams params = new MyHttpParams();
        MyHttpCallBack callBack = new MyHttpCallBack() {
            @Override
            public void onSuccess(String s) {
                HttpResponseEntity result = JSONObject.parseObject(s, HttpResponseEntity.class);
                // Any other errorCode only shows the server's error text, leaving the stored
                // entity and version unchanged and skipping onVersion.
                if (result.getErrorCode() == 0) {
                    updateEntity = JSONObject.parseObject(result.getData(), UpdateEntity.class);
                    // The server sends the version as text; a non-numeric value makes parseInt
                    // throw before onVersion runs.
                    nowVerCode = Integer.parseInt(updateEntity.getVercode());
                    onVersion.run();
                } else {
                    Toast.makeText(ctx, result.getErrorInfo(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String message) {
                Log.i("update", "获取最新版本号失败~~");
            }
        };
        MyHttpUtils.INSTANCE.getVersion(ctx, params, callBack);
        return nowVerCode;
    }

    public static void checkUpdateApp(final Context ctx) {
        final int localVersion = getLocalVersion(ctx);
        // The check runs once this request's version response has been parsed.
        getNowVersion(ctx, new Runnable() {
            @Override
            public void run() {
                // Set by the response above; if it were null, neither event nor popup is produced.
                if (updateEntity == null) {
                    return;
                }
                if (updateEntity.getForceFlag() == 1) {
                    EventBus.getDefault().post(new MessageEvent(MyUtils.UPDATE_APP, "force"));
                } else {
                    EventBus.getDefault().post(new MessageEvent(MyUtils.UPDATE_APP, "noForce"));
                }
                // With auto-update enabled, a popup is considered for any newer version; otherwise
                // only a forced update above forceVercode opens one.
                if (MyUtils.obtainAutoUpdateState(ctx, MyUtils.obtainMemberId(ctx) + "_autoUpdate")) {
                    // Sets the show-popup flag before it is read below; for example, stored 5 and
                    // server 6 turns it on.
                    if (nowVerCode > MyUtils.obtainVersionNum(ctx)) {
                        MyUtils.updateShowPopup(ctx, true);
                    }
                    if (nowVerCode > localVersion) {
                        isShow = MyUtils.obtainShowPopup(ctx);
                        if (isShow) {
                            // The context must be an Activity here, because it is cast to anchor
                            // the popup on its decor view.
                            UpdatePopupWindow updateWindow = new UpdatePopupWindow((Activity) ctx, updateEntity, localVersion);
                            updateWindow.showAtLocation(((Activity) ctx).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                            updateWindow.setFocusable(true);
                        }
                    } else {
                        Toast.makeText(ctx, "已经是最新版本，无需更新~~", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // For example, with local 7 and forceFlag 1, a forceVercode of "8" shows the
                    // popup and "7" does not.
                    if (updateEntity.getForceFlag() == 1 && Integer.parseInt(updateEntity.getForceVercode()) > localVersion) {
                        UpdatePopupWindow updateWindow = new UpdatePopupWindow((Activity) ctx, updateEntity, localVersion);
                        updateWindow.showAtLocation(((Activity) ctx).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                        updateWindow.setFocusable(true);
                    }
                }
            }
        });
    }
}
