/*
 * Shared base for one link in a permission request chain. Every link holds the same
 * PermissionRequest state and a pointer to the next link. notifyResult either hands control to
 * that next link or, at the end of the chain, gathers the denied permissions and reports the
 * outcome through the request's callback.
 */
package permission.request;

import android.Manifest;

import app.permission.core.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRequestChain implements RequestChain {

    public NormalRequestChain normalChain;

    public ExplainRequestChain explainChain;

    public PermissionRequest requestState;

    public RequestChain nextChain;

    public BaseRequestChain(PermissionRequest request){
        requestState = request;
        // The helper objects handed to the explain and forward callbacks are created for each link
        // and bound to that link.
        normalChain = new NormalRequestChain(requestState, this);
        explainChain = new ExplainRequestChain(requestState, this);
    }

    @Override
    public NormalRequestChain getNormalChain(){
        return normalChain;
    }

    @Override
    public void notifyResult(){
        if(nextChain != null){
            //继续下条链
            nextChain.handle();
        }else {
            //已被授权以及余下的未被授权权限回调
            List<String> deniedList = new ArrayList<>();
            // At the end of the chain, everything still recorded in the normal, special and other
            // permission sets counts as denied, plus background location when it was wanted but
            // not granted; if normalPermissions holds only CAMERA, the callback gets false and the
            // denied list [CAMERA].
            deniedList.addAll(requestState.normalPermissions);
            deniedList.addAll(requestState.specialPermissions);
            if(requestState.otherPermissions != null){
                deniedList.addAll(requestState.otherPermissions);
            }
            //判断是否需要后台定位
            if(requestState.needsBackground){
                //is permission granted
                if(PermissionUtils.isGranted(requestState.activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
                    requestState.grantedPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }else{
                    deniedList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
            }

            //进行回调
            if(requestState.callback != null){
                requestState.callback.onResult(
                        deniedList.isEmpty(),
                        new ArrayList<>(requestState.grantedPermissions),
                        deniedList);
            }
        }
    }

    @Override
    public ExplainRequestChain getExplainChain() {
        return explainChain;
    }
}
