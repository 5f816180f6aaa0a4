/*
 * An empty JsonCallback, registered as a factory on the HTTP client.
 */
package com.velnetro.erp

import app.json.callback.core.JsonCallback

class NoOpCallback: JsonCallback
