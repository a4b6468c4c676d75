package ke.core.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

/**
 * RecyclerView 的 Adapter 基类
 * Holds the rows in a LinkedList. Subclasses create the holders in getViewHolder and fill them in
 * setVHData. setList and removeAll refresh the view; addLast and removeObject leave the
 * notify to the caller, so a batch of changes refreshes once.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LinkedList mList = new LinkedList();

    private OnItemClickListener onItemClickListener;

    /**
     * 创建 ViewHolder
     */
    protected abstract RecyclerView.ViewHolder getViewHolder(ViewGroup parent, int viewType);

    /**
     * 填充数据
     * @param holder   getViewHolder 创建的 ViewHolder
     * @param item     该行的数据
     * @param position 该行的位置
     */
    protected abstract void setVHData(RecyclerView.ViewHolder holder, Object item, int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        setVHData(holder, mList.get(position), position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so rows moved since the bind report where
                // they are now.
                int pos = holder.getAdapterPosition();
                if (onItemClickListener != null && pos != RecyclerView.NO_POSITION && pos < mList.size()) {
                    onItemClickListener.onItemClick(v, mList.get(pos), pos, getItemId(pos));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public LinkedList getList() {
        return mList;
    }

    /**
     * 设置数据；the given list becomes the adapter's list, replacing the rows shown, and the view
     * is refreshed. A null list empties the adapter.
     */
    public void setList(LinkedList list) {
        mList = list != null ? list : new LinkedList();
        notifyDataSetChanged();
    }

    /**
     * 在末尾添加一项；no refresh
     */
    public void addLast(Object item) {
        mList.addLast(item);
    }

    /**
     * 清空数据；the view is refreshed
     */
    public void removeAll() {
        mList.clear();
        notifyDataSetChanged();
    }

    /**
     * 移除指定位置的一项；no refresh
     * @param position 位置
     */
    public void removeObject(int position) {
        mList.remove(position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
