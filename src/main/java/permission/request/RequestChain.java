/*
 * Contract for one chain link: handle starts it, onRequestResult takes a request's denied list,
 * and notifyResult passes control on.
 */
package permission.request;

import java.util.List;

//请求链
public interface RequestChain {

    void handle();

    NormalRequestChain getNormalChain();

    /**
     * 通知请求结果
     * @param deniedList
     */
    void onRequestResult(List<String> deniedList);

    void notifyResult();

    ExplainRequestChain getExplainChain();
}
