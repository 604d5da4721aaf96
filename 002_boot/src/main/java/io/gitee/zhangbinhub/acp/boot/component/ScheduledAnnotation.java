/*
 * Lets a schedule read from configuration stand where Solon expects a Scheduled annotation. The
 * constructor stores the seven member values, and each member method returns its own value.
 * equals, hashCode and toString are written out to follow the java.lang.annotation.Annotation
 * contract, so an instance compares and hashes consistently with real Scheduled annotations.
 */
package io.gitee.zhangbinhub.acp.boot.component;

import org.noear.solon.scheduling.annotation.Scheduled;

import java.lang.annotation.Annotation;

/**
 * A Scheduled instance built at runtime from configuration and handed to JobManager.jobAdd.
 */
public class ScheduledAnnotation implements Scheduled {
    private final String name;
    private final String cron;
    private final String zone;
    private final long initialDelay;
    private final long fixedRate;
    private final long fixedDelay;
    private final boolean enable;

    public ScheduledAnnotation(
        String name,
        String cron,
        String zone,
        long initialDelay,
        long fixedRate,
        long fixedDelay,
        boolean enable
    ) {
        this.name = name;
        this.cron = cron;
        this.zone = zone;
        this.initialDelay = initialDelay;
        this.fixedRate = fixedRate;
        this.fixedDelay = fixedDelay;
        this.enable = enable;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        // Reports Scheduled rather than this class, so code that inspects the annotation type
        // treats an instance as a Scheduled.
        return Scheduled.class;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String cron() {
        return cron;
    }

    @Override
    public String zone() {
        return zone;
    }

    @Override
    public long initialDelay() {
        return initialDelay;
    }

    @Override
    public long fixedRate() {
        return fixedRate;
    }

    @Override
    public long fixedDelay() {
        return fixedDelay;
    }

    @Override
    public boolean enable() {
        return enable;
    }

    /**
     * Any Scheduled is compared member by member, including real annotation instances.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Scheduled)) return false;
        Scheduled o = (Scheduled) other;
        // Members are checked in declaration order, strings by content, and the first difference
        // returns false.
        if (!this.name.equals(o.name())) return false;
        else if (!this.cron.equals(o.cron())) return false;
        else if (!this.zone.equals(o.zone())) return false;
        else if (this.initialDelay != o.initialDelay()) return false;
        else if (this.fixedRate != o.fixedRate()) return false;
        else if (this.fixedDelay != o.fixedDelay()) return false;
        else return this.enable == o.enable();
    }

    /**
     * Follows the Annotation hashCode rule so it agrees with equals against real annotations: the
     * sum over members of (127 × member-name hash) xor value hash. For example, initialDelay = 0
     * hashes to 0, so that term is just 127 × "initialDelay".hashCode().
     */
    @Override
    public int hashCode() {
        int hashCode = 0;

        // Java binds * before ^ and ^ before +=, so each line adds (127 × member-name hash) ^
        // value hash, as the Annotation rule requires.
        hashCode += "name".hashCode() * 127 ^ this.name.hashCode();
        hashCode += "cron".hashCode() * 127 ^ this.cron.hashCode();
        hashCode += "zone".hashCode() * 127 ^ this.zone.hashCode();
        // Long.hashCode is (int)(v ^ (v >>> 32)). For fixedRate = 5000 the high half is zero, so
        // the hash is just 5000.
        hashCode += "initialDelay".hashCode() * 127 ^ Long.hashCode(this.initialDelay);
        hashCode += "fixedRate".hashCode() * 127 ^ Long.hashCode(this.fixedRate);
        hashCode += "fixedDelay".hashCode() * 127 ^ Long.hashCode(this.fixedDelay);
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        hashCode += "enable".hashCode() * 127 ^ Boolean.hashCode(this.enable);

        return hashCode;
    }

    @Override
    public String toString() {
        // The text takes the form of an annotation's toString, but string members appear without
        // quotes.
        return "@org.noear.solon.scheduling.annotation.Scheduled(name=" + name + ", cron=" + cron + ", zone=" + zone + ", initialDelay=" + initialDelay + ", fixedRate=" + fixedRate + ", fixedDelay=" + fixedDelay + ", enable=" + enable + ")";
    }
}
