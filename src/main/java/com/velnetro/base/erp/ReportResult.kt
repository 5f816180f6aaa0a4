/*
 * Holds a nullable status string, exposed to Java as a plain field.
 */
package com.velnetro.base.erp

class ReportResult {

    @JvmField
    var status: String? = null

}
