package ke.core.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView 的 ViewHolder 基类；subclasses keep their own view fields.
 */
public class BaseRecyclerVH extends RecyclerView.ViewHolder {

    public BaseRecyclerVH(View itemView) {
        super(itemView);
    }
}
