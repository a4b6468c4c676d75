package ke.core.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ke.core.manager.BaseActivityManager;

/**
 * Fragment 的基类
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * 布局文件Id
     */
    private int contentViewId;

    /**
     * 基类的构造方法
     * @param contentLayoutId 布局文件内容的层级id
     */
    public BaseFragment(int contentLayoutId) {
        this.contentViewId = contentLayoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(contentViewId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hooks run once the view exists, so getView() and requireView() work in them, and in
        // the same order as in BaseActivity: initData can rely on what initView set up.
        initView();
        initData();
        initListener();
    }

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
        // Subclasses register this fragment as the listener and handle clicks in widgetClick.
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
        Toast.makeText(requireContext(), content, Toast.LENGTH_LONG).show();
    }

    /**
     * 从当前页面切换到另一个Activity并传值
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
     * 从当前页面切换到另一个Activity并传值,并返回请求码
     *
     * @param toClass
     *            要打开的Activity的Class
     * @param b
     *            传递到要打开的Activity的Bunble
     * @param resultCode
     *            请求码：-1：不需要返回值；其他：请求码，结果回到本 Fragment 的 onActivityResult
     */
    public void openActivity(Class<?> toClass, Bundle b, int resultCode) {
        //判断窗口是否已经打开
        if (BaseActivityManager.getAppManager().isActivityExist(toClass)) {
            // As in BaseActivity: an activity of this class is already open, so nothing is
            // started and the bundle and the request code are dropped.
            return;
        }
        Intent intent = new Intent();
        intent.setClass(requireContext(), toClass);
        if (b != null) {
            intent.putExtras(b);
        }
        if (resultCode != -1) {
            // Started from the fragment, so the result arrives in this fragment's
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
}
