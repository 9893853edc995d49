/*
 * When SQLite is in use, replaces the bean named dataSource with an SQLiteDataSource that wraps
 * it.
 */
package com.galsatec.agvserver.server.spring.sqlite

import javax.sql.DataSource
import org.springframework.beans.factory.config.BeanPostProcessor
import org.springframework.stereotype.Component

@Component
class SqliteDataSourcePostProcessor : BeanPostProcessor {
    override fun postProcessAfterInitialization(bean: Any, beanName: String): Any? {
        if (!SQLiteTranslator.usingSQLite()) return bean
        // This check stops an already wrapped source from being wrapped again.
        if (beanName == "dataSource" && bean is DataSource && bean !is SQLiteDataSource) {
            return SQLiteDataSource(bean)
        }
        return bean
    }
}
