/*
 * Abstract base for the app's screens. onCreate inflates the layout given to the constructor, then
 * calls initConfig so a subclass can set the title view id, status bar font and orientation before
 * they are applied. It then sets up the immersive bar, orientation and keyboard mode, registers
 * the activity with BaseActivityManager, and finally runs initView, initData and initListener in
 * that order. Clicks that reach it as a View.OnClickListener go to widgetClick. The openActivity
 * and closeActivity helpers work through the same manager that onDestroy updates, and each finish
 * plays the slide-out animation.
 */
package ke.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ke.core.R;
import ke.core.immersion.ImmersionBar;
import ke.core.manager.BaseActivityManager;

/**
 * Activity 的基类
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * 状态栏缩进的View，即原限高View的Id；若=0，不进行沉侵式状态栏操作；=1，不进行缩进状态栏操作
     */
    private int titleViewID = 0;

    /**
     * 页面的方向：-1，不指定方向；0，横屏；1，竖屏
     */
    private int pageOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    /**
     * 设置是否状态栏字体用深色
     */
    private boolean statusBarDarkFont = false;

    /**
     * 布局文件Id
     */
    private int contentViewId;

    /**
     * 基类的构造方法
     * @param contentLayoutId 布局文件内容的层级id
     */
    public BaseActivity(int contentLayoutId){
        // Stored here and passed to setContentView in onCreate, so subclasses supply their layout
        // through super(...).
        this.contentViewId = contentLayoutId;
    }

    /**
     * 标题View的ID
     * @return
     */
    public int getTitleViewID() {
        return titleViewID;
    }

    /**
     * 多重载的状态栏缩进的View
     * @param titleViewID
     */
    public void setTitleViewID(int titleViewID) {
        // Only takes effect if set before onCreate reaches enableImmersionBar, in practice from
        // initConfig.
        this.titleViewID = titleViewID;
    }

    /**
     * 页面的显示方向；竖屏在 API 26 上改为不指定方向
     * @return
     */
    public int getPageOrientation() {
        // Value 1 is SCREEN_ORIENTATION_PORTRAIT. On API 26 it is rewritten to -1
        // (SCREEN_ORIENTATION_UNSPECIFIED) and the field keeps that value, so later calls also
        // return -1.
        if (pageOrientation == 1) {
            if (Build.VERSION.SDK_INT == 26) {
                pageOrientation = -1;
            }
        }
        return pageOrientation;
    }

    /**
     * 多重载的页面显示方向
     * @param pageOrientation
     */
    public void setPageOrientation(int pageOrientation) {
        // Read only once in onCreate, after initConfig, so calls made after onCreate do not change
        // the requested orientation.
        this.pageOrientation = pageOrientation;
    }

    public boolean isStatusBarDarkFont() {
        return statusBarDarkFont;
    }

    public void setStatusBarDarkFont(boolean statusBarDarkFont) {
        // Read only by initImmersionBar, which onCreate runs after initConfig.
        this.statusBarDarkFont = statusBarDarkFont;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run in a fixed order. The no-title feature is requested before
        // setContentView, because window features must be requested before content is added.
        // initConfig runs before the immersion, orientation and keyboard steps so that the values
        // it sets are used by them. The second setSoftInputMode call replaces the first, so the
        // final mode is always-hidden plus adjust-pan.
        super.onCreate(savedInstanceState);
        //不显示程序的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置布局文件内容的层级id
        setContentView(contentViewId);
        //初始化配置
        initConfig();
        // With titleViewID at its default of 0, the immersion setup is skipped entirely.
        if (enableImmersionBar()) {
            initImmersionBar();
        }
        // 设置页面方向，默认为竖屏
        setRequestedOrientation(getPageOrientation());
        //隐藏键盘
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //键盘弹出时平移窗口，不压缩窗口高度
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        //将当前的Activity添加到Activity的管理中
        BaseActivityManager.getAppManager().addActivity(this);
        //注册Activity切换动画
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_hold);
        // The three hooks run after the layout, window setup and manager registration, so views
        // can be looked up and the manager already holds this activity.
        initView();
        initData();
        initListener();
    }

    /**
     * 是否允许全屏(状态栏，控制栏)
     */
    protected boolean enableImmersionBar() {
        // Subclasses may override this. By default any titleViewID other than 0 turns the
        // immersive bar on.
        return titleViewID != 0;
    }

    protected ImmersionBar mImmersionBar;

    /**
     * 初始化沉浸式
     */
    protected void initImmersionBar() {
        // With titleViewID 1, only this first init runs, with the font setting. Any other id also
        // passes that view id to titleBar with keyboardEnable(true) and runs init a second time.
        mImmersionBar = ImmersionBar.with(this).statusBarDarkFont(statusBarDarkFont);
        mImmersionBar.init();
        if (titleViewID != 1) {
            mImmersionBar.titleBar(titleViewID).keyboardEnable(true).init();
        }
    }

    /**
     * 初始化配置
     */
    protected abstract void initConfig();

    /**
     * 初始化View
     */
    protected abstract void initView();

    /**
     *  业务操作(数据源加载，页面内容填充)
     */
    protected abstract void initData();

    /**
     * 初始化监听事件
     */
    protected abstract void initListener();
    @Override
    public void onClick(View v) {
        // Any view given this activity as its click listener reaches widgetClick.
        widgetClick(v);
    }

    /**
     * 控件的点击事件
     * @param v
     */
    protected abstract void widgetClick(View v);

    /**
     * Toast 显示内容
     * @param content
     */
    public void showToast(String content) {
        Toast.makeText(this,content,Toast.LENGTH_LONG).show();
    }

    /**
     * 输出日志
     * @param TAG 标签
     * @param content 内容
     */
    public void outLog(String TAG,String content){
        Log.i(TAG,content);
    }

    @Override
    public void onBackPressed() {
        // Calls super.finish directly and then sets the exit transition, which has the same effect
        // as the finish override below instead of the default back handling.
        super.finish();
        overridePendingTransition(R.anim.activity_hold,
                R.anim.activity_slide_out_right);
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must follow finish for the exit animation to apply. The
        // incoming screen holds while this one slides out to the right.
        overridePendingTransition(R.anim.activity_hold, R.anim.activity_slide_out_right);
    }
    /**
     * 从一个Activity切换到另一个Activity并切换动画
     *
     * @param toClass
     *            要打开的Activity的Class
     */
    public void openActivity(Class<?> toClass) {
        // Delegates with no extras and request code -1, which leads to a plain startActivity.
        openActivity(toClass, null);
    }

    /**
     * 从一个Activity切换到另一个Activity并切换动画并传值
     *
     * @param toClass
     *            要打开的Activity的Class
     * @param b
     *            传递到要打开的Activity的Bunble
     */
    public void openActivity(Class<?> toClass, Bundle b) {
        openActivity(toClass, b, -1);
    }

    /**
     * 从一个Activity切换到另一个Activity并切换动画并传值,并返回请求码
     *
     * @param toClass
     *            要打开的Activity的Class
     * @param b
     *            传递到要打开的Activity的Bunble
     * @param resultCode
     *            请求码：-1：不需要返回值；其他：请求码
     */
    public void openActivity(Class<?> toClass, Bundle b, int resultCode) {
        //判断窗口是否已经打开
        if (BaseActivityManager.getAppManager().isActivityExist(toClass)) {
            // If the manager already holds an instance of the target class, nothing is started and
            // no error is reported.
            return;
        }
        //创建一个Intent
        Intent intent = new Intent();
        //设置当前的Intent为显式Intent
        intent.setClass(this, toClass);
        //设置要传递的参数
        if (b != null) {
            intent.putExtras(b);
        }
        //是否需要返回值
        if (resultCode != -1) {
            // Any value other than -1 is used as the request code, so the caller gets it back in
            // onActivityResult.
            startActivityForResult(intent, resultCode);
        } else {
            startActivity(intent);
        }
    }
    /**
     * 关闭Activity
     * @param cls 窗口的Class
     */
    public void closeActivity(Class<?> cls) {
        // Finishing is delegated to BaseActivityManager, and the effect on matching instances is
        // decided there.
        BaseActivityManager.getAppManager().finishActivity(cls);
    }
    /**
     * 关闭Activity
     *
     * @param activity
     *            要关闭的Activity
     */
    public void closeActivity(Activity activity) {
        BaseActivityManager.getAppManager().finishActivity(activity);
    }
    /**
     * 关闭Activity并设置返回值
     *
     * @param activity
     *            要关闭的Activity
     */
    public void closeActivity(Activity activity,int result) {
        // setResult applies to this activity, not to the one passed in, so the result reaches a
        // caller only when the two are the same.
        setResult(result);
        BaseActivityManager.getAppManager().finishActivity(activity);
    }
    /**
     * 关闭Activity并返回结果的Activity,设置返回值
     *
     * @param activity
     *            要关闭的Activity
     */
    public void closeActivity(Activity activity, int result, Intent intent) {
        setResult(result, intent);
        BaseActivityManager.getAppManager().finishActivity(activity);
    }
    /**
     * 隐藏软键盘
     */
    public void hideSoftInput() {
        // Nothing happens when no view has focus, because the window token comes from the focused
        // view. Flag 0 asks for the keyboard to be hidden without the implicit-only restriction.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                //强制隐藏键盘
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }
    /**
     *请求弹出软件盘
     */
    public void showInputMethod() {
        // Shows the keyboard for the focused view only, and does nothing when focus is absent.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(getCurrentFocus(),
                        0);
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Pairs with addActivity in onCreate, so the isActivityExist check in openActivity stops
        // counting this screen once it is destroyed.
        super.onDestroy();
        //将当前的Activity从Activity的管理中移除
        BaseActivityManager.getAppManager().removeActivity(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 固定字体缩放比例为1，不跟随系统字体大小
     */
    @Override
    public Resources getResources() {
        // Runs on every resource lookup. For example, a system font scale of 1.3 is reset to 1 and
        // written back with updateConfiguration, so sp sizes render as at the default scale.
        Resources res = super.getResources();
        if (res != null && res.getConfiguration().fontScale != 1) {
            Configuration configuration = res.getConfiguration();
            configuration.fontScale = (float) 1;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return res;
    }

}
