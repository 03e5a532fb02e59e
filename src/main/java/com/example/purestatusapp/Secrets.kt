/*
 * Looks up named server settings from one class-path properties file, loaded once on first use.
 */
package com.example.purestatusapp

import java.util.Properties

/**
 * The app's server settings, read from the one settings file shipped with the app
 * (the class-path resource /secrets.properties), keyed by name: "<key>.base_url", "<key>.token".
 */
class Secrets {

    /**
     * A missing file throws on first use; Kotlin's lazy then retries on the next access rather
     * than caching the failure.
     */
    private val settings: Properties by lazy {
        Properties().apply {
            Secrets::class.java.getResourceAsStream("/secrets.properties")?.use { load(it) }
                ?: error("secrets.properties is not on the class path")
        }
    }

    /**
     * For key "api" this reads "api.base_url"; a missing entry throws IllegalStateException.
     */
    fun getBaseUrl(key: String): String = read("$key.base_url")

    fun getToken(key: String): String = read("$key.token")

    private fun read(name: String): String =
        settings.getProperty(name) ?: error("$name is not set in secrets.properties")
}
