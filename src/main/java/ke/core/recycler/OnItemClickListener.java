package ke.core.recycler;

import android.view.View;

/**
 * 列表项点击监听
 */
public interface OnItemClickListener {
    /**
     * @param view     被点击的列表项 View（the row's item view）
     * @param item     该行的数据
     * @param position 该行的位置
     * @param id       该行的 item id
     */
    void onItemClick(View view, Object item, int position, long id);
}
