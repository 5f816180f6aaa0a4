/*
 * Object the chain creates for explain use; its constructor keeps neither argument.
 */
package permission.request;

public class ExplainRequestChain {

    public ExplainRequestChain(PermissionRequest requestState, RequestChain requestChain){

    }

}
