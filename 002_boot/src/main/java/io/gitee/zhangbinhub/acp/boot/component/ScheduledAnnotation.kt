package io.gitee.zhangbinhub.acp.boot.component

import org.noear.solon.scheduling.annotation.Scheduled

/**
 * A Scheduled instance built at runtime from configuration and handed to JobManager.jobAdd.
 */
class ScheduledAnnotation(
    private var name: String = "",
    private var cron: String = "",
    private var zone: String = "",
    private var initialDelay: Long = 0,
    private var fixedRate: Long = 0,
    private var fixedDelay: Long = 0,
    private var enable: Boolean = true
) : Scheduled {

    override fun annotationType(): Class<out Annotation?> {
        return Scheduled::class.java;
    }

    override fun name(): String {
        return name;
    }

    override fun cron(): String {
        return cron;
    }

    override fun zone(): String {
        return zone;
    }

    override fun initialDelay(): Long {
        return initialDelay;
    }

    override fun fixedRate(): Long {
        return fixedRate;
    }

    override fun fixedDelay(): Long {
        return fixedDelay;
    }

    override fun enable(): Boolean {
        return enable;
    }

    /**
     * Any Scheduled is compared member by member, including real annotation instances.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Scheduled) return false
        return if (this.name != other.name()) false
        else if (this.cron != other.cron()) false
        else if (this.zone != other.zone()) false
        else if (this.initialDelay != other.initialDelay()) false
        else if (this.fixedRate != other.fixedRate()) false
        else if (this.fixedDelay != other.fixedDelay()) false
        else this.enable == other.enable()
    }

    /**
     * Follows the Annotation hashCode rule so it agrees with equals against real annotations: the
     * sum over members of (127 × member-name hash) xor value hash. For example, initialDelay = 0
     * hashes to 0, so that term is just 127 × "initialDelay".hashCode().
     */
    override fun hashCode(): Int {
        var hashCode = 0

        hashCode += "name".hashCode() * 127 xor this.name.hashCode()
        hashCode += "cron".hashCode() * 127 xor this.cron.hashCode()
        hashCode += "zone".hashCode() * 127 xor this.zone.hashCode()
        hashCode += "initialDelay".hashCode() * 127 xor this.initialDelay.hashCode()
        hashCode += "fixedRate".hashCode() * 127 xor this.fixedRate.hashCode()
        hashCode += "fixedDelay".hashCode() * 127 xor this.fixedDelay.hashCode()
        hashCode += "enable".hashCode() * 127 xor this.enable.hashCode()

        return hashCode
    }

    override fun toString(): String {
        return "@org.noear.solon.scheduling.annotation.Scheduled(name=$name, cron=$cron, zone=$zone, initialDelay=$initialDelay, fixedRate=$fixedRate, fixedDelay=$fixedDelay, enable=$enable)"
    }
}
