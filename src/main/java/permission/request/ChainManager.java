/*
 * Links chain steps into a singly linked list, where each added link becomes the previous tail's
 * nextChain, and starts the list at the head; runChain needs at least one added link.
 */
package permission.request;

public class ChainManager {

    public BaseRequestChain head;

    public BaseRequestChain tail;

    public void addChain(BaseRequestChain requestChain){
        if(head == null){
            head = requestChain;
        }
        if(tail != null){
            tail.nextChain = requestChain;
        }
        tail = requestChain;
    }

    public void runChain(){
        head.handle();
    }
    
}
