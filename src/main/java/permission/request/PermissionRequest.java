/*
 * Holds the shared state of one permission request and drives it. requestPermissions stores the
 * result callback, links a normal-permission chain and then a location chain, and runs them. The
 * links read and update the sets here and reach the system through a headless fragment that is
 * found or added by tag. That fragment lives under the given fragment when there is one, otherwise
 * under the activity.
 */
package permission.request;

import android.app.Dialog;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.permissionx.guolindev.request.InvisibleFragment;

import app.permission.core.callback.DialogCallback;
import app.permission.core.callback.ForwardCallback;
import app.permission.core.callback.PermissionCallback;
import app.permission.core.callback.RationaleCallback;

import java.util.HashSet;
import java.util.Set;

/**
 * 用作中间最大的链管理以及中间数据处理
 */
public class PermissionRequest {

    public FragmentActivity activity;

    public Fragment fragment;

    public Set<String> permissions;

    public PermissionCallback callback;

    public ForwardCallback forwardCallback;

    public DialogCallback dialogCallback;

    public RationaleCallback explainCallback;

    public boolean needsBackground = false;

    public boolean firstRequest = false;

    public boolean secondRequest = false;

    public Dialog rationaleDialog;

    public Set<String> grantedPermissions = new HashSet<>();

    public Set<String> normalPermissions = new HashSet<>();

    public Set<String> specialPermissions = new HashSet<>();

    public Set<String> pendingPermissions = new HashSet<>();

    public Set<String> forwardPermissions = new HashSet<>();

    public Set<String> otherPermissions;

    public PermissionRequest(
            @Nullable FragmentActivity activity,
            @Nullable Fragment fragment,
            @Nullable Set<String> permissions,
            boolean needsBackground,
            @Nullable Set<String> otherPermissions){
        this.activity = activity;
        this.fragment = fragment;
        // When only a fragment is given, the activity comes from that fragment, and getActivity
        // returns null if the fragment is not attached.
        if(activity == null && fragment != null){
            this.activity = fragment.getActivity();
        }
        this.permissions = permissions;
        this.needsBackground = needsBackground;
        this.otherPermissions = otherPermissions;
    }

    public FragmentManager getFragmentManager() {
        // A fragment host uses its child fragment manager, so the invisible fragment lives under
        // that fragment; with neither host set, this throws NullPointerException.
        return fragment != null ?
                fragment.getChildFragmentManager() :
                activity.getSupportFragmentManager();
    }

    public final InvisibleFragment getInvisibleFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // Looking up the tag first reuses an existing invisible fragment, so repeated calls share
        // one instance per fragment manager.
        Fragment existedFragment = fragmentManager.findFragmentByTag("InvisibleFragment");
        if (existedFragment != null) {
            return (InvisibleFragment) existedFragment;
        } else {
            InvisibleFragment invisibleFragment = new InvisibleFragment();
            fragmentManager.beginTransaction()
                    .add(invisibleFragment, "InvisibleFragment")
                    .commitNowAllowingStateLoss();
            return invisibleFragment;
        }
    }

    public void requestPermissions(PermissionCallback callback){
        this.callback = callback;
        ChainManager chainManager = new ChainManager();
        // Order matters: the normal link runs first, and the location link runs only after
        // notifyResult passes control on.
        chainManager.addChain(new NormalPermissionChain(this));
        chainManager.addChain(new LocationPermissionChain(this));
        chainManager.runChain();
    }

    public void startChain(RequestChain requestChain){
        getInvisibleFragment().f(this, requestChain);
    }

    public void startChainWith(Set<String> permissions, RequestChain requestChain){
        getInvisibleFragment().g(this, permissions, requestChain);
    }
}
