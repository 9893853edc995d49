package com.galsatec.common.collections

/** A thread-safe LIFO stack: [push] puts on top, [poll] and [head] take and read the top. */
interface IStack<T> : Iterable<T> {
    fun push(item: T)
    /**
     * poll and head give null on an empty stack instead of throwing.
     */
    fun poll(): T?
    fun head(): T?
    fun isempty(): Boolean
    fun clear()
}
