package io.gitee.zhangbinhub.acp.boot.job

import org.noear.solon.scheduling.scheduled.JobHandler

/**
 * 定时任务：以 bean 名称为任务名，配置在 acp.schedule.<name> 下
 */
interface AcpJob : JobHandler
