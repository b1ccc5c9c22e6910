/*
 * Binds message rows to a two-sided item layout, where each MsgBean's is_user picks which pair of
 * text views shows and which stays hidden. The adapter holds the list by reference. setdata swaps
 * that reference and redraws everything, which is how the activity switches between its two lists.
 */
package com.green.marmot.message;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.green.marmot.R;

import java.util.ArrayList;

public class MyMsgAdapter extends RecyclerView.Adapter<MyMsgAdapter.MyViewHolder> {

    /**
     * The list is held, not copied, so changes the caller makes appear after the next notify.
     */
    private ArrayList<MsgBean> msgList;
    private Activity context;
    private ItemClickListener mOnItemClickListener;
    private LinearLayoutManager manager;

    public MyMsgAdapter(Activity context, ArrayList<MsgBean> msgList) {
        this.msgList = msgList;
        this.context = context;
    }

    /**
     * notifyDataSetChanged rebinds every row, so the whole list redraws on each swap.
     */
    public void setdata(ArrayList<MsgBean> msgList) {
        this.msgList = msgList;
        notifyDataSetChanged();
    }

    /**自定义点击事件**/
    public void setOnItemClickListener(ItemClickListener mListener) {
        this.mOnItemClickListener = mListener;
    }

    //点击事件需要实现的接口
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout_ parameters on the item's root are not
        // applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mymeg_item, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        MsgBean bean = msgList.get(position);
        // is_user 1 shows the "me" pair and hides the other pair; 0 does the opposite. Any other
        // value sets nothing, so a reused holder keeps its previous look.
        if (bean.getIs_user() == 1) {
            holder.tv_msgs.setText("me");
            holder.tv_dess.setText(bean.getContent());
            holder.tv_msg.setVisibility(View.GONE);
            holder.tv_des.setVisibility(View.GONE);
            holder.tv_msgs.setVisibility(View.VISIBLE);
            holder.tv_dess.setVisibility(View.VISIBLE);
        } else if (bean.getIs_user() == 0) {
            holder.tv_msg.setText("Marmot");
            holder.tv_des.setText(bean.getContent());
            holder.tv_msg.setVisibility(View.VISIBLE);
            holder.tv_des.setVisibility(View.VISIBLE);
            holder.tv_msgs.setVisibility(View.GONE);
            holder.tv_dess.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return msgList == null ? 0 : msgList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {


        private TextView tv_msg, tv_msgs, tv_des, tv_dess;
        private TextView tv_currency;

        /**
         * Looks up the four text views that onBindViewHolder toggles.
         */
        public MyViewHolder(View view) {
            super(view);
            tv_msg = view.findViewById(R.id.tv_msg);
            tv_msgs = view.findViewById(R.id.tv_msgs);
            tv_dess = view.findViewById(R.id.tv_dess);
            tv_des = view.findViewById(R.id.tv_des);

        }
    }


}
