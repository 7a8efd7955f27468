/*
 * Binds MessageEntity items to rows of the item_message layout for a RecyclerView and passes taps
 * and long presses on a row to an OnRecyclerViewListener as positions. The list given to the
 * constructor is read directly on every count and bind, so its owner changes that list and then
 * calls notifyDataSetChanged. bindView and getLayoutResId are protected hooks, letting a subclass
 * change the row layout or how fields are shown.
 */
package cn.vellara.driverapp.message;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.entity.MessageEntity;
import cn.vellara.driverapp.utils.TimeUtils;

import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ListViewHolder> {

    protected Context mContext;
    private LayoutInflater mInflater;
    /**
     * Shared with the caller; getItemCount and onBindViewHolder read it afresh on each call.
     */
    protected List<MessageEntity> list;
    /**
     * Optional; while it is null, taps are ignored and long presses are reported as not consumed.
     */
    private OnRecyclerViewListener onRecyclerViewListener;

    public interface OnRecyclerViewListener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    public MessageListAdapter(Context mContext, List<MessageEntity> list) {
        this.list = list;
        this.mContext = mContext;
        // The inflater is built once from the context and reused for every view holder.
        this.mInflater = LayoutInflater.from(mContext);
    }

    protected void bindView(ListViewHolder holder, MessageEntity entity) {

        holder.tv_title.setText(entity.Title);
        // CreateTime is formatted by TimeUtils, which needs the context.
        holder.tv_create_time.setText(TimeUtils.formatShortDate(mContext, entity.CreateTime));
        holder.tv_content.setText(entity.Message);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(getLayoutResId(), parent, false);

        // Replaces the inflated layout params with full-width, content-height ones.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        MessageEntity entity = list.get(position);
        bindView(holder, entity);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    protected int getLayoutResId() {
        return R.layout.item_message;
    }

    /**
     * A non-static inner class, so its handlers can reach the adapter's listener field.
     */
    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView tv_title;
        public TextView tv_content;
        public TextView tv_create_time;

        public ListViewHolder(View itemView) {
            super(itemView);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_create_time = (TextView) itemView.findViewById(R.id.tv_create_time);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            // The whole row is the target for both taps and long presses.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onRecyclerViewListener != null) {
                // getLayoutPosition is the row's position as laid out at tap time; the receiver
                // must range-check it, as it may be -1 or out of date.
                onRecyclerViewListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (onRecyclerViewListener != null) {
                return onRecyclerViewListener.onItemLongClick(getLayoutPosition());
            }
            return false;
        }
    }
}
