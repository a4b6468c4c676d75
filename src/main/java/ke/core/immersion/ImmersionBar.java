package ke.core.immersion;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import ke.core.utils.BaseUtils;

/**
 * 沉浸式状态栏
 * init makes the status bar transparent with the content drawn below it, sets light or dark status
 * bar icons, pads the title bar view by the status bar height and, with keyboardEnable, keeps the
 * content above the soft keyboard.
 */
public class ImmersionBar {

    private final Activity mActivity;
    private final Window mWindow;

    private boolean statusBarDarkFont = false;
    private int titleBarId = 0;
    private boolean keyboardEnable = false;

    /**
     * The title bar is padded once per ImmersionBar, however often init runs.
     */
    private boolean titleBarFitted = false;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    private ImmersionBar(Activity activity) {
        mActivity = activity;
        mWindow = activity.getWindow();
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    /**
     * 状态栏字体是否用深色（API 23 起有效）
     */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont) {
        this.statusBarDarkFont = isDarkFont;
        return this;
    }

    /**
     * 标题栏的View的Id，该View的顶部会缩进状态栏的高度
     */
    public ImmersionBar titleBar(int viewId) {
        this.titleBarId = viewId;
        return this;
    }

    /**
     * 键盘弹出时内容是否保持在键盘之上
     */
    public ImmersionBar keyboardEnable(boolean enable) {
        this.keyboardEnable = enable;
        return this;
    }

    /**
     * 应用设置
     */
    public void init() {
        initStatusBar();
        fitTitleBar();
        if (keyboardEnable) {
            enableKeyboard();
        }
    }

    private void initStatusBar() {
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (statusBarDarkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        mWindow.getDecorView().setSystemUiVisibility(uiFlags);
        mWindow.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Adds the status bar height to the title bar's top padding; a title bar of fixed height also
     * grows by it, so its own content keeps its room.
     */
    private void fitTitleBar() {
        if (titleBarId == 0 || titleBarFitted) {
            return;
        }
        View titleBar = mActivity.findViewById(titleBarId);
        if (titleBar == null) {
            return;
        }
        titleBarFitted = true;
        int statusBarHeight = BaseUtils.getStatusBarHeight(mActivity);
        ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        if (lp != null && lp.height > 0) {
            lp.height += statusBarHeight;
            titleBar.setLayoutParams(lp);
        }
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + statusBarHeight,
                titleBar.getPaddingRight(), titleBar.getPaddingBottom());
    }

    /**
     * With the content laid out full screen the window is not resized for the keyboard, so the
     * content's bottom padding follows the part of the window the keyboard covers.
     */
    private void enableKeyboard() {
        if (keyboardListener != null) {
            return;
        }
        final View content = mActivity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        final int basePaddingBottom = content.getPaddingBottom();
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                View decorView = mWindow.getDecorView();
                decorView.getWindowVisibleDisplayFrame(visible);
                int covered = decorView.getHeight() - visible.bottom;
                // Navigation bars also leave a gap below the visible frame; only a gap larger than
                // a fifth of the window is taken for the keyboard.
                int paddingBottom = covered > decorView.getHeight() / 5 ? basePaddingBottom + covered : basePaddingBottom;
                if (content.getPaddingBottom() != paddingBottom) {
                    content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                            content.getPaddingRight(), paddingBottom);
                }
            }
        };
        mWindow.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }
}
