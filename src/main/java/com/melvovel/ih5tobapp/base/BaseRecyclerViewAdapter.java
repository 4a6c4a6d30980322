package com.melvovel.ih5tobapp.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of T with one optional footer view after the data. The list passed to
 * setData is kept, not copied, so callers may change it and then notify. Item listeners receive the
 * data index, which equals the adapter position because the footer comes last.
 */
public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

    protected List<T> mDatas = new ArrayList<>();
    private View mFooterView;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    protected abstract int getLayoutId(int viewType);

    protected abstract BaseHolder<T> createHolder(View view, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new RecyclerView.ViewHolder(mFooterView) {
            };
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        final BaseHolder<T> holder = createHolder(view, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (mOnItemClickListener != null && index != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(v, index);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int index = holder.getAdapterPosition();
                if (mOnItemLongClickListener != null && index != RecyclerView.NO_POSITION) {
                    mOnItemLongClickListener.onItemLongClick(v, index);
                    return true;
                }
                return false;
            }
        });
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            return;
        }
        ((BaseHolder<T>) holder).bindHolder(mDatas.get(position), position);
    }

    @Override
    public int getItemViewType(int position) {
        if (mFooterView != null && position == mDatas.size()) {
            return TYPE_FOOTER;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size() + (mFooterView != null ? 1 : 0);
    }

    /**
     * Replaces the data with this list itself (null means empty).
     */
    public void setData(List<T> datas) {
        mDatas = datas != null ? datas : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void addDatas(List<T> datas) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        int start = mDatas.size();
        mDatas.addAll(datas);
        notifyItemRangeInserted(start, datas.size());
    }

    public T getData(int index) {
        return mDatas.get(index);
    }

    /**
     * Shows the view after the data. Adding the view that is already shown does nothing.
     */
    public void addFooterView(View footerView) {
        if (mFooterView == footerView) {
            return;
        }
        mFooterView = footerView;
        // A full refresh, not an item animation, so a removed footer has left the RecyclerView
        // before the same view can be added again.
        notifyDataSetChanged();
    }

    public void removeFooterView() {
        if (mFooterView == null) {
            return;
        }
        mFooterView = null;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int index);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View itemView, int index);
    }

    /**
     * Calls findView() from its constructor, so subclasses look up their views there.
     */
    public static abstract class BaseHolder<T> extends RecyclerView.ViewHolder {

        public BaseHolder(View itemView) {
            super(itemView);
            findView();
        }

        protected abstract void findView();

        protected <V extends View> V findViewById(int id) {
            return itemView.findViewById(id);
        }

        public abstract void bindHolder(T bean, int index);
    }
}
