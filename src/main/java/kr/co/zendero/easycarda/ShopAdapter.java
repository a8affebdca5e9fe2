/*
 * Binds a list of shops to rows showing a 1-based number, name, TID and business number, with
 * alternating row colors. Each row has a delete label; a click on it is passed to the OnShopListCb
 * callback with the row position and that shop's TID. The callback owner decides what deleting
 * means and must supply a new list or adapter for changes to appear.
 */
package kr.co.zendero.easycarda;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ViewHolder> {
    private ArrayList<ShopList> mItems;
    private Context context;
    private int lastPosition = -1;
    private OnShopListCb onShopListCb;

    /**
     * The list is stored as given, not copied, and is accepted as a raw ArrayList typed as
     * ShopList items.
     */
    public ShopAdapter(ArrayList mItems, Context context, OnShopListCb onShopListCb) {
        this.mItems = mItems;
        this.context = context;
        this.onShopListCb = onShopListCb;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_item, parent, false);
        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Shows a 1-based row number with locale digit grouping, for example position 1233 shows
        // as "1,234".
        holder.tv_no.setText(String.format("%,d", position +1));
        holder.tv_shopname.setText(mItems.get(position).shopname);
        holder.tv_tid.setText(mItems.get(position).shoptid);
        holder.tv_bizno.setText(mItems.get(position).shopbizno);
        // Odd positions get gray and even positions white; both branches set a color because
        // recycled holders keep the last one.
        if(position %2 == 1) {
            holder.ll_item.setBackgroundColor(Color.parseColor("#d0d0d0"));
        } else {
            holder.ll_item.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // The first shop cannot be deleted while others remain
        if(position == 0 && mItems.size() > 1)
            holder.tv_delete.setVisibility(View.GONE);
        else
            holder.tv_delete.setVisibility(View.VISIBLE);

        // The listener is replaced on each bind and uses the position captured at bind time.
        holder.tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onShopListCb != null) {
                    onShopListCb.selectDelete(position, mItems.get(position).shoptid);
                }
            }
        });
    }

    public interface OnShopListCb {
        void selectDelete(int position, String ShopTID);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout ll_item;
        public TextView tv_no;
        public TextView tv_shopname;
        public TextView tv_tid;
        public TextView tv_bizno;
        public TextView tv_delete;

        public ViewHolder(View view) {
            super(view);
            ll_item = view.findViewById(R.id.ll_shop_item);
            tv_no = view.findViewById(R.id.tv_shop_item_no);
            tv_shopname = view.findViewById(R.id.tv_shop_item_name);
            tv_tid = view.findViewById(R.id.tv_shop_item_tid);
            tv_bizno = view.findViewById(R.id.tv_shop_item_bizno);
            tv_delete = view.findViewById(R.id.tv_shop_item_del);

        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
