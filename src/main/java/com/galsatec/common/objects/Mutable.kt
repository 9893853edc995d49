package com.galsatec.common.objects

/** A shared mutable box; equality is identity, so it can also serve as a lock. */
class Mutable<T>(@Volatile var value: T)
