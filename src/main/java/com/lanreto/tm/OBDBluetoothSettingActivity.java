/*
 * Device picker that lists bonded devices first, then adds unbonded devices found by discovery.
 * mListData is shared with BluetoothDevListAdapter, which posts MSG_SHOW_CONN_DLG when a row's
 * button is pressed. The handler stores that device in mTmpDev and shows dialog 0, and
 * onPrepareDialog then starts a thread that connects through BTClientMgr. On success the screen
 * returns the device as the "dev" result extra and closes; on failure it stays open so the user
 * can retry.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lanreto.tm.bluetooth.BTClientMgr;
import com.lanreto.tm.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 蓝牙配对设置界面
 */
public class OBDBluetoothSettingActivity extends Activity {  
    final static int MSG_CONNECTE_FAILED = 4;  
    /**
     * Package-visible because BluetoothDevListAdapter sends it to this class's handler.
     */
    final static int MSG_SHOW_CONN_DLG = 5;
    
    private ListView mListView ;  
    private Button mBtnSearchDev;  
  
    private BluetoothDevListAdapter mAdapter = null;     
    /**
     * Each map holds "devName", "devAddr" and "dev". The adapter holds this same list object, so
     * the list must be changed in place and followed by notifyDataSetChanged.
     */
    private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();  
      
    private Button mBtnBack = null;     
    private BluetoothAdapter mBTAdapter = null;
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.list_all_bt_devices);
        
        mBtnBack = (Button)findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                finish();
            }});
  
        mBtnSearchDev = (Button)findViewById(R.id.btn_search);  
        mListView = (ListView)findViewById(R.id.device_list);  
           
        mAdapter = new BluetoothDevListAdapter(this, mListData, mHandler);  
        mListView.setAdapter(mAdapter);  
         
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();  
        IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);  
        // One receiver handles both the device-found and discovery-finished broadcasts. It stays
        // registered until onDestroy.
        this.registerReceiver(mReceiver, discoveryFilter);  
          
        discoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);  
        this.registerReceiver(mReceiver, discoveryFilter);  
           
        mBtnSearchDev.setOnClickListener(new View.OnClickListener(){  
            public void onClick(View v) {  
                searchDevice();  
            }  
        });   
          
        // Starts a search as soon as the screen opens.
        mBtnSearchDev.performClick();  
    }  
      
  
    private void searchBondedDev(){
      Set<BluetoothDevice> devices = mBTAdapter.getBondedDevices();    
      // With no bonded devices a toast is shown, but the adapter is still notified.
      if (devices.size() > 0) {    
          Iterator<BluetoothDevice> iterator = devices.iterator();   
          while (iterator.hasNext()) {   
              BluetoothDevice device = (BluetoothDevice)iterator.next();   
              Log.d("find device:" + device.getName() + device.getAddress());   
              Map<String, Object>map = new HashMap<String, Object>();   
              map.put("devName", device.getName());   
              map.put("devAddr", device.getAddress());   
              map.put("dev", device);
              // Entries are appended, not merged. searchDevice clears the list first, so a
              // repeated search does not list devices twice.
              mListData.add(map);   
          }   
      } else {
          Toast.makeText(this, "未查找到配对设备", 3000).show();
      }
      mAdapter.notifyDataSetChanged();
    }
    
    private void searchDevice() {  
      // The button stays disabled until ACTION_DISCOVERY_FINISHED reaches searchDevice_end.
      mBtnSearchDev.setEnabled(false);  
      mBtnSearchDev.setText("正在搜索");  
  
      mListData.clear();   
      mAdapter.notifyDataSetChanged();   

      // Bonded devices are listed before discovery starts, so discovery results can skip them.
      searchBondedDev();
      
      mBTAdapter.startDiscovery();  
      Toast.makeText(this, "开始搜索蓝牙设备", 3).show();  
    }  
      
    BroadcastReceiver mReceiver = new BroadcastReceiver() {     
        @Override   
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();   
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {   
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  
                // Bonded devices are skipped because searchBondedDev already listed them. foundDev
                // also drops an address that is already listed, since discovery can report the
                // same device more than once.
                if(device.getBondState()!= BluetoothDevice.BOND_BONDED) {
                    if (!foundDev(device)) {
                        Log.d("find device:" + device.getName() + device.getAddress());
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("devName", device.getName());
                        map.put("devAddr", device.getAddress());
                        map.put("dev", device);

                        mListData.add(map);

                        mAdapter.notifyDataSetChanged();
                    }
                }   
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {   
                Log.d("蓝牙搜索结束");
                searchDevice_end();   
            }  
        }   
    };  
    
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(mReceiver);
    }
    
    private void searchDevice_end() {  
        // Runs when discovery ends; it enables the search button again and relabels it for a new
        // search.
        mBtnSearchDev.setEnabled(true);  
        mBtnSearchDev.setText("重新搜索");  
        Toast.makeText(this, "蓝牙设备搜索结束", 3).show();  
    }
    
    private boolean foundDev(BluetoothDevice dev) {
      // Linear scan with an exact address match (compareTo returning 0). The first matching entry
      // ends the scan.
      for (Map<String, Object> map : mListData) {
          if (dev.getAddress().compareTo(map.get("devAddr").toString()) == 0) {
              return true;
          }
      }
      return false;  
    }
    
    /**
     * The device chosen for the pending connect. MSG_SHOW_CONN_DLG sets it before dialog 0 is
     * shown; the connect thread and the success result both read it.
     */
    private BluetoothDevice mTmpDev = null;
    final static int MSG_DO_CONNECT = 3;
    final private int MSG_READ_DATA = 1;
    final private int MSG_EXCEPTION_RAISED = 2;
    
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_READ_DATA:
                Log.d("msg:" + msg.obj);
                break;
            case MSG_DO_CONNECT:
                Toast.makeText(OBDBluetoothSettingActivity.this, "连接成功,开始尝试读取数据.", 3000).show();
                // A successful connect closes this screen and hands the device back as the "dev"
                // extra. The connection is kept in BTClientMgr.
                setResult(RESULT_OK, new Intent().putExtra("dev", mTmpDev));
                OBDBluetoothSettingActivity.this.finish();
                removeDialog(0); 
                break;
            case MSG_CONNECTE_FAILED:
                Toast.makeText(OBDBluetoothSettingActivity.this, "连接失败，您可以重试此设备或者选择其他设备", 3000).show();
                removeDialog(0);  
                break;
            case MSG_EXCEPTION_RAISED:
                Log.d("msg:" + ((IOException) msg.obj).getMessage());
                break;
            case MSG_SHOW_CONN_DLG:
                mTmpDev = (BluetoothDevice)msg.obj;
                showDialog(0);
                break;
            default:
                Log.d("msg:" + msg.what);
                break;
            }
        }
    };  
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id gets the same progress dialog; only id 0 is shown in this class.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("正在连接设备...");
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs each time showDialog(0) is called, so every show starts a new
        // connect attempt for the current mTmpDev.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 0:
            new Thread(){
                public void run() {
                    try {
                        // The connect runs on its own thread. Any IOException is reported as
                        // MSG_CONNECTE_FAILED, which removes the dialog so the user can try again.
                        BTClientMgr.getInstance().connect(mTmpDev);
                        mHandler.obtainMessage(MSG_DO_CONNECT, 0, -1, null).sendToTarget();
                    } catch (IOException e) {
                        mHandler.obtainMessage(MSG_CONNECTE_FAILED, 0, -1, null).sendToTarget();
                    }
                }
            }.start();
            break;
        default:
            break;
        }
    }
}
