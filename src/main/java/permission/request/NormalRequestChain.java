/*
 * Handed to rationale and forward callbacks; its constructor keeps neither argument.
 */
package permission.request;

/**
 * 传给解释与转发回调
 */
public class NormalRequestChain {

    public NormalRequestChain(PermissionRequest requestState, RequestChain requestChain){

    }

}
