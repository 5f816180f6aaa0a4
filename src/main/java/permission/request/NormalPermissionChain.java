/*
 * First link in the chain; it splits the requested permissions into granted and not yet granted.
 * If all are granted it moves on. On a first request with a rationale or forward callback set, it
 * lets that callback present the denied ones; otherwise it asks the invisible fragment to request
 * the full set.
 */
package permission.request;

import app.permission.core.PermissionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 普通权限请求
 */
public class NormalPermissionChain extends BaseRequestChain{

    public NormalPermissionChain(PermissionRequest requestState) {
        super(requestState);
    }

    @Override
    public void handle() {
        //未被授权权限
        List<String> deniedList = new ArrayList<>();
        for (String permission : requestState.permissions) {
            if (PermissionUtils.isGranted(requestState.activity, permission)) {
                //已被授权权限
                requestState.grantedPermissions.add(permission);
            } else {
                //未被授权权限
                deniedList.add(permission);
            }
        }

        //判断权限是否授权完成
        if(deniedList.isEmpty()){
            notifyResult();
            return;
        }
        //首次请求且设置了解释或转发回调
        if(requestState.firstRequest && (requestState.explainCallback != null || requestState.forwardCallback != null)){
            // Clearing firstRequest makes a later pass through handle skip the callbacks and
            // request the permissions directly.
            requestState.firstRequest = false;
            requestState.normalPermissions.addAll(deniedList);
            //需要提示申请权限
            if(requestState.forwardCallback != null){
                requestState.forwardCallback.forward(getNormalChain(), deniedList, true);
            }else{
                requestState.explainCallback.showRationale(getNormalChain(), deniedList);
            }
        }else{
            //直接请求全部权限
            requestState.startChainWith(requestState.permissions, this);
        }
    }

    //请求结果回调
    @Override
    public void onRequestResult(List<String> deniedList) {
        // Sends the already granted permissions together with the given list; granted {A} and
        // deniedList [B] give the set {A, B}.
        Set<String> permissions = new HashSet<>(requestState.grantedPermissions);
        permissions.addAll(deniedList);
        requestState.startChainWith(permissions, this);
    }
}
