/*
 * Enforces a soft license taken from RCSEnv. The first run() checks it once and halts the JVM at
 * once on failure, then schedules a check every minute. Periodic checks count consecutive failures
 * in expireCount, which any passing check resets, and halt on the third. detect() decrypts the
 * license with AESHelper, requires JSON that parses into SoftLicenseInfo, and logs each outcome
 * through InfluxLogger.
 */
package com.galsatec.agvserver.server.softlicense

import com.galsatec.agvserver.server.aes.AESHelper
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.json.GsonLib
import com.galsatec.common.strings.isJson
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

public object SoftLicenseService : Runnable {

    private val runflag = AtomicBoolean(false)
    private val expireCount = AtomicInteger(0)

    fun log(msg: Any?) {
        InfluxLogger.log(InfluxTable.root, 0L, this.javaClass.simpleName, "log", msg)
    }

    override fun run() {

        // Only the first call gets past this, so the timer is scheduled only once.
        if (!this.runflag.compareAndSet(false, true)) {
            return
        }

        val detect_ok = this.detect()

        if (!detect_ok) {
            println("WARNING: Soft license expired")
            // Execution continues past this point only if halt() failed. In that case the timer is
            // still scheduled.
            this.halt()
        }

        val gIntervalMillis: Long = TimeUnit.MINUTES.toMillis(1L)

        TimerService.timer(gIntervalMillis) {
            this.onTimerTicked_toDetectLicense()
            true
        }

    }

    fun onTimerTicked_toDetectLicense() {
        val detect_ok = this.detect()
        if (detect_ok) {
            this.onLicenseValid()
        } else {
            this.onLicenseExpired()
        }
    }


    fun detect(): Boolean {

        val license = RCSEnv.RCS_SOFT_LICENSE
        // A missing or blank license passes, so without a configured license nothing is enforced.
        if (license == null || license.isBlank()) {
            this.log("license is blank, ignored")
            return true
        }

        val secret = "YOUR_LICENSE_AES_SECRET"
        try {
            val decrypt = AESHelper.decrypt(secret, license)
            if (decrypt.isBlank()) {
                this.log("license decrypt failed")
                return false
            }
            if (!isJson(decrypt)) {
                this.log("license decrypt data is not json")
                return false
            }

            val info = GsonLib.toObject<SoftLicenseInfo>(decrypt, SoftLicenseInfo::class.java)
            this.log("license info: $info")

            if (info.expired()) {
                this.log("WARNING license expired")
                return false
            }
            return true
        } catch (ex: Throwable) {
            this.log("WARNING license decrypt failed: ${ex.message}")
            return false
        }
    }


    public fun onLicenseValid() {
        this.expireCount.set(0)
    }

    public fun onLicenseExpired() {
        val count = this.expireCount.incrementAndGet()
        val gMaxExpireCount = 3
        // Example: failures at minutes 1 and 2 give counts 1 and 2, and a third consecutive
        // failure reaches 3 and halts. A pass in between resets the count to 0.
        if (count >= gMaxExpireCount) {
            this.halt()
        }
    }


    fun halt() {
        try {
            println("WARNING: halting system...")
            // halt(1) ends the process with status 1 without running shutdown hooks. The catch
            // only logs if the call itself throws.
            java.lang.Runtime.getRuntime().halt(1)
        } catch (ex: Throwable) {
            this.log("WARNING runtime halt failed: ${ex.message}")
        }
    }



}
