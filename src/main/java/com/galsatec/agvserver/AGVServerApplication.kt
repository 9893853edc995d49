/*
 * Spring Boot entry class that turns off automatic JDBC DataSource and transaction-manager setup,
 * registers servlet components found by scanning, and enables scheduled tasks.
 */
package com.galsatec.agvserver

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration
import org.springframework.boot.web.servlet.ServletComponentScan
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication(exclude = [DataSourceAutoConfiguration::class, DataSourceTransactionManagerAutoConfiguration::class])
@ServletComponentScan
@EnableScheduling
class AGVServerApplication
