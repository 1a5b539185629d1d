/*
 * Shows one list row per device map, each with the name and address of the BluetoothDevice stored
 * under "dev" and a connect button. The list is owned by the screen that creates the adapter: that
 * screen adds the maps and calls notifyDataSetChanged, and the adapter only reads the list.
 * Pressing a row's button posts MSG_SHOW_CONN_DLG with that row's device to the handler passed in
 * at construction, so the owning screen decides what connecting does.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class BluetoothDevListAdapter extends BaseAdapter {
    private Activity mContext;
    private List<Map<String, Object>> mListData;
    private Handler mHandler = null;  
    
    public BluetoothDevListAdapter(Activity context, List<Map<String, Object>> lst, Handler handler) {
        mContext = context;
        mListData = lst;
        mHandler = handler;
    }
     
    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of failing.
        return mListData == null ? 0 : mListData.size();
    }
 
    @Override
    public Object getItem(int position) {
        return null;
    }
 
    @Override
    public long getItemId(int position) {
        return 0;
    }
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ListItemView  listItemView = null;
        // Rows are recycled. A view is inflated only when the ListView has none to reuse, and its
        // child views are cached in the tag so rebinding skips findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.bt_device_item, null);
            listItemView = new ListItemView();
            //获取控件对象
            listItemView.DevName = (TextView)convertView.findViewById(R.id.device_name);
            listItemView.DevAddr = (TextView)convertView.findViewById(R.id.device_addr);
            
            listItemView.DevConn = (Button)convertView.findViewById(R.id.btn_conn);

            //设置控件集到convertView  
            convertView.setTag(listItemView);
        }else {
            listItemView = (ListItemView)convertView.getTag();
        }
         
        //设置值
        BluetoothDevice dev = (BluetoothDevice)mListData.get(position).get("dev");
        
        // Only "dev" is read here; the "devName" and "devAddr" entries in the map are not used for
        // display.
        listItemView.DevName.setText(dev.getName());
        listItemView.DevAddr.setText(dev.getAddress());
        
        // The listener is set on every bind because a recycled view still carries the listener for
        // its earlier position. The device is looked up again at click time.
        listItemView.DevConn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothDevice dev = (BluetoothDevice)mListData.get(position).get("dev");
                mHandler.obtainMessage(OBDBluetoothSettingActivity.MSG_SHOW_CONN_DLG, 0, -1, dev).sendToTarget();
            }
        });
        
        return convertView;
    }

    /**
     * Holds one row's three child views, stored as that row view's tag.
     */
    public final class ListItemView{
        public TextView DevName;
        public TextView DevAddr;
        public Button DevConn;
    }
}
