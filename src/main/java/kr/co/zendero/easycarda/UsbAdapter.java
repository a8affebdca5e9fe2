/*
 * Binds a list of UsbList entries to rows of the usb_item layout and reports taps on a row's
 * select button through OnUsbSelectCb. The list passed in is kept as the same instance, so the
 * owner can add entries and call notifyDataSetChanged to show them. Rows alternate grey and white,
 * and the row whose serial equals the serial given at construction is shown yellow instead.
 */
package kr.co.zendero.easycarda;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class UsbAdapter extends RecyclerView.Adapter<UsbAdapter.ViewHolder> {
    private ArrayList<UsbList> mItems;
    private int lastPosition = -1;

    /**
     * Serial to highlight; null or empty highlights no row. It is set only in the constructor.
     */
    private String selectSerial;

    private OnUsbSelectCb onUsbSelectCb;

    public UsbAdapter(ArrayList items, String serial, Context context, OnUsbSelectCb onUsbSelectCb) {
        mItems = items;
        this.context = context;
        this.onUsbSelectCb = onUsbSelectCb;
        selectSerial = serial;
    }

    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_usbvid, tv_usbpid, tv_usbname, tv_usbmanname, tv_usbserial;
        public LinearLayout ll_item;
        public Button bt_select;

        public ViewHolder(View itemView) {
            super(itemView);

            ll_item = itemView.findViewById(R.id.ll_shop_item);
            tv_usbvid = itemView.findViewById(R.id.tv_usb_vid);
            tv_usbpid = itemView.findViewById(R.id.tv_usb_pid);
            tv_usbname = itemView.findViewById(R.id.tv_usb_name);
            tv_usbmanname = itemView.findViewById(R.id.tv_usb_manname);
            tv_usbserial = itemView.findViewById(R.id.tv_usb_serial);
            bt_select = itemView.findViewById(R.id.bt_usb_select);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.usb_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(UsbAdapter.ViewHolder holder, final int position) {
        holder.tv_usbvid.setText(mItems.get(position).usbvid + "");
        holder.tv_usbpid.setText(mItems.get(position).usbpid + "");
        holder.tv_usbname.setText(mItems.get(position).usbname);
        holder.tv_usbmanname.setText(mItems.get(position).usbmanname);
        holder.tv_usbserial.setText(mItems.get(position).usbserial);

        // Odd positions are grey and even ones white, so position 3 is grey; a serial match below
        // overrides either with yellow.
        if(position % 2 == 1) {
            holder.ll_item.setBackgroundColor(Color.parseColor("#d0d0d0"));
        }
        else {
            holder.ll_item.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        if(selectSerial != null && !selectSerial.isEmpty()) {
            if(selectSerial.equals(mItems.get(position).usbserial))
                holder.ll_item.setBackgroundColor(Color.parseColor("#fff000"));
        }

        // The position bound here is passed to the callback, which in UsbSettingActivity indexes
        // the same list; with a null callback taps do nothing.
        holder.bt_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onUsbSelectCb != null)
                    onUsbSelectCb.selectUSB(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface OnUsbSelectCb {
        void selectUSB(int position);
    }
}
