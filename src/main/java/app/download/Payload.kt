/*
 * Holds the single output string that a fetch result carries.
 */
package app.download

class Payload(val output: String)
