// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2): requests runtime permissions through a headless
// fragment and emits one Permission per name, the granted ones at once, the others when the system answers.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxPermissions {
    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    public RxPermissions(Fragment fragment) {
        this.activity = fragment.requireActivity();
        this.fragmentManager = fragment.getChildFragmentManager();
    }

    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(final ObservableEmitter<Permission> emitter) {
                final List<String> ask = new ArrayList<>();
                for (String p : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED)
                        emitter.onNext(new Permission(p, true, false));
                    else
                        ask.add(p);
                }
                // With no permissions this completes at once without emitting. RxPermissions
                // throws IllegalArgumentException when requestEach gets no permission.
                if (ask.isEmpty()) {
                    emitter.onComplete();
                    return;
                }
                // Granted permissions are emitted at once, ahead of the ones asked for, so the
                // output can come out of argument order. RxPermissions emits the results in the
                // order the permissions were passed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RequestFragment f = new RequestFragment();
                        f.emitter = emitter;
                        fragmentManager.beginTransaction().add(f, null).commitNowAllowingStateLoss();
                        f.requestPermissions(ask.toArray(new String[0]), 42);
                    }
                });
            }
        });
    }

    /** Headless fragment that asks the system and hands the answers to the waiting emitter. */
    public static class RequestFragment extends Fragment {
        ObservableEmitter<Permission> emitter;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (emitter != null) {
                for (int i = 0; i < permissions.length; i++) {
                    boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    emitter.onNext(new Permission(permissions[i], granted,
                            !granted && shouldShowRequestPermissionRationale(permissions[i])));
                }
                emitter.onComplete();
            }
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
