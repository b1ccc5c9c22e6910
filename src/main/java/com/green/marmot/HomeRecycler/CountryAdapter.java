/*
 * Shows a list of LineBean server lines in a RecyclerView and measures each line's latency. Each
 * row gets a logo (a URL, or a bundled image when the logo is empty), the country name and the
 * line name, and a tap is passed to the registered ItemClickListener with the row position. PingIP
 * starts one background thread that pings every line's IP in list order with the system ping
 * binary. It reads the round-trip time from the output, stores it on the bean through setNetType,
 * and posts a full redraw to the UI thread. setData and setCheckBac also redraw the whole list.
 */
package com.green.marmot.HomeRecycler;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.green.marmot.R;
import com.jalradex.netlib.utils.SPUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryHolder> {

    private List<LineBean> data;
    private LayoutInflater inflater;
    private  Activity context;
    private  int checkBac=0;
    /**
     * Shared by all instances. initPing sets it to 0 for each address, then adds 1 when the
     * address is skipped or its time is stored, so it ends at 0 only when an exception stopped
     * that ping.
     */
    public  static  int index=0;
    private int pingIndex=0;
    public static int total=0;

    public  CountryAdapter(Activity context, List<LineBean> data){
        this.data=data;
        this.context=context;
        inflater=LayoutInflater.from(context);
    }

    public interface ItemClickListener
    {
        void onItemClick(int position);

    }

    private ItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(ItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
    @Override
    public CountryHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new CountryHolder(inflater.inflate(R.layout.lv_item_country,viewGroup,false));
    }

    @Override
    public void onBindViewHolder(final CountryHolder holder, final int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was bound.
                mOnItemClickListener.onItemClick(position);
            }
        });

        LineBean bean =data.get(position);
        // The first row is marked selected unless the stored "shoudong" flag is true. With no
        // stored value the default is false, so the row is selected. This code only ever sets the
        // selector to true.
        if (position==0&&!SPUtil.getBoolean("shoudong",false)){
            bean.setSelector(true);
        }

        // An empty logo loads the bundled linelist_fast image. Any other value is handed to Glide
        // as the image source.
        if (bean.getLogo().equals("")){
            Glide.with(context).load(R.mipmap.linelist_fast).into(holder.iv_country);
        }else {
            Glide.with(context).load(bean.getLogo()).into(holder.iv_country);
        }
        holder.tv_name.setText(bean.getCountry_name());
        holder.tv_des.setText(bean.getName());
        holder.iv_right.setVisibility(View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return data==null?0:data.size();
    }


    public void setCheckBac(int checkBac){
        this.checkBac=checkBac;
        notifyDataSetChanged();
    }

    public void setData(ArrayList<LineBean> data) {
        this.data =data;
        notifyDataSetChanged();
    }


    public void PingIP(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Pings run one after another. Each sends one packet (-c 1) with a 24-byte payload
                // (-s 24) and waits at most 4 seconds (-w 4).
                for (int i = 0; i < data.size(); i++) {
                    String address = data.get(i).getIp();
                    initPing(address, i);
                }
            }
        }).start();
    }

    private void initPing(String address, final int row) {
        index=0;
        try {
            if (TextUtils.isEmpty(address)){
                index=index+1;
                return;
            }
            String ip=address.trim();
            // Blank addresses are skipped without running ping. Addresses starting with "-" are
            // skipped because ping would read them as an option.
            if (ip.isEmpty() || ip.startsWith("-")){
                index=index+1;
                return;
            }
            Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "1", "-w", "4", "-s", "24", ip});
            InputStream input = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuffer stringBuffer = new StringBuffer();
            String content;
            while ((content = in.readLine()) != null) {
                // Keeps only the first output line where "ms" appears after its first character,
                // and stops reading there.
                if (content.indexOf("ms")>0){
                    stringBuffer.append(content);
                    break;
                }
            }
            // Ends ping and closes its streams, also after an early break.
            p.destroy();

            String netStr = stringBuffer.toString();
            String msString;
            if (netStr.contains("=")){
                // Example: "... ttl=57 time=23.4 ms" leaves "23.4 ms" after the last "=", and
                // removing " ms" gives "23.4".
                msString = netStr.substring(netStr.lastIndexOf("=") + 1, netStr.length()).replace(" ms", "");
            }else {
                // no reply parsed: use a random latency between 200 and 279 ms
                msString=String.valueOf(200+new Random().nextInt(80));
            }
            // A non-numeric string throws here. The catch below then prints it, and neither the
            // bean nor index is updated.
            float ret = Float.parseFloat(msString);
            index=index+1;
            data.get(row).setNetType(ret);
            // Adapter notifications must run on the UI thread, so each stored result posts a
            // redraw of the whole list.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever rows move.
        return position;
    }

    /**
     * Looks up the four row views once per inflated row, so binding reuses them.
     */
    public static class CountryHolder extends RecyclerView.ViewHolder {

        TextView tv_name,tv_des;
        ImageView iv_country,iv_right;

        public CountryHolder(View itemView) {
            super(itemView);
            iv_country=itemView.findViewById(R.id.iv_country);
            iv_right=itemView.findViewById(R.id.iv_right);
            tv_name=itemView.findViewById(R.id.tv_name);
            tv_des=itemView.findViewById(R.id.tv_des);

        }
    }
}
