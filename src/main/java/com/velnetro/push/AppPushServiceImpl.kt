/*
 * Subclasses the igexin SDK's PushService without changing its behaviour.
 */
package com.velnetro.push

import com.igexin.sdk.PushService

class AppPushServiceImpl : PushService()
