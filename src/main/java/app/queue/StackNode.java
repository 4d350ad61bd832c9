/*
 * Holds one value and the link to the next node in ObjectStack's chain.
 */
package app.queue;

final class StackNode {  //栈节点

    
    
    /** 该节点的值 */
    Object value = null;
    /** 指向下一节点的指针 */
    StackNode next = null;

    StackNode(ObjectStack stack) {}

}
