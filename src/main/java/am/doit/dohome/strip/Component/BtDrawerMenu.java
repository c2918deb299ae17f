/*
 * Shows a side drawer that lists Bluetooth light groups, each of which can be expanded into a list
 * of its devices. Row 0 is a main group that shows the newly scanned devices. Groups loaded from
 * preferences follow it. Choosing a group, or closing the drawer, passes that group's device list
 * to the Listener, and the chosen group id is saved so it can be restored later. The drawer
 * registers itself as a BLE scan listener: the start of a scan spins the main row's icon, and the
 * end of a scan stops the spin and reloads every group. Each group gets one cached
 * GroupDeviceAdapter, whose rows connect, disconnect, switch power on or off and remove single
 * devices.
 */
package am.doit.dohome.strip.Component;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Bean.BleBaseDevice;
import am.doit.dohome.strip.Bean.BleDevInfo;
import am.doit.dohome.strip.Bean.BleGroup;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.MyView.AddDevicePopupView;
import am.doit.dohome.strip.MyView.MyInputCenterPopupView;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.ToastUtil;
import am.doit.dohome.strip.Utils.Utils;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.DrawerPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pers.julio.notepad.RecyclerView.Base.BaseViewHolder;
import pers.julio.notepad.RecyclerView.Base.MyBaseAdapter;
import pers.julio.notepad.RecyclerView.Base.MyBaseDecoration;
import pers.julio.notepad.RecyclerView.MySimpleDividerLookup;
import pers.julio.notepad.RecyclerView.Utils.ColorUtil;

/**
 * Handles clicks on the two header buttons and receives scan callbacks from the BleManager
 * singleton. The scan callbacks drive the refresh spinner and the device reload.
 */
public class BtDrawerMenu extends DrawerPopupView implements View.OnClickListener, BleManager.BleScanListener{
    /**
     * Becomes true only at the end of onCreate. Until then loadGroupDevices returns at once,
     * because groupArray and groupAdapter are not built yet.
     */
    private boolean IsInitFinished = false;
    private Context mContext;
    /**
     * The same context cast to the activity. The constructor throws ClassCastException if the
     * drawer is opened from any other context. Scan callbacks use it to get onto the UI thread.
     */
    private BTControlActivity mParent;
    /**
     * The group_add icon of row 0. On that row it serves as the scan refresh icon, and
     * SetAnimation rotates it.
     */
    private ImageView mRefreshBtn;
    private ObjectAnimator mAnimation;
    /**
     * Id of the active group. It is restored in initGroups, compared with each group's Id during
     * binding to mark the selected row, and changed only by SetActiveGroup.
     */
    private String groupIdInUse = Constants.GROUP_MAIN_ID;
    /**
     * Holder of row 0, captured the first time that row is bound. Deleting a group uses it to move
     * the selection marker to the main row.
     */
    private BaseViewHolder mainHolder ;
    /**
     * Holder whose group_in_use view is currently selected, so that SetActiveGroup can clear it on
     * a switch.
     */
    private BaseViewHolder lastHolder ;

    /**
     * Kept at index 0 of groupArray. loadGroupDevices refreshes it on its own before refreshing
     * the saved groups.
     */
    private BleGroup groupMain ;
    private MyBaseAdapter<BleGroup> groupAdapter;
    private List<BleGroup> groupArray = new ArrayList<>();
    private MyBaseDecoration itemDecoration ;
    /**
     * One device adapter per group Id. Each adapter is created when its group is first bound and
     * reused on later binds, so a rebind does not rebuild the inner list. Deleting a group removes
     * its entry.
     */
    private Map<String,GroupDeviceAdapter> mGroupDevsAdapteMap = new HashMap<>();

    public BtDrawerMenu(Context context, Listener listener) {
        super(context);
        IsInitFinished = false;
        mContext = context;
        mParent = (BTControlActivity) mContext;
        mListener = listener;
        groupMain = new BleGroup();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The main group is added first so that it sits at position 0, which the binding code
        // treats as the main row. Saved groups are appended after it.
        groupArray.add(groupMain);
        initGroups();
        initRecyclerView();

        findViewById(R.id.bt_light_manage).setOnClickListener(this);
        findViewById(R.id.bt_menu_group_add).setOnClickListener(this);
        BleManager.getInstance().AddBleScanListener(this);

        IsInitFinished = true;
    }

    private void initGroups(){
        // Restores the active group from the "Bluetooth" preferences, falling back to the main
        // group id when none is saved.
        groupIdInUse = MySpUtils.getString(mContext, "Bluetooth", "key_bt_group_id", Constants.GROUP_MAIN_ID);
        //=== 获取所有保存的蓝牙分组
        List<BleGroup> list_group = MySpUtils.GetBtGroupList(mContext);
        // A null or empty saved list leaves only the main group.
        if(list_group != null && list_group.size() != 0){
            groupArray.addAll(list_group);
        }
    }

    private void initRecyclerView(){
        // The 2dp padding and the divider below are shared by every inner device list.
        int padding = ColorUtil.dp2px(mContext, 2);
        itemDecoration = new MyBaseDecoration();
        itemDecoration.setDividerLookup(new MySimpleDividerLookup(1, mContext.getResources().getColor(R.color.myGrayDark), padding, padding));

        RecyclerView recyclerView = findViewById(R.id.rv_bt_group_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // Binds one group row. Position 0 differs from the others: it has no rename button, it
        // shows a refresh icon with a spinner instead of an add icon, and its title counts scanned
        // devices rather than saved ones.
        groupAdapter = new MyBaseAdapter<BleGroup>(mContext, R.layout.item_bt_group, groupArray,true) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BleGroup bleGroup, int pos) {
                if(mainHolder == null && pos == 0) mainHolder = holder;

                RecyclerView recyclerView_dev = holder.getView(R.id.group_device_list);
                recyclerView_dev.setLayoutManager(new LinearLayoutManager(mContext));

                // Gets the group's adapter or creates it. A new adapter loads its device list at
                // once in its constructor.
                if(mGroupDevsAdapteMap.get(bleGroup.Id) == null){
                    mGroupDevsAdapteMap.put(bleGroup.Id, new GroupDeviceAdapter(mContext,bleGroup));
                }

                GroupDeviceAdapter groupDeviceAdapter = mGroupDevsAdapteMap.get(bleGroup.Id);
                recyclerView_dev.setAdapter(groupDeviceAdapter);
                // Recycled rows already carry the shared decoration, so it is added only while a
                // row has none; otherwise the dividers would stack.
                if (recyclerView_dev.getItemDecorationCount() == 0) recyclerView_dev.addItemDecoration(itemDecoration);

                // Marks the active group's row and remembers its holder so that a later switch can
                // clear the mark.
                if(groupIdInUse.equals(bleGroup.Id)){
                    lastHolder = holder;
                    holder.getView(R.id.group_in_use).setSelected(true);
                }else {
                    holder.getView(R.id.group_in_use).setSelected(false);
                }

                holder.getView(R.id.group_rename).setVisibility(pos == 0 ? View.GONE : View.VISIBLE);
                // SetAnimation replaces any earlier animator with a new rotation on this icon but
                // does not start it; onScanBegin starts it. Every rebind of row 0 therefore
                // rebuilds the animator.
                if(pos == 0) {
                    mRefreshBtn = holder.getView(R.id.group_add);
                    mRefreshBtn.setImageResource(R.drawable.ic_upgrade);
                    SetAnimation(mRefreshBtn);
                }else {
                    ((ImageView)holder.getView(R.id.group_add)).setImageResource(R.drawable.ic_add);
                }

                // Title with a count. For example, with three scanned devices the main row shows
                // the my_devices string followed by "(3)". A saved group whose DevInfoList is null
                // shows "(0)".
                if(pos == 0) {
                    int size = BleManager.getInstance().getNewScannedDevices().size();
                    ((TextView)holder.getView(R.id.group_name)).setText( mContext.getString(R.string.my_devices) + "(" + size + ")" );
                }else {
                    int size = bleGroup.DevInfoList != null ? bleGroup.DevInfoList.size() :  0;
                    ((TextView)holder.getView(R.id.group_name)).setText( bleGroup.Name + "(" + size + ")"  );
                }

                // Tapping anywhere on the row makes this group the active one.
                holder.setClickListener(R.id.item_bt_group_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SetActiveGroup(holder,bleGroup);
                    }
                });
                holder.setLongClickListener(R.id.item_bt_group_root, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Neither the main group nor the active group can be deleted. Every path
                        // returns true, so the long click is consumed and onClick does not fire.
                        if(pos == 0){
                            ToastUtil.showToast(mContext, mContext.getString(R.string.delete_default_group_tips));
                            return true;
                        }
                        if(groupIdInUse.equals(bleGroup.Id)){
                            ToastUtil.showToast(mContext, mContext.getString(R.string.delete_group_in_use_tips));
                            return true;
                        }

                        showConfirmPopupView(mContext.getString(R.string.delete_group_title), mContext.getString(R.string.delete_group_des), new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Removes the preference entry stored under "BTGroup" with the
                                // group's Id, drops the group from the list and from the adapter
                                // cache, and rebinds. The deleted group was never active, so
                                // SetActiveGroup only changes something when another saved group
                                // was active: in that case the main group becomes active.
                                MySpUtils.removeItem(mContext, "BTGroup", bleGroup.Id);
                                groupArray.remove(bleGroup);
                                SetActiveGroup(mainHolder, groupArray.get(0));
                                mGroupDevsAdapteMap.remove(bleGroup.Id);
                                groupAdapter.notifyDataSetChanged();
                                ToastUtil.showToast(mContext, mContext.getString(R.string.delete_sucessful));
                            }
                        });

                        return true;
                    }
                });
                // Flips this button's state and makes the group active. It then tells the activity
                // the new power state and sends on or off to every device of the group. For the
                // main group that means all scanned devices; for the others, the devices at the
                // saved addresses.
                holder.setClickListener(R.id.group_power, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean tag = !v.isSelected();
                        v.setSelected(tag);
                        SetActiveGroup(holder, bleGroup);
                        ((BTControlActivity)mContext).setPowerOn(tag);
                        BleManager.getInstance().TurnOnOFF(getGroupDevices(bleGroup.Id), tag);
                    }
                });
                // Row 0 uses this button for refresh, so a tap on it does nothing. On other rows
                // the tap opens the add-device popup, which reloads its candidates just before it
                // is shown. When the group's devices change, the popup updates the count in the
                // title and the inner list of that same row.
                holder.setClickListener(R.id.group_add, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(pos != 0) {
                            AddDevicePopupView addDevicePopupView = new AddDevicePopupView(mContext, bleGroup, new AddDevicePopupView.Listener() {
                                @Override
                                public void onGroupDeviceChanged(String groupId) {
                                    int size = bleGroup.DevInfoList == null ? 0 : bleGroup.DevInfoList.size();
                                    ((TextView)holder.getView(R.id.group_name)).setText( bleGroup.Name + "(" + size + ")"  );
                                    groupDeviceAdapter.refreshGroupDevices(mContext);
                                }
                            });
                            new XPopup.Builder(mContext).dismissOnTouchOutside(false)
                                    .setPopupCallback(new SimpleCallback(){

                                        @Override
                                        public void beforeShow() {
                                            addDevicePopupView.ReloadDevices();
                                        }
                                    })
                                    .asCustom(addDevicePopupView)
                                    .show();
                        }
                    }
                });
                // Renames the group in place, saves it and rebinds so that the new name appears
                // with its count.
                holder.setClickListener(R.id.group_rename, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInputConfirmPopupView(mContext.getString(R.string.rename), bleGroup.Name, mContext.getString(R.string.rename_tips), new OnInputConfirmListener() {
                            @Override
                            public void onConfirm(String text) {
                                bleGroup.Name = text;
                                MySpUtils.SaveBtGroup(mContext, bleGroup);
                                groupAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                // Expands or collapses the device list. The open state is kept only in the
                // indicator view's selected flag.
                holder.setClickListener(R.id.group_indicator, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean tag = !v.isSelected();
                        v.setSelected(tag);
                        holder.setVisibility(R.id.group_device_list, tag ? View.VISIBLE : View.GONE);
                    }
                });
            }
        };

        // The outer group list gets its own lighter divider, separate from the darker one used in
        // the device lists.
        int dividerPadding = ColorUtil.dp2px(mContext, 2);
        MyBaseDecoration myDecoration = new MyBaseDecoration();
        myDecoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myGrayLight), dividerPadding, dividerPadding));
        recyclerView.addItemDecoration(myDecoration);
        recyclerView.setAdapter(groupAdapter);
    }


    /**
     * Does nothing when the group is already active, so repeated taps neither save again nor
     * notify again. A null holder clears the old mark without setting a new one; the new row then
     * gets its mark when it is next bound.
     */
    private void SetActiveGroup(BaseViewHolder holder, BleGroup group){
        if(!groupIdInUse.equals(group.Id)) {
            //=== 切换分组
            groupIdInUse = group.Id;
            if(lastHolder != null) lastHolder.getView(R.id.group_in_use).setSelected(false);
            if(holder != null) {
                holder.getView(R.id.group_in_use).setSelected(true);
                lastHolder = holder;
            }
            //=== 保存当前分组编号
            MySpUtils.putString(mContext, "Bluetooth", "key_bt_group_id", groupIdInUse);
            //=== 重新设置组内设备
            if(mListener != null) {
                // Passes the new group's devices to the listener. This is null if the id is null
                // or empty.
                mListener.setBleDevices(getGroupDevices(groupIdInUse));
            }
        }
    }

    /**
     * For the main group, returns every newly scanned device. For any other group, looks up its
     * saved device addresses in BleManager. A null or empty id returns null.
     */
    private List<BleBaseDevice> getGroupDevices(String groupId){
        if(groupId == null || "".equals(groupId)) return null;

        if(groupId.equals(Constants.GROUP_MAIN_ID)){
            return BleManager.getInstance().getNewScannedDevices();
        }else {
            List<String> addresses = MySpUtils.GetBtGroupDevAddressList(mContext, groupId);
            return BleManager.getInstance().getDevicesByAddress(addresses, true);
        }
    }

    /**
     * 确认提示框,用来删除项目等
     * @param text
     * @param des
     * @param listener
     */
    public void showConfirmPopupView(String text, String des, OnConfirmListener listener){
        // Confirmation dialog with a custom layout. A touch outside cannot close it, so the user
        // must choose a button.
        new XPopup.Builder(mContext).dismissOnTouchOutside(false)
                .asConfirm(text, des, listener)
                .bindLayout(R.layout.my_xpopup_confirm)
                .show();
    }

    /**
     * 显示输入框
     * @param title
     * @param content
     * @param hintTitle
     * @param listener
     */
    public void showInputConfirmPopupView(String title,String content, String hintTitle,OnInputConfirmListener listener){
        // Centered text-input popup, prefilled with content. A touch outside cannot close it.
        MyInputCenterPopupView inputPopupView = new MyInputCenterPopupView(mContext, title, content, hintTitle);
        inputPopupView.setInputConfirmListener(listener);
        new XPopup.Builder(mContext).dismissOnTouchOutside(false)
                .asCustom(inputPopupView)
                .show();
    }

    @Override
    public void onClick(View v) {
        // The manage button closes the drawer. The add button asks for a name, then saves a new
        // BleGroup under that name and appends it to the end of the list, so a new group never
        // takes position 0.
        switch (v.getId()){
            case R.id.bt_light_manage://=== 点击，退出
                dismiss();
                break;
            case R.id.bt_menu_group_add:
                showInputConfirmPopupView(mContext.getString(R.string.add_group),"" ,mContext.getString(R.string.rename_tips), new OnInputConfirmListener() {
                    @Override
                    public void onConfirm(String text) {
                        BleGroup group = new BleGroup(text);
                        MySpUtils.SaveBtGroup(mContext, group);
                        groupArray.add(group);
                        groupAdapter.notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    @Override
    protected int getImplLayoutId() {
        // Layout inflated as the body of the drawer.
        return R.layout.bt_drawer_menu;
    }


    @Override
    protected void onDismiss() {
        // Each time the drawer closes, it passes the active group's devices to the listener again,
        // whether or not the selection changed. The activity then controls whatever group was
        // selected last.
        super.onDismiss();
        if(mListener != null) {
            if(groupIdInUse != null) {
                mListener.setBleDevices(getGroupDevices(groupIdInUse));
            }
        }

        MyLogUtil.e(MyLogUtil.BT, "=== DrawerMenu:OnDismiss()：菜单消失");
    }



    /**
     * Replaces the listener given to the constructor. It is used by SetActiveGroup and onDismiss.
     */
    public void setListener(Listener listener){
        mListener = listener;
    }

    /**
     * Callback from the drawer to its host. setBleDevices receives the device list of whichever
     * group becomes the control target.
     */
    public interface Listener{
        void setBleDevices(List<BleBaseDevice> bleDevices);
        int getConnectState(BleBaseDevice device);
    }

    private Listener mListener = null;

    /**
     *  下面是蓝牙扫描的动画
     * @param target
     */
    public void SetAnimation(View target){
        ReleaseAnimation();

        mAnimation = ObjectAnimator.ofFloat(target, "rotation", 0,360);
        mAnimation.setDuration(1000);
        mAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimation.setInterpolator(new LinearInterpolator());//插值器
        mAnimation.setRepeatCount(ObjectAnimator.INFINITE);//无限循环
        mAnimation.setRepeatMode(ObjectAnimator.RESTART);
    }
    /**
     * Cancels the animator and drops it. StartAnimation and EndAnimation do nothing until
     * SetAnimation builds a new one.
     */
    public void ReleaseAnimation(){
        if(mAnimation == null) return;
        mAnimation.cancel();
        mAnimation = null;
    }

    /**
     * Skips an animator that has already started, so a second scan-begin callback does not jump
     * the icon back to 0 degrees.
     */
    public void StartAnimation(){
        if(mAnimation == null) return;
        if(mAnimation.isStarted()) return;
        mAnimation.start();
    }

    /**
     * end() stops the rotation at its final value of 360 degrees, which looks the same as the
     * starting angle. The animator is kept, so the next scan can start it again.
     */
    public void EndAnimation(){
        if(mAnimation == null) return;
        mAnimation.end();
    }

    //=== 下面是BleScan监听器
    @Override
    public void onBluetoothStatusChanged(boolean available) { }

    @Override
    public void onScanBegin() {
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StartAnimation();
            }
        });
    }

    @Override
    public void onScanOver(List<BleBaseDevice> devices) {
        if(Globals.DEBUG) {
            if( devices == null || devices.size() == 0){
                ToastUtil.showToastInThread(mParent,"扫描结束：没有发现设备");
            }else {
                ToastUtil.showToastInThread(mParent,"扫描结束：" + devices.size());
            }
        }
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EndAnimation();
                loadGroupDevices();
            }
        });
    }


    @Override
    public void onScanning(BleBaseDevice device, int rssi, byte[] scanRecord) {

    }

    @Override
    public void onScanFailed(int errorCode) {
        ToastUtil.showToast(mContext, mContext.getString(R.string.scan_failed) + "：" + errorCode);
        EndAnimation();
    }

    /**
     * Refreshes the main group, then each saved group from index 1 on; index 0 is groupMain, which
     * was already handled. For example, with two saved groups the loop visits indexes 1 and 2. It
     * then rebinds the outer list and reloads every cached device adapter.
     */
    public void loadGroupDevices(){
        if(!IsInitFinished) return;

        groupMain.refreshDevInfoList(mContext,null);

        int size = groupArray.size();
        for (int i = 1; i < size; i++) {
            BleGroup group = groupArray.get(i);
            if(group != null) {
                group.refreshDevInfoList(mContext, null);
            }
        }
        if(groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();

            if(mGroupDevsAdapteMap.size() > 0) {
                Iterator<GroupDeviceAdapter> it = mGroupDevsAdapteMap.values().iterator();
                while (it.hasNext()) {
                    it.next().refreshGroupDevices(mContext);
                }
            }

        }

        return;
    }



    /**
     * Device list for one group. Each adapter holds its own spinner, so at most one connect or
     * disconnect spinner runs per group.
     */
    public class GroupDeviceAdapter extends MyBaseAdapter<BleDevInfo>{

        private ObjectAnimator mAnimation;

        /**
         * Unlike the drawer's refresh spinner, this rotation is built and started at once on the
         * tapped view.
         */
        public void StartAnimation(View target){
            // A spinner still running for an earlier tap stops before the new one starts.
            if (mAnimation != null) mAnimation.end();
            mAnimation = ObjectAnimator.ofFloat(target, "rotation", 0,360);
            mAnimation.setDuration(1000);
            mAnimation.setRepeatCount(ObjectAnimator.INFINITE);
            mAnimation.setInterpolator(new LinearInterpolator());//插值器
            mAnimation.setRepeatCount(ObjectAnimator.INFINITE);//无限循环
            mAnimation.setRepeatMode(ObjectAnimator.RESTART);

            mAnimation.start();
        }

        /**
         * Calls end and then cancel, and clears the animator. The null check makes extra calls
         * harmless, for example when several connection callbacks arrive.
         */
        public void EndAnimation(){
            if(mAnimation == null) return;
            mAnimation.end();
            mAnimation.cancel();
            mAnimation = null;
        }

        private BleGroup mBleGroup;

        public GroupDeviceAdapter(Context context, BleGroup bleGroup){
            // Starts with no data and loads its devices at once for the given group.
            super(context, R.layout.item_bt_device, null, false);

            this.mBleGroup = bleGroup;
            refreshGroupDevices(context);
        }

        /**
         * The main group shows all scanned devices. Any other group shows only the saved devices
         * that are also in the current scan, matched by address, in saved order, with entries that
         * have no address skipped. For example, saved A, B, C and scanned C, A give A, C. If
         * either list is empty, the list shown is empty.
         */
        public void refreshGroupDevices(Context context){

            if(mBleGroup.Id.equals(Constants.GROUP_MAIN_ID)){
                refreshDatas( BleManager.getInstance().getNewScannedDevsInfo() );
            }else {
                List<BleDevInfo> new_dev_list = BleManager.getInstance().getNewScannedDevsInfo();
                if(new_dev_list == null || new_dev_list.size() == 0) {
                    refreshDatas(null);
                    return;
                }

                List<BleDevInfo> devInfoList = MySpUtils.GetBtGroupDevInfoList(context, mBleGroup.Id);
                if(devInfoList == null || devInfoList.size() == 0){
                    refreshDatas(null);
                    return;
                }

                int scannedSize = new_dev_list.size();
                int savedSize = devInfoList.size();
                List<BleDevInfo> list = new ArrayList<>();
                for (int i = 0; i < savedSize; i++) {
                    BleDevInfo saved = devInfoList.get(i);
                    if (saved == null || saved.address == null || "".equals(saved.address)) continue;

                    for (int j = 0; j < scannedSize; j++) {
                        BleDevInfo scanned = new_dev_list.get(j);
                        if (scanned == null || scanned.address == null || "".equals(scanned.address)) continue;

                        if (scanned.address.equals(saved.address)) {
                            list.add(saved);
                        }
                    }
                }
                MyLogUtil.e(MyLogUtil.BTR, "=== 更新分组：" + mBleGroup.Name+", 设备数："+list.size()) ;
                refreshDatas(list);
            }

        }


        @Override
        public void bindViewHolder(BaseViewHolder holder, BleDevInfo devInfo, int pos) {
            // The connection state is read from BleManager on every bind and written back into
            // devInfo. A device that BleManager does not know counts as disconnected.
            holder.setTextView(R.id.device_name, devInfo.name);
            ImageView ivConnectState = holder.getView(R.id.device_connect_state);
            BleBaseDevice device = BleManager.getInstance().getDeviceByAddress(devInfo.address);
            if(device == null){
                devInfo.connected = false;
            }else {
                devInfo.connected = device.isConnected();
            }
            ivConnectState.setImageResource(devInfo.connected ? R.drawable.ic_bt_connect_vector : R.drawable.ic_bt_disconnect_vertor);

            // Enlarges the tap area of the small status icon by 50, as Utils.setTouchDelegate
            // applies it.
            Utils.setTouchDelegate(ivConnectState, 50);
            // A disconnected device is connected and a connected one is disconnected. The spinner
            // on the icon runs until the matching callback ends it.
            holder.setClickListener(R.id.device_connect_state, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!devInfo.connected) {
                        // A strip that BleManager no longer knows cannot be connected: no spinner.
                        if (BleManager.getInstance().getDeviceByAddress(devInfo.address) == null) return;
                        StartAnimation(v);//=== 设备连接菜单的View，需要提前显示
                        BleManager.getInstance().Connect(devInfo, new BleManager.BleSimpleConnectListener() {
                            @Override
                            public void onServicesDiscovered(BleBaseDevice bleDevice, BluetoothGatt gatt) {
                                MyLogUtil.e(MyLogUtil.BT, "服务已经发现 --->新扫描设备，Address=" + bleDevice.getBleAddress());
                                List<BluetoothGattService> serviceList = gatt.getServices();
                                if (serviceList == null || serviceList.size() == 0) return;

                                int size = serviceList.size();
                                for (int i = 0; i < size; i++) {
                                    BluetoothGattService service = serviceList.get(i);

                                    //=== 找到指定服务后设置读写特征
                                    if (BleManager.SERVER.equals(service.getUuid())) {
                                        // The write and notify characteristics come from the
                                        // matching service. The device is then added to the
                                        // connected map under its address, which is what later
                                        // commands look up.
                                        bleDevice.setWriteCharacteristic(service.getCharacteristic(BleManager.CHARACTERISTIC_WRITE));
                                        bleDevice.setNotifyCharacteristic(service.getCharacteristic(BleManager.CHARACTERISTIC_NOTIFY));
                                        BleManager.getInstance().getConnectedDeviceMap().put(bleDevice.getBleAddress(), bleDevice);

                                        // Only a device that exposes the BleManager.SERVER service
                                        // is marked connected, gets the connected icon and has its
                                        // spinner stopped.
                                        devInfo.connected = true;
                                        ivConnectState.setImageResource(devInfo.connected ? R.drawable.ic_bt_connect_vector : R.drawable.ic_bt_disconnect_vertor);
                                        if(devInfo.connected){
                                            EndAnimation();
                                        }
                                        break;
                                    }
                                }
                            }
                        });
                    } else if (devInfo.connected) {
                        StartAnimation(v);//=== 设备连接菜单的View，需要提前显示
                        // Every state change returns GATT_SUCCESS. The icon and the spinner change
                        // only once the device reports that it is disconnected.
                        BleManager.getInstance().disConnect(devInfo, new BleManager.BleSimpleConnectListener() {
                            @Override
                            public int onStateChanged(BleBaseDevice bleDevice, int status) {
                                if (bleDevice.isDisconnected()) {
                                    MyLogUtil.e(MyLogUtil.BTK, "=== 连接状态-->【已断开】， Address：" + bleDevice.getBleAddress());

                                    EndAnimation();//=== 连接菜单的View，需要马上隐藏
                                    devInfo.connected = false;
                                    ivConnectState.setImageResource(devInfo.connected ? R.drawable.ic_bt_connect_vector : R.drawable.ic_bt_disconnect_vertor);
                                }
                                return BluetoothGatt.GATT_SUCCESS;
                            }
                        });
                    }
                }
            });
            // Sends power to this one device by passing a one-address list to the same TurnOnOFF
            // call that groups use.
            holder.setClickListener(R.id.device_power, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean tag = !v.isSelected();
                    v.setSelected(tag);

                    if (devInfo.address == null) return;
                    List<String> list_adr = new ArrayList<>();
                    list_adr.add(devInfo.address);
                    BleManager.getInstance().TurnOnOFF(BleManager.getInstance().getDevicesByAddress(list_adr, true), tag);
                }
            });
            // Removes a device from a saved group after confirmation. Devices in the main group
            // cannot be removed. Both paths return false, so the long press is not consumed.
            holder.setLongClickListener(R.id.item_bt_device_root, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(mBleGroup.Id.equals(Constants.GROUP_MAIN_ID)){
                        ToastUtil.showToast(mContext, mContext.getString(R.string.delete_default_group_dev_tips));
                        return false;
                    }
                    showConfirmPopupView(mContext.getString(R.string.delete_device_title), mContext.getString(R.string.delete_device_des), new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Removes the first entry whose address matches and stops right there:
                            // continuing the indexed loop after the removal would read past the
                            // list, because the size was taken before it shrank. The group is
                            // saved and the list reloaded only when something was removed.
                            boolean isIn = false;
                            //=== 数据
                            int size = mBleGroup.DevInfoList.size();
                            for (int i = 0; i < size; i++) {
                                BleDevInfo info = mBleGroup.DevInfoList.get(i);
                                if(info == null || info.address == null) continue;

                                if(info.address.equals(devInfo.address)){
                                    mBleGroup.DevInfoList.remove(info);
                                    isIn = true;
                                    break;
                                }
                            }

                            if(isIn) {
                                //=== 数据库项
                                MySpUtils.SaveBtGroup(mContext, mBleGroup);
                                refreshGroupDevices(mContext);
                                ToastUtil.showToast(mContext, R.string.delete_sucessful);
                            }
                        }
                    });
                    return false;
                }
            });
        }
    }
}
