package ke.core.manager;

import android.graphics.Typeface;

import ke.core.utils.BaseUtils;

/**
 * 字体管理类
 * Loads the app's asset fonts once, through the context given to BaseUtils.init, so it needs no
 * Context argument; BaseUtils.init must have run before the first call.
 */
public class FontManager {

    /**
     * 英文（数字）字体，位于 assets
     */
    private static final String EN_FONT_PATH = "fonts/DejaVuSansMono.ttf";

    private static FontManager instance;

    private Typeface enTypeface;

    private FontManager() {
    }

    public static synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    /**
     * 英文字体
     */
    public synchronized Typeface getENTypeface() {
        if (enTypeface == null) {
            enTypeface = Typeface.createFromAsset(BaseUtils.getContext().getAssets(), EN_FONT_PATH);
        }
        return enTypeface;
    }
}
