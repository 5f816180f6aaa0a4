package app.json.callback.core

import app.json.ConverterFactory

/**
 * A converter factory for JSON answers; NoOpCallback uses it as it is.
 */
interface JsonCallback : ConverterFactory
