/*
 * Abstract wrapper over java.util.Stack that calls onChanged after each push, pop and clear, so
 * subclasses can react to those changes. Reads, peeks and iteration do not notify.
 */
package app.ansi

import java.util.Stack

internal abstract class BufferStack : IndexedCollection {

    private val stack = Stack<Any>()

    fun push(o: Any?): Any? {
        val ret = stack.push(o)
        onChanged()
        return ret
    }

    fun clear() {
        stack.clear()
        onChanged()
    }

    override operator fun get(i: Int): Any? {
        return stack[i]
    }

    /**
     * Removing through this iterator changes the stack directly, so onChanged is not called for
     * those removals.
     */
    override fun iterator(): MutableIterator<Any?> {
        return stack.iterator()
    }

    open fun peek(): Any? {
        return stack.peek()
    }

    /**
     * Stack.pop throws EmptyStackException on an empty stack, and in that case onChanged is not
     * reached.
     */
    fun pop(): Any? {
        val poped = stack.pop()
        onChanged()
        return poped
    }

    override fun size(): Int =
        stack.size

    override fun toArray(array: Array<Any>): Array<Any?> {
        return stack.toArray(array)
    }

    open fun toArray(): Array<*> {
        return stack.toArray()
    }

    abstract fun onChanged()
}
