package com.galsatec.common.logging

/** Measures the time between [begin] and [end] (which may run on different threads) and reports it in ms. */
class CostMarker(private val report: (Any?) -> Unit) {
    @Volatile
    private var since = System.nanoTime()

    fun begin() {
        since = System.nanoTime()
    }

    fun end() {
        // Integer division truncates, so 1.9 ms reports 1. Without a begin, the time counts from
        // construction.
        report((System.nanoTime() - since) / 1_000_000)
    }
}
