/*
 * Shows a full-screen list of freshly scanned Bluetooth devices and lets the user tick which ones
 * belong to a group. onCreate builds the top bar and the adapter over mDevInfoLish. ReloadDevices
 * then refills that list from BleManager and marks a device as ticked when its address is in the
 * group's saved address list. Row taps flip the tick in mStateMap. The save control dismisses the
 * popup, writes the ticked devices into the group, persists it through MySpUtils and tells the
 * listener the group id.
 */
package am.doit.dohome.strip.MyView;

import am.doit.dohome.strip.Bean.BleDevInfo;
import am.doit.dohome.strip.Bean.BleGroup;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.impl.FullScreenPopupView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pers.julio.notepad.RecyclerView.Base.BaseViewHolder;
import pers.julio.notepad.RecyclerView.Base.MyBaseAdapter;

public class AddDevicePopupView  extends FullScreenPopupView implements View.OnClickListener {

    public Context mContext;
    private BleGroup mBleGroup;

    private MyBaseAdapter<BleDevInfo> mAdapter;
    /**
     * When false, ReloadDevices still records a state for devices already in the group but leaves
     * them out of the list; nothing shown here sets it to false.
     */
    private boolean mShowAll=true;
    /**
     * The adapter holds this same list, so ReloadDevices clears and refills it in place rather
     * than replacing it.
     */
    private ArrayList<BleDevInfo> mDevInfoLish=new ArrayList<>();
    /**
     * Tick state keyed by device address. ReloadDevices puts an entry before it adds a device to
     * the list, so the unboxing reads in binding, tapping and saving find a value for every listed
     * device.
     */
    private HashMap<String, Boolean> mStateMap=new HashMap<>();
    private AddDevicePopupView.Listener mListener=null;
    public AddDevicePopupView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * ReloadDevices and SaveGroupDevices both read mBleGroup, so this is the constructor to use
     * when those are called.
     */
    public AddDevicePopupView(Context context, BleGroup bleGroup, Listener listener) {
        super(context);
        mContext = context;
        mBleGroup=bleGroup;
        mListener=listener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initTopbar(false);
        // The adapter is created here, so ReloadDevices needs the popup to have been created
        // first; mAdapter is null before that.
        initRecyclerView();
    }

    public void initTopbar(boolean dark) {
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(dark ? Color.BLACK : Color.WHITE);
        title.setText(R.string.group_manager);
        ImageView leftIcon = findViewById(R.id.topbar_left);
        leftIcon.setImageResource(dark ? R.drawable.topbar_back_black : R.drawable.topbar_back_white);
        leftIcon.setOnClickListener(this);
        TextView rightTextView = findViewById(R.id.topbar_right_text);
        rightTextView.setTextColor(dark?Color.BLACK:Color.WHITE);
        rightTextView.setOnClickListener(this);
        // The save text stays hidden and the right icon is the visible save control; both ids lead
        // to the same branch in onClick.
        rightTextView.setVisibility(View.INVISIBLE);
        rightTextView.setText(mContext.getString(R.string.save));
        ImageView rightIcon = findViewById(R.id.topbar_right);
        rightIcon.setImageResource(dark ? R.drawable.ic_selected : R.drawable.ic_unselected);
        rightIcon.setOnClickListener(this);
        rightIcon.setVisibility(View.VISIBLE);
    }

    private void initRecyclerView() {
        RecyclerView scanlist = findViewById(R.id.bt_group_dev_list);
        scanlist.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter= new MyBaseAdapter<BleDevInfo>(mContext, R.layout.item_bt_add_dev, mDevInfoLish, true) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BleDevInfo dev, int position) {
                holder.setImageViewResource(R.id.add_bt_dev_icon, dev.icon);
                holder.setTextView(R.id.add_bt_dev_name, dev.name);
                holder.setTextView(R.id.add_bt_dev_connected, dev.connected?R.string.connected:R.string.disconnected);
                holder.setViewSelected(R.id.add_bt_dev_selected, mStateMap.get(dev.address));
                holder.setClickListener(R.id.add_bt_device_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new state is taken from the map, not the view, and both the view and
                        // the map are flipped so a later rebind shows the same tick.
                        boolean selected=mStateMap.get(dev.address);
                        holder.setViewSelected(R.id.add_bt_dev_selected, !selected);
                        mStateMap.put(dev.address, !selected);
                    }
                });
            }
        };
        scanlist.setAdapter(mAdapter);
    }

    public void ReloadDevices(){
        mDevInfoLish.clear();
        List<BleDevInfo> allBtDevices= BleManager.getInstance().getNewScannedDevsInfo();
        // With no scan results the list stays empty after the clear, and the adapter is still
        // notified below so old rows disappear.
        if(allBtDevices==null || allBtDevices.size()==0){
            ToastUtil.showToast(mContext,mContext.getString(R.string.no_devices));
        }else {
            // A null address list leaves every device unticked.
            List<String> groupDevs= MySpUtils.GetBtGroupDevAddressList(mContext, mBleGroup.Id);
            for(BleDevInfo dev:allBtDevices){
                // Entries without an address are skipped because the address is the map key.
                if(dev==null || dev.address==null)
                    continue;
                boolean selected=false;
                if(groupDevs!=null){
                    selected=groupDevs.contains(dev.address);
                }
                mStateMap.put(dev.address, selected);
                if(!mShowAll && selected)
                    continue;
                mDevInfoLish.add(dev);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.topbar_left:
                dismiss();
                break;

            case R.id.topbar_right:
            case R.id.topbar_right_text:
                // The popup is dismissed first, then the group is rewritten and the listener is
                // called.
                dismiss();
                SaveGroupDevices();
                break;

            default:
                break;
        }
    }

    public void SaveGroupDevices(){
        // With an empty list the group and its stored copy are left as they were, but the listener
        // is still told the group id.
        if(mDevInfoLish.size()>0){
            List<BleDevInfo> selectedDevList=new ArrayList<>();
            for(BleDevInfo btDevInfo:mDevInfoLish){
                // Only listed devices count, so a device missing from the latest scan is dropped
                // from the group on save.
                if(mStateMap.get(btDevInfo.address)){
                    selectedDevList.add(btDevInfo);
                }
            }
            // The group's list is replaced, not merged: e.g. a group holding A and B, with only B
            // and C ticked, ends up holding B and C.
            if(mBleGroup.DevInfoList==null){
                mBleGroup.DevInfoList=new ArrayList<>();
            }else {
                mBleGroup.DevInfoList.clear();
            }
            mBleGroup.DevInfoList.addAll(selectedDevList);
            MySpUtils.SaveBtGroup(mContext, mBleGroup);
        }
        if(mListener!=null)
            mListener.onGroupDeviceChanged(mBleGroup.Id);
    }

    public void setListener(Listener listener){
        mListener=listener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_add_group_devs;
    }

    public interface Listener{
        void onGroupDeviceChanged(String groupId);
    }

}
