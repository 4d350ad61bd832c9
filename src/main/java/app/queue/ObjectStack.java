package app.queue;

/**
 * Despite the name and comments, push appends at the bottom and pop takes from the top, so items
 * come out in insertion order (first in, first out).
 */
public final class ObjectStack {
    
    
    /** 栈顶 */
    private StackNode top = null;
    /** 栈底 */
    private StackNode bottom = null;
    /** 栈的大小 */
    private int size = 0;
    
    /**
     * 判断栈是否为空
     * @return 为空返回true 否则返回false
     */
    public final boolean isEmpty() {
        if (this.size == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * 清空栈
     */
    public final void clear() {
        this.top = null;
        this.bottom = null;
        this.size = 0;
        System.gc();  //清理垃圾内存
    }

    /**
     * 入栈操作 将数据存入栈底
     * @param Object 需要入栈的对象
     */
    public final void push(Object Object) {
        // The stack argument is ignored by the node constructor.
        StackNode push = new StackNode(this);
        push.value = Object;
        push.next = null;
        if (this.size == 0) {  //栈为空的时候
            this.top = push;
        } else if (this.size == 1) { //栈只有1个元素时
            this.bottom = push;
            this.top.next = this.bottom;
        } else {  //栈长度大于1
            this.bottom.next = push;
            this.bottom = push;
        }
        this.size++;
    }
    /**
     * 出栈操作 将栈顶元素返回
     * @return Object 返回的对象
     */
    public final Object pop() {
        // An empty stack yields null, so a pushed null cannot be told apart from empty.
        if (this.size == 0) {//栈为空
            return null;
        } else {
            Object out = this.top.value;
            // Bottom is not reset when the last element leaves; push relies on size, not bottom,
            // to choose its branch.
            this.top = top.next; //使top 指向 下一元素
            this.size--;//栈长-1
            return out;//返回出栈元素
        }
    }

}
