/*
 * Bridges JavaScript page messages to Bluetooth scanning, connecting, printing and weight reading.
 * onPluginInit maps each message name to a handler that passes the JSON param and callback to one
 * private method. Most of these methods go through withBluetoothReady, which checks the adapter,
 * location permission, the adapter's on state and the manager, then runs the work on the UI
 * thread. The shared state is manager, which only bl_init creates and bl_release or onDestroy
 * drops, and connection, which bl_connect sets and the print, read, disconnect and history
 * handlers use. Until bl_init succeeds, every handler that goes through withBluetoothReady answers
 * with an error.
 */
package com.velnetro.ble.plugin

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import androidx.annotation.RequiresApi
import app.bluetooth.BleDevice
import app.bluetooth.BleManager
import app.bluetooth.BleWriteData
import app.bluetooth.BluetoothConnection
import app.bluetooth.BluetoothException
import app.ble.util.BleUtils
import app.ble.util.ConnectStateReporter
import app.ble.util.DeviceFoundReporter
import app.ble.util.JsConnectCallback
import app.ble.util.toJsonObject
import zalmerex.core.JsCallback
import zalmerex.core.JsResult
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import com.velnetro.ble.BleBluetoothManager
import com.velnetro.ble.v15.ClassicBluetoothManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

class BLEBluetoothPlugin : Plugin() {
    /**
     * Stays null until initManager passes every check. releaseManager locks on the instance before
     * releasing it and nulling the field.
     */
    var manager: BleManager? = null
        private set
    /**
     * At most one link is tracked. connectDevice replaces it, and disconnectDevice leaves the
     * disconnected object in place, so later calls read its connectState.
     */
    var connection: BluetoothConnection? = null

    /**
     * Resolved on first use and null on hardware without Bluetooth. initManager and
     * withBluetoothReady test it before anything else, which is why later uses can apply !!.
     */
    val adapter: BluetoothAdapter? by lazy { BluetoothAdapter.getDefaultAdapter() }
    

    /**
     * Holds the bl_init callback and its arguments while the location permission dialog is open.
     * onPermissionResult answers it once.
     */
    private var pendingCallback: JsCallback? = null
    /**
     * Not cleared after use; the next stored bl_init request overwrites it.
     */
    private var pendingParam = JSONObject()

    override fun onPluginInit() {
        super.onPluginInit()

        // Every handler is created against the same core. Handlers that need the manager reach it
        // only through methods of this class, so the Bluetooth state checks live in one place.
        core.registerPlugin("bl_init", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                initManager(param, callback)
            }
        })

        // Replaces any earlier state listener. The callback is not answered here, so it stays open
        // for ConnectStateReporter to send each state change. If manager is still null, nothing
        // happens and no answer is sent.
        core.registerPlugin("bl_on_connect_state_changed", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                manager?.setConnectStateListener(
                    ConnectStateReporter(this@BLEBluetoothPlugin.app.context, callback)
                )
            }
        })
        // Answers success even when no manager exists, so a page can unsubscribe at any time.
        core.registerPlugin("bl_off_connect_state_changed", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                manager?.removeConnectStateListener()
                callback.successJson(toJsonObject())
            }
        })
        core.registerPlugin("bl_start_scan", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                startScan(param, callback)
            }
        })
        // Found devices reach the page only through this listener, not through the bl_start_scan
        // callback. As with the state listener, a null manager means no answer.
        core.registerPlugin("bl_on_device_found", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                manager?.setDeviceFoundListener(DeviceFoundReporter(callback))
            }
        })
        core.registerPlugin("bl_off_device_found", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                manager?.removeDeviceFoundListener()
                callback.successJson(toJsonObject())
            }
        })
        core.registerPlugin("bl_stop_scan", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                stopScan(callback)
            }
        })
        core.registerPlugin("bl_get_scan_devices", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                getScanDevices(callback)
            }
        })
        core.registerPlugin("bl_connect", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                connectDevice(param, callback)
            }
        })
        core.registerPlugin("bl_disconnect", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                disconnectDevice(param, callback)
            }
        })
        core.registerPlugin("bl_release", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                release(callback)
            }
        })
        core.registerPlugin("bl_print", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                printContent(param, callback)
            }
        })

        // Both weight handlers act on the current connection, so bl_connect must have linked the
        // scale first.
        core.registerPlugin("bl_read_weight", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                readWeight(param, callback)
            }
        })
        core.registerPlugin("bl_stop_read", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                stopRead(param, callback)
            }
        })

        // Unlike the other handlers, this path skips withBluetoothReady and needs neither the
        // manager nor permission.
        core.registerPlugin("bl_get_history_device", object : PluginBase(core) {
            override fun handleMessage(param: JSONObject, callback: JsCallback) {
                getHistoryDevice(callback)
            }
        })
    }

    /**
     * Closing the screen drops the manager; a pause keeps it, so the page needs no new bl_init
     * after resuming.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Drops the manager but leaves connection as it is.
        releaseManager()
    }

    /**
     * Checks run in order: hardware, permission, switched on, then create. Below M a missing
     * permission is only reported. On M and later the answer is deferred to onPermissionResult. A
     * grant runs these checks again there, so the manager is created before success is answered.
     */
    private fun initManager(json: JSONObject, callback: JsCallback) {
        // 检测设备上有没有蓝牙
        if (adapter == null) {
            callback.error("设备上没有发现有蓝牙设备")
        } else if (!app.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only the stored callback decides the later answer; nothing is sent to the page
                // at this point.
                val shouldShow =
                    app.activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                val str = "shouldShowRequestPermissionRationale:$shouldShow"
                
                // Stored before the dialog opens so that onPermissionResult can answer. A second
                // bl_init before the result overwrites the first callback, and that first callback
                // then gets no answer.
                this.pendingCallback = callback
                this.pendingParam = json
                // The permission request is run on the UI thread.
                app.activity.runOnUiThread {
                    app.requestPermission(
                        this,
                        REQ_CODE_ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                }
            } else {
                callback.error("使用蓝牙功能需要先授予App相应权限")
            }
        } else if (!adapter!!.isEnabled) {
            callback.error("蓝牙没有打开，请先打开蓝牙")
        } else {
            // The manager is created only once. A later bl_init with another version keeps the
            // existing manager; for example, {"version":"v2"} after a v1 init still answers
            // success with the classic manager until bl_release.
            if (manager == null) {
                // A missing version falls back to "v1", which createManager turns into
                // ClassicBluetoothManager.
                val version = json.optString("version", "v1")
                manager = createManager(app.context, version)
            }
            callback.success("{}")
        }
    }

    /**
     * A call with a null manager does nothing, so release and onDestroy can both call this in any
     * order.
     */
    fun releaseManager() {
        if (manager != null) {
            synchronized(manager!!) {
                manager?.release()
                manager = null
            }
        }
    }

    private fun release(callback: JsCallback) {
        releaseManager()
        // Answers success whether or not a manager existed.
        callback.successJson(toJsonObject())
    }

    /**
     * Runs the same checks as initManager and adds a manager check. When permission is missing, it
     * starts a request and answers with an error at once. It stores no pending callback, so a
     * later grant does not rerun the action. The method returns before action runs, and the
     * callback is answered later from the UI thread.
     */
    fun withBluetoothReady(callback: JsCallback, action: (BleManager) -> Unit) {
        if (adapter == null) {
            callback.error("设备上没有发现有蓝牙设备")
            return
        }

        if (!app.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            app.activity.runOnUiThread {
                app.requestPermission(
                    this, REQ_CODE_ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
            callback.error("使用蓝牙功能需要先授予示例终端相应权限")
            return
        }

        if (!adapter!!.isEnabled) {
            callback.error("蓝牙没有打开，请先打开蓝牙")
            return
        }

        // The local copy keeps the instance seen here, so the posted action does not read the
        // field again after releaseManager has nulled it.
        val bleManager = manager
        if (bleManager == null) {
            callback.error("蓝牙插件未初始化")
            return
        }

        this.app.activity.runOnUiThread {
            action(bleManager)
        }
    }

    private fun getScanDevices(callback: JsCallback) {
        // Builds a JSON array of {name, deviceId} objects from the manager's current list. If
        // nothing has been found, the page gets "[]".
        withBluetoothReady(callback) { bleManager ->
            val devices = bleManager.devices
            val array = JSONArray()
            for (device in devices) {

                val deviceJson = toJsonObject(
                    "name" to device.device.name,
                    "deviceId" to device.device.address
                )

                array.put(deviceJson)
            }
            callback.success(array.toString())
        }
    }

    private fun startScan(json: JSONObject, callback: JsCallback) {
        // The json param is not read, and this callback gets only start, error and completion
        // events.
        withBluetoothReady(callback) { bleManager ->
            bleManager.startScanWithCallback(object : BleManager.ScanListener {
                public override fun onStart() {
                    // Start and completion both carry scan_status 1. Only the start result sets
                    // handled, and that flag is the only difference between the two.
                    val result = JsResult.fromJson(toJsonObject("scan_status" to 1))
                    result.handled = true
                    callback.send(result)
                }

                public override fun onError(code: Int, message: String?) {
                    callback.error(message ?: "扫描错误")
                }

                public override fun onScanComplete() {
                    val result = JsResult.fromJson(toJsonObject("scan_status" to 1))
                    callback.send(result)
                }
            })
        }
    }

    private fun stopScan(callback: JsCallback) {
        // stopScan is called and success is answered without waiting for any scan event.
        withBluetoothReady(callback) { bleManager ->
            bleManager.stopScan()
            callback.success("{}")
        }
    }

    private fun connectDevice(json: JSONObject, callback: JsCallback) {
        withBluetoothReady(callback) { bleManager ->
            try {
                // name and deviceId are required. A missing key throws JSONException, and the
                // catch below answers with a parameter error.
                val name = json.getString("name")
                val deviceId = json.getString("deviceId")
                val type = json.optString("type", "print")

                // Keeps one link at a time. For the same device, a link in any state but
                // UN_CONNECT is refused and an UN_CONNECT one is dropped for a fresh connect. A
                // different device is disconnected first.
                if (connection != null) {
                    if (connection!!.device.matches(name, deviceId)) {
                        if (connection!!.connectState != BleManager.ConnectState.UN_CONNECT) {
                            callback.error("设备已连接")
                            return@withBluetoothReady
                        }
                        connection = null
                    } else {
                        connection!!.disconnect()
                        connection = null
                    }
                }

                // Device Selection Strategy
                // 1. Try finding in scanned list first
                var device = bleManager.findDevice(name, deviceId)

                // 2. If not found, and it looks like a MAC address, try creating it directly
                if (device == null) {
                    val msg = "not find device :" + name + "from scan result "
                    // checkBluetoothAddress accepts only the colon form with upper-case letters,
                    // such as "00:11:22:AA:BB:CC". A lower-case id that is not in the scan list
                    // ends in the not-found error.
                    if (android.bluetooth.BluetoothAdapter.checkBluetoothAddress(deviceId)) {
                        val bluetoothDevice = adapter!!.getRemoteDevice(deviceId)
                        if (bluetoothDevice != null) {
                            device = BleDevice(bluetoothDevice)
                        }
                    }
                }

                if (device == null) {
                    callback.error("没找到设备")
                    return@withBluetoothReady
                } else {
                    // The connection is stored as soon as connect returns, before the link is up.
                    // That is why the state checks elsewhere compare connectState instead of
                    // trusting a non-null field.
                    this.connection = bleManager.connect(
                        device, 1,
                        JsConnectCallback(callback)
                    )
                }
                // Success here means that connect was called. JsConnectCallback receives the later
                // link events through the same callback.
                callback.success("{}")
            } catch (e: JSONException) {
                e.printStackTrace()
                callback.error("参数错误")
            }
        }
    }

    private fun disconnectDevice(json: JSONObject, callback: JsCallback) {
        withBluetoothReady(callback) {
            // With no connection this still answers success. The field is kept, so a later
            // bl_connect to the same device sees UN_CONNECT and reconnects.
            connection?.disconnect()
            callback.successJson(toJsonObject())
        }
    }

    private fun printContent(json: JSONObject, callback: JsCallback) {
        withBluetoothReady(callback) {
            try {
                // name and deviceId must be present, but only the stored connection decides which
                // device receives the data.
                val name = json.getString("name")
                val deviceId = json.getString("deviceId")
                // count is passed to write with the data and defaults to 1.
                val count = json.optInt("count", 1)
                val content = json.getString("content")

                // A missing connection and one not in IS_CONNECTED both answer with code 1001, so
                // the page can treat the two the same way.
                if (connection == null) {
                    callback.error("设备未连接", 1001)
                    return@withBluetoothReady
                }

                val conn = connection!!
                if (conn.connectState != BleManager.ConnectState.IS_CONNECTED) {
                    callback.error("设备未连接", 1001)
                    return@withBluetoothReady
                }

                // Content is encoded as GB2312. String.toByteArray replaces characters that this
                // charset cannot map with its replacement bytes instead of failing.
                val charset = Charset.forName("gb2312")
                val data = content.toByteArray(charset)
                
                // The callback gets status 1 with handled set when the write starts, then success
                // with status 2 on completion. A failure answers with the listener's message.
                conn.write(BleWriteData(data), count, object : BleManager.ConnectListener {
                    public override fun onStart() {
                        val result = JsResult.fromJson(toJsonObject("status" to 1))
                        result.handled = true
                        callback.send(result)
                    }

                    public override fun onFail(code: Int, msg: String, throwable: Throwable) {
                        callback.error(msg)
                    }

                    public override fun onComplete() {
                        callback.successJson(toJsonObject("status" to 2))
                    }
                })

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun readWeight(json: JSONObject, callback: JsCallback) {
        withBluetoothReady(callback) {
            try {
                val conn = connection
                if (conn == null) {
                    callback.error("设备未连接")
                    return@withBluetoothReady
                }
                if (conn.connectState != BleManager.ConnectState.IS_CONNECTED) {
                    callback.error("设备未连接")
                    return@withBluetoothReady
                }

                // Replaces any earlier data callback, so only the latest bl_read_weight caller
                // gets readings. The callback stays open and receives one message per read.
                conn.setCallback(object : BleManager.DataCallback {
                    public override fun onRead(data: ByteArray) {
                        // Kotlin's String(ByteArray) decodes as UTF-8, so the scale's bytes are
                        // passed on as text without parsing them as a number.
                        val weight = String(data)
                        val str = "read weight : $weight"
                        val result = JsResult.fromJson(
                            toJsonObject(
                                "data" to weight,
                                "status" to 1
                            )
                        )
                        result.handled = true
                        callback.send(result)
                    }

                    public override fun onError(code: Int, message: String?, exception: BluetoothException?) {
                        val str = "onReadFail , code:$code , msg: $message"
                        // A null message falls back to a generic read-failure text.
                        callback.error(message ?: "读取失败")
                    }
                })
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun stopRead(json: JSONObject, callback: JsCallback) {
        withBluetoothReady(callback) {
            val conn = connection
            if (conn == null) {
                callback.error("设备未连接")
                return@withBluetoothReady
            }
            // A link that has dropped gets the not-connected error, and stopRead is not called.
            if (conn.connectState != BleManager.ConnectState.IS_CONNECTED) {
                callback.error("设备未连接")
                return@withBluetoothReady
            }
            conn.stopRead()
            callback.successJson(toJsonObject())
        }
    }



    @Throws(JSONException::class)
    private fun getHistoryDevice(callback: JsCallback) {
        // Reads the saved name and id pair. A null result or fewer than two entries means nothing
        // is saved.
        val pair = BleUtils.loadConnectDevice(app.context)
        if (pair == null || pair.size < 2) {
            callback.send(JsResult.fromJson(toJsonObject("status" to -1)))
            return
        }

        val name = pair[0]
        val deviceId = pair[1]
        val obj = toJsonObject()
        val str = "bl_get_history_device : $name , $deviceId "

        // Example: a saved pair with an empty name still answers status -1, the same as having no
        // saved device.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(deviceId)) {
            obj.put("status", -1)
            callback.send(JsResult.fromJson(obj))
            return
        }

        try {
            obj.put("status", 0)
            obj.put("name", name)
            obj.put("deviceId", deviceId)

            // connect_status is 1 only when the current connection matches the saved pair and is
            // IS_CONNECTED. A link to another device gives status 0 with connect_status 0.
            if (connection != null && connection!!.device.matches(name, deviceId)) {
                if (connection!!.connectState == BleManager.ConnectState.IS_CONNECTED) {
                    obj.put("connect_status", 1)
                } else {
                    obj.put("connect_status", 0)
                }
            } else {
                obj.put("connect_status", 0)
            }
            callback.send(JsResult.fromJson(obj))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public override fun onPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Both permission requests in this class use this code. The pending callback, if any,
        // tells a bl_init request apart from one made in withBluetoothReady.
        if (requestCode == REQ_CODE_ACCESS_FINE_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 同意权限
                val callback = pendingCallback
                pendingCallback = null
                if (callback != null) {
                    // The stored bl_init is run again, so it passes through every check a second
                    // time. If the adapter is switched off, for example, the callback gets that
                    // error instead of success.
                    initManager(pendingParam, callback)
                }
            } else {
                // 拒绝权限
                val shouldShow =
                    app.activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                val str = "获取定位权限失败,shouldShowRequestPermissionRationale:$shouldShow"

                // Android returns false here once the user has chosen not to be asked again. A
                // settings shortcut is then the only way left to grant the permission.
                if (!shouldShow) {
                    // 弹出对话框提示用户跳转到设置页去授予权限
                    AlertDialog.Builder(app.activity)
                        .setTitle("提示")
                        .setMessage("使用蓝牙功能，需要授予App定位权限")
                        .setNegativeButton("取消") { dialog, which -> dialog.dismiss() }
                        .setPositiveButton("前往设置页") { dialog, which ->
                            BleUtils.openAppSettings(app.context)
                            dialog.dismiss()
                        }
                        .show()
                }

                // withBluetoothReady uses the same request code. Its result answers a bl_init
                // callback still stored here.
                val callback = pendingCallback
                pendingCallback = null
                if (callback != null) {
                    callback.error("使用蓝牙功能需要先授予App相应权限")
                }
            }
        }
    }

    companion object {
        // Request Code
        private const val REQ_CODE_ACCESS_FINE_LOCATION = 10001

        // 根据Android版本和version参数返回经典蓝牙管理器或BLE管理器
        fun createManager(context: Context, version: String): BleManager {
            // Below Lollipop, the classic manager is used whatever the version is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return ClassicBluetoothManager(context)
            }
            // Only the exact string "v1" selects the classic manager. On API 21 and later, any
            // other value, such as "v2", gives BleBluetoothManager.
            return if (version == "v1") {
                ClassicBluetoothManager(context)
            } else {
                BleBluetoothManager(context)
            }
        }
    }
}
