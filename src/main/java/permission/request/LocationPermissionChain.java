/*
 * Second link in the chain; it handles background location after the normal permissions. It acts
 * only when background access was asked for and fine or coarse location is already granted. Then
 * it routes a background-location request through the forward or rationale callback, or straight
 * to the invisible fragment. In every other case it passes control on through notifyResult.
 */
package permission.request;

import android.Manifest;

import app.permission.core.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位请求
 */
public class LocationPermissionChain extends BaseRequestChain {


    public LocationPermissionChain(PermissionRequest request) {
        super(request);
    }

    @Override
    public void handle() {
        //需要后台定位时另外申请后台定位权限
        if(requestState.needsBackground){
            boolean fineGranted = PermissionUtils.isGranted(requestState.activity, Manifest.permission.ACCESS_FINE_LOCATION);
            boolean coarseGranted = PermissionUtils.isGranted(requestState.activity, Manifest.permission.ACCESS_COARSE_LOCATION);
            if(fineGranted || coarseGranted)
            {
                // When both callbacks are set, forward takes precedence over explain.
                if(requestState.explainCallback != null || requestState.forwardCallback != null){
                    List<String> bgList = new ArrayList<>();
                    bgList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if(requestState.forwardCallback != null){
                        //需要提示申请权限
                        requestState.forwardCallback.forward(getNormalChain(), bgList, true);
                    }else{
                        requestState.explainCallback.showRationale(getNormalChain(), bgList);
                    }
                }else{
                    //回调
                    onRequestResult(null);
                }
                return;
            }
        }

        notifyResult();
    }

    @Override
    public void onRequestResult(List<String> deniedList) {
        requestState.startChain(this);
    }
}
