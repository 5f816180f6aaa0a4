/*
 * Plain holder for a status string and a message, both null until set.
 */
package com.velnetro.base.network

class StatusResponse {
    var status: String? = null
    var msg: String? = null
}
