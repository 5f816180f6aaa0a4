/*
 * A sentinel that marks an unfilled cache, distinct from a cached null.
 */
package app.intent

object UnsetValue
