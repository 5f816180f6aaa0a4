package app.json

/**
 * What HttpClient.addFactory takes.
 */
interface ConverterFactory
