/*
 * Builds the servlet multipart settings bean so that uploaded files are stored under a fixed
 * temporary directory, which is created first when it is missing.
 */
package com.galsatec.agvserver.server.spring

import java.io.File
import javax.servlet.MultipartConfigElement
import org.springframework.boot.web.servlet.MultipartConfigFactory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * 文件上传配置
 */
@Configuration
class MultipartConfig {
    /**
     * When this is null the apply block is skipped, no location is set and the factory's default
     * location applies.
     */
    private var location: String?= "/app/tmp/"

    /**
     * 文件上传配置
     */
    @Bean
    fun multipartConfigElement(): MultipartConfigElement {
        val factory= MultipartConfigFactory()

        // Sets the directory location where files will be stored.
        location?.apply {
            val tmpFile= File(this)
            if (!tmpFile.exists()){
                tmpFile.mkdirs()
            }
            // The absolute path of the created directory is what the servlet container receives as
            // its storage location.
            factory.setLocation(tmpFile.absolutePath)
        }
        return factory.createMultipartConfig()
    }
}
