/*
 * Wraps RxPermissions so an activity or fragment can request runtime permissions and have each
 * result sent to one of three listener callbacks. It also shows a confirm popup that leads to the
 * permission settings page. requestEach emits one Permission per requested name, so a single
 * request can call the listener several times, once for each permission.
 */
package am.doit.dohome.strip.Utils;

import am.doit.dohome.strip.R;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

/**
 * 使用Rxpermission库实现动态权限管理
 */

public class RxPermissionsUtil {

    /**
     * Sends each result one way: a grant goes to onPermissionsAgree, a denial that still allows a
     * rationale goes to onShouldShowRequestPermissionRationale, and any other denial goes to
     * onPermissionsFailCloseAsk. With a null listener the request still runs, but its results are
     * dropped.
     */
    public static void requestPermissions(FragmentActivity activity, String[] permissions, final OnRequestPermissionListener listener) {
        RxPermissions rxPermissions=new RxPermissions(activity);
        rxPermissions.requestEach(permissions)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if(listener==null){
                            return;
                        }
                        if (permission.granted) {
                            listener.onPermissionsAgree(permission);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            listener.onShouldShowRequestPermissionRationale();
                        } else {
                            listener.onPermissionsFailCloseAsk();
                        }
                    }
                });
    }
    /**
     * Fragment overload with the same routing. Here the RxPermissions instance is built from the
     * fragment.
     */
    public static void requestPermissions(Fragment activity, String[] permissions, final OnRequestPermissionListener listener) {
        RxPermissions rxPermissions=new RxPermissions(activity);
        rxPermissions.requestEach(permissions)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if(listener==null){
                            return;
                        }
                        if (permission.granted) {
                            listener.onPermissionsAgree(permission);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            listener.onShouldShowRequestPermissionRationale();
                        } else {
                            listener.onPermissionsFailCloseAsk();
                        }
                    }
                });
    }

    /**
     * Only onPermissionsAgree receives the Permission. The other two callbacks carry no permission
     * name, so with several permissions the caller can't tell which one was refused.
     */
    public interface OnRequestPermissionListener {
        //需要弹出dialog询问用户
        void onShouldShowRequestPermissionRationale();

        //权限通过
        void onPermissionsAgree(Permission permission);

        //权限没有通过并且勾选了禁止后不再询问的多选框
        void onPermissionsFailCloseAsk();
    }


    /**
     * The popup can't be dismissed by touching outside it, so the user must choose. Confirm opens
     * the permission page through PermissionPageUtil and never finishes the activity. Cancel shows
     * a toast, then finishes the activity only when IsFinishPage is true.
     */
    public static void ShowSetPermissionPopupView(final Activity activity, String permissionStr, final boolean IsFinishPage) {
        new XPopup.Builder(activity)
                .dismissOnTouchOutside(false)
                .asConfirm(activity.getString(R.string.permission_tip),permissionStr,
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                PermissionPageUtil.getInstance(activity).JumpPermissionPage();
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                ToastUtil.showToast(activity,R.string.miss_permission);
                                if(IsFinishPage){
                                    activity.finish();
                                }
                            }
                        })
                .setConfirmText(activity.getString(R.string.settings))
                .bindLayout(R.layout.my_xpopup_confirm).show();
    }

}
