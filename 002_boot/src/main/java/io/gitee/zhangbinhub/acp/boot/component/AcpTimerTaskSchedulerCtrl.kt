/*
 * Runs the AcpJob map through Solon's simple JobManager, using each map key as the job name and
 * reading its schedule from properties under acp.schedule.<key>. startSchedule adds all jobs,
 * starts the manager and subscribes to configuration changes. stopSchedule removes every job and
 * stops the manager but leaves that subscription registered, so a later matching change can start
 * jobs again.
 */
package io.gitee.zhangbinhub.acp.boot.component

import io.gitee.zhangbinhub.acp.boot.job.AcpJob
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import org.noear.solon.Solon
import org.noear.solon.scheduling.simple.JobManager

class AcpTimerTaskSchedulerCtrl(private val logAdapter: LogAdapter, private val acpJobList: Map<String, AcpJob>) {

    fun startSchedule() {
        startJobs()
        // 监听配置属性变化
        Solon.cfg().onChange { key, _ ->
            if (key.startsWith("acp.schedule.") && Solon.cfg().getBool("acp.schedule.auto-restart", false)) {
                stopJobs()
                startJobs()
            }
        }
    }

    fun stopSchedule() {
        stopJobs()
    }

    private fun startJobs() {
        logAdapter.info("start scheduled jobs...")
        val jobManager = JobManager.getInstance()
        acpJobList.forEach { acpJob ->
            val jobName = acpJob.key

            // A name already registered is left as is, so a second call adds no duplicates.
            if (!jobManager.jobExists(jobName)) {
                val prop = Solon.cfg().getProp("acp.schedule.$jobName")
                // Jobs with no properties under their prefix are not scheduled.
                if (prop.isNotEmpty()) {
                    val cron = prop.get("cron", "")
                    val zone = prop.get("zone", "")
                    // Unset keys default to empty cron and zone, zero delays and rates, and enable
                    // true.
                    val scheduled = ScheduledAnnotation(
                        jobName,
                        cron,
                        zone,
                        prop.getLong("initialDelay", 0),
                        prop.getLong("fixedRate", 0),
                        prop.getLong("fixedDelay", 0),
                        prop.getBool("enable", true)
                    )
                    logAdapter.info(
                        "start scheduled job [$jobName][${acpJob.value.javaClass.canonicalName}]: $scheduled"
                    )
                    jobManager.jobAdd(jobName, scheduled, acpJob.value)
                }
            }
        }
        // Started after the jobs are added: postStart starts only the enabled ones.
        if (!jobManager.isStarted) {
            jobManager.postStart()
        }
        logAdapter.info("start scheduled jobs end!")
    }

    private fun stopJobs() {
        logAdapter.info("stop all scheduled jobs...")
        val jobManager = JobManager.getInstance()
        acpJobList.forEach { acpJob ->
            logAdapter.info("stop scheduled job [${acpJob.key}][${acpJob.value.javaClass.canonicalName}]")
            jobManager.jobRemove(acpJob.key)
        }
        if (jobManager.isStarted) {
            jobManager.stop()
        }
        logAdapter.info("stop all scheduled jobs end!")
    }
}
