/*
 * Builds and caches Logback loggers that write bare message lines to files rolled by the hour
 * under a given directory. Lookups by name hit the ConcurrentHashMap first and build a logger only
 * on a miss. For a name already cached, the filePath and maxHours of later calls are ignored.
 */
package com.galsatec.agvserver.server.hacluster

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

/** 生成按小时产生新文件的Logger对象，超出maxHours个小时的文件自动删除。 */
object HALoggerCreatorService {
  private val loggers= ConcurrentHashMap<String, Logger>()
  operator fun get(loggerName: String, filePath: String, maxHours: Int): org.slf4j.Logger
  {
    // The second lookup inside synchronized means two callers racing on a new name build one
    // logger, not two.
    return loggers[loggerName]?:synchronized(loggers) {
      loggers[loggerName]?:run {
        toCreateHourlyRollingLogger(loggerName, filePath, maxHours).also {
          loggers[loggerName]= it
        }
      }
    }
  }
  /**
   * Example: loggerName "agv" under "/data/ha" writes to /data/ha/agv.log and rolls into
   * agv-%d{yyyy-MM-dd-HH}.log files. The HH in the pattern makes the period one hour, so
   * maxHistory maxHours keeps about that many archived hourly files.
   */
  fun toCreateHourlyRollingLogger(loggerName: String, filePath: String, maxHours: Int=4): Logger
  {
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    // 创建 RollingFileAppender
    val appender = RollingFileAppender<ILoggingEvent>()
    appender.context = loggerContext
    appender.file = "$filePath/$loggerName.log"
    // 创建 TimeBasedRollingPolicy
    val rollingPolicy = TimeBasedRollingPolicy<ILoggingEvent>()
    rollingPolicy.fileNamePattern = "$filePath/$loggerName-%d{yyyy-MM-dd-HH}.log"
    // 设置最大保留小时数
    rollingPolicy.maxHistory = maxHours
    // The policy is linked to its appender and started, like the encoder, before appender.start is
    // called with both attached.
    rollingPolicy.setParent(appender)
    rollingPolicy.context = loggerContext
    rollingPolicy.start()

    // 定义日志格式
    val encoder = PatternLayoutEncoder()
    encoder.pattern = "%msg%n"
    encoder.context = loggerContext
    encoder.start()

    appender.encoder = encoder
    appender.rollingPolicy = rollingPolicy
    appender.start()

    // 创建 Logger 配置
    val logger = loggerContext.getLogger(loggerName)
    logger.addAppender(appender)
    logger.level = Level.INFO
    // Non-additive, so these lines do not also go to parent or root appenders.
    logger.isAdditive = false
    return logger
  }
}
