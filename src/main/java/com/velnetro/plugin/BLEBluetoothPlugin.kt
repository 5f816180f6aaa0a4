/*
 * Bridges JavaScript calls to a Bluetooth layer: onInit registers named handlers on apiRegistry,
 * and each one forwards to a private method that answers through the JsCallBack it was given. Most
 * handlers go through wrapWithWorker, which launches on the main-thread scope, gets the manager
 * from ensureBluetoothManager (which checks or requests permissions and creates the manager
 * lazily) and turns exceptions into callback errors. Two fields hold shared state:
 * bluetoothManager and connectedDevice. connectDevice sets the connection, and the print,
 * read-weight, disconnect and history handlers read it. bl_init should run first if the JS side
 * wants to choose the manager version, because every other path creates a manager with the default
 * "v2".
 */
package com.velnetro.plugin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import bletools.BleLog
import bletools.PrintContentFormatter

import com.velnetro.base.BluetoothConnection
import com.velnetro.base.BluetoothDeviceWrapper
import com.velnetro.base.BluetoothException
import com.velnetro.base.IBluetoothManager
import com.velnetro.base.TagLogger
import com.velnetro.ble.BleBluetoothManager
import com.velnetro.classical.ClassicBluetoothManager
import com.velnetro.web.BasePlugin
import com.velnetro.web.JsApiHandler
import com.velnetro.web.JsCallBack
import com.velnetro.web.JsResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import plugintools.JsConnectCallback
import plugintools.JsConnectStateListener
import plugintools.JsDeviceFoundListener
import plugintools.PermissionDeniedException
import plugintools.PluginException
import plugintools.jsonObjectOf
import plugintools.loadHistoryDevice

class BLEBluetoothPlugin : BasePlugin() {
    /**
     * Resolved on first use. It is null on hardware without Bluetooth, and ensureBluetoothManager
     * turns that into a PluginException, so the !! in connectDevice is only reached once this is
     * known to be non-null.
     */
    private val bluetoothAdapter by lazy { BluetoothAdapter.getDefaultAdapter() }

    /**
     * Created lazily by ensureBluetoothManager and cleared by releaseManager. Other classes can
     * read it, but only this class replaces it.
     */
    var bluetoothManager: IBluetoothManager? = null
        private set

    /**
     * Set just before the suspending permission request and cleared right after it. While it is
     * true, a second caller gets a BluetoothException instead of starting an overlapping request.
     */
    private var permissionRequesting = false

    companion object {
        private val LOGGER = TagLogger("BluetoothPlugin", true)

        /**
         * Below API 21 the classic manager is always used. Otherwise the exact string "v1" picks
         * classic, and any other string, including the default "v2", picks BLE. For example, "v3"
         * on API 30 yields BleBluetoothManager.
         */
        fun createManager(
            context: Context,
            versionName: String,
        ): IBluetoothManager {
            // Android 5.0 以下只使用经典蓝牙
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return ClassicBluetoothManager(context)
            }

            // equals is case-sensitive, so "V1" falls through to the BLE branch.
            if (versionName.equals("v1")) {
                return ClassicBluetoothManager(context)
            } else {
                return BleBluetoothManager(context)
            }
        }
    }

    private fun log(log: String) {
        LOGGER.log(log)
    }

    /**
     * Holds the object returned by manager.connect and stays set after the link drops, so readers
     * check connectState() rather than relying on non-null alone.
     */
    var connectedDevice: BluetoothConnection? = null
        private set

    /**
     * The field is copied into a local so the lock object cannot be null. Inside the lock it is
     * re-read with ?. in case another caller already cleared it. connectedDevice is left untouched
     * here.
     */
    private fun releaseManager() {
        val manager = bluetoothManager
        if (manager != null) {
            synchronized(manager) {
                bluetoothManager?.release()
                bluetoothManager = null
            }
        }
    }

    override fun onInit() {
        super.onInit()
        // Routes the bletools library's log output into this plugin's logger.
        BleLog.setLogger(
            object : BleLog.Printer {
                override fun log(message: String) {
                    LOGGER.log("" + message)
                }
            },
        )
        // Each handler receives the JS argument object and a callback. The registered string is
        // the name the JS side calls.
        apiRegistry.register(
            "bl_init",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    this@BLEBluetoothPlugin.initBluetooth(json, jsCallBack)
                }
            },
        )
        apiRegistry.register(
            "bl_on_connect_state_changed",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    this@BLEBluetoothPlugin.log("on call bl_on_connect_state_changed,mBluetooth:" + this@BLEBluetoothPlugin.bluetoothManager)
                    // This handler does not use wrapWithWorker, so when no manager exists yet the
                    // ?. makes it a no-op that sends no reply. The listener keeps jsCallBack to
                    // report later state changes.
                    this@BLEBluetoothPlugin.bluetoothManager?.setConnectStateListener(JsConnectStateListener(permissionManager.context, jsCallBack))
                }
            },
        )
        apiRegistry.register(
            "bl_off_connect_state_changed",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    // Replies success even when there is no manager to remove the listener from.
                    this@BLEBluetoothPlugin.bluetoothManager?.removeConnectStateListener()
                    jsCallBack.successJson(jsonObjectOf())
                }
            },
        )
        apiRegistry.register(
            "bl_start_scan",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    // Creates the manager with the default version if needed; scan progress then
                    // arrives through the ScanCallback in startScan.
                    this@BLEBluetoothPlugin.wrapWithWorker(jsCallBack) { mg, t -> startScan(mg, t) }
                }
            },
        )
        apiRegistry.register(
            "bl_on_device_found",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    // Sends no reply of its own. The listener keeps t so that found devices can be
                    // pushed to the JS side later.
                    this@BLEBluetoothPlugin.wrapWithWorker(jsCallBack) { mg, t ->
                        mg.setDeviceFoundListener(JsDeviceFoundListener(t))
                    }
                }
            },
        )
        apiRegistry.register(
            "bl_off_device_found",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    this@BLEBluetoothPlugin.wrapWithWorker(jsCallBack) { mg, t ->
                        mg.removeDeviceFoundListener()
                        // jsCallBack and t are the same object here, because wrapWithWorker passes
                        // its cb through as t.
                        jsCallBack.success("")
                    }
                }
            },
        )
        apiRegistry.register(
            "bl_stop_scan",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    this@BLEBluetoothPlugin.wrapWithWorker(jsCallBack) { mg, t ->
                        mg.stopScan()
                        jsCallBack.success("")
                    }
                }
            },
        )
        apiRegistry.register(
            "bl_get_scan_devices",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    // Returns a one-shot snapshot of whatever the manager has collected so far.
                    this@BLEBluetoothPlugin.wrapWithWorker(jsCallBack) { mg, t ->
                        this@BLEBluetoothPlugin.getScanDeviceList(mg, t)
                    }
                }
            },
        )
        apiRegistry.register(
            "bl_connect",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    // connectDevice reads "name", "deviceId" and the optional "type" from this
                    // same JSON.
                    this@BLEBluetoothPlugin.wrapWithWorker(jsCallBack) { mg, t ->
                        this@BLEBluetoothPlugin.connectDevice(json, mg, t)
                    }
                }
            },
        )
        apiRegistry.register(
            "bl_disconnect",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    this@BLEBluetoothPlugin.wrapWithWorker(jsCallBack) { mg, t ->
                        this@BLEBluetoothPlugin.doDisconnect(mg, t)
                    }
                }
            },
        )
        apiRegistry.register(
            "bl_release",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    // Bypasses wrapWithWorker so that releasing never creates a manager only to
                    // drop it.
                    this@BLEBluetoothPlugin.releaseEntry(jsCallBack)
                }
            },
        )
        apiRegistry.register(
            "bl_print",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    // doPrint works on connectedDevice directly and launches its own coroutine, so
                    // it needs no manager.
                    this@BLEBluetoothPlugin.doPrint(json, jsCallBack)
                }
            },
        )

        apiRegistry.register(
            "bl_read_weight",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    // Starts a stream: every reading is sent on the same callback until
                    // bl_stop_read.
                    this@BLEBluetoothPlugin.wrapWithWorker(jsCallBack) { mg, t ->
                        this@BLEBluetoothPlugin.startReadWeight(mg, t)
                    }
                }
            },
        )
        apiRegistry.register(
            "bl_stop_read",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    this@BLEBluetoothPlugin.wrapWithWorker(jsCallBack) { mg, t ->
                        this@BLEBluetoothPlugin.stopReadFromDevice(mg, t)
                    }
                }
            },
        )
        apiRegistry.register(
            "bl_get_history_device",
            object : JsApiHandler(apiRegistry) {
                override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                    // Runs synchronously on the caller's thread and depends only on stored history
                    // and connectedDevice.
                    this@BLEBluetoothPlugin.getHistoryDeviceEntry(jsCallBack)
                }
            },
        )
    }

    /**
     * Reply codes: status -1 means no usable history and status 0 means found. connect_status is 1
     * only when connectedDevice matches both name and deviceId and is IS_CONNECTED. For example,
     * the stored device after bl_disconnect gives status 0 and connect_status 0.
     */
    private fun getHistoryDeviceEntry(cb: JsCallBack) {
        val context = permissionManager.context
        val data = loadHistoryDevice(context)
        // The history is read as name at index 0 and deviceId at index 1; fewer than two entries
        // counts as no history.
        if (data == null || data.size < 2) {
            val rtn = jsonObjectOf("status" to -1, )
            cb.send(JsResult.of(rtn))
            return
        }

        val name = data[0]
        val deviceId = data[1]
        var rtn = jsonObjectOf()

        log("bl_get_history_device : $name , $deviceId ")

        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(deviceId)) {
            // In this case the callback receives an error followed by a status -1 result.
            cb.error("没有历史连接设备")
            rtn.put("status", -1)
            cb.send(JsResult.of(rtn))
            return
        }

        try {
            rtn.put("status", 0)
            rtn.put("name", name)
            rtn.put("deviceId", deviceId)
            val currentConnected = connectedDevice
            if (currentConnected == null) {
                rtn.put("connect_status", 0)
            } else {
                val isSame = currentConnected.deviceInfo().isSame(name, deviceId)
                if (!isSame) {
                    rtn.put("connect_status", 0)
                } else {
                    if (currentConnected.connectState() == IBluetoothManager.ConnectState.IS_CONNECTED) {
                        rtn.put("connect_status", 1)
                    } else {
                        rtn.put("connect_status", 0)
                    }
                }
            }
            cb.successJson(rtn)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private suspend fun getScanDeviceList(
        manager: IBluetoothManager,
        cb: JsCallBack,
    ) {
        // A null list is treated as empty, so the reply is "[]".
        val devices: List<BluetoothDeviceWrapper>? = manager.getScanDevices()

        val list = devices ?: emptyList()

        val jsonArray = JSONArray()

        for (device in list) {
            val name = device?.bluetoothDevice?.name

            val jsonObject =
                jsonObjectOf(
                    "name" to name,
                    "deviceId" to device.bluetoothDevice.address
                )

            jsonArray.put(jsonObject)
        }

        // The array is sent as a string, not through successJson.
        cb.success(jsonArray.toString())
    }

    /**
     * Runs on the main scope so that the dialogs can be shown. The json "version" field only
     * matters when no manager exists yet; an existing manager is returned unchanged.
     */
    private fun initBluetooth(
        json: JSONObject,
        cb: JsCallBack,
    ) {
        scope.launch {
            try {
                val manager = ensureBluetoothManager(json)
                log("蓝牙插件初始化成功 :" + manager)
                cb.success("{}")
            } catch (ex: PermissionDeniedException) {
                // If a rationale may be shown, a dialog offers a retry: confirm re-runs the whole
                // init and cancel reports an error. Otherwise the error is sent at once and the
                // user is pointed to the app settings.
                if (ex.shouldShowRationale) {
                    AlertDialog.Builder(permissionManager.requireActivity()).setTitle("提示")
                        .setMessage("使用蓝牙功能需要授予相应权限")
                        .setNegativeButton("取消") { dialog, which ->
                            cb.error("使用蓝牙功能需要授予相应权限")
                        }.setPositiveButton("确定") { dialog, which ->
                            initBluetooth(json, cb)
                        }.show()
                } else {
                    // The error goes out before the dialog, so the JS side gets its reply whatever
                    // the user does in settings.
                    cb.error("使用蓝牙功能需要授予相应权限")
                    try {
                        AlertDialog.Builder(permissionManager.requireActivity()).setTitle("提示")
                            .setMessage("使用蓝牙功能需要授予相应权限，需前往设置").setPositiveButton("前往") { dialog, which ->
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                // The "package:" URI opens this app's own details page in system
                                // settings.
                                intent.data = Uri.parse("package:" + permissionManager.context.packageName)
                                permissionManager.requireActivity().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }.show()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            } catch (ex: PluginException) {
                // PluginException carries a user-facing message, which includes the
                // no-Bluetooth-hardware case.
                ex.printStackTrace()
                cb.error(ex.errorMessage)
            } catch (ex: Exception) {
                ex.printStackTrace()
                cb.error("未知异常")
            }
        }
    }

    /**
     * Always replies success, whether or not a manager existed.
     */
    private fun releaseEntry(cb: JsCallBack) {
        val context = permissionManager.requireActivity()
        releaseManager()

        cb.successJson(jsonObjectOf())
    }

    // 检查蓝牙及权限，需要时申请权限并创建蓝牙管理器
    private suspend fun ensureBluetoothManager(json: JSONObject? = null): IBluetoothManager {
        // The whole body runs only when an adapter exists; otherwise control reaches the
        // PluginException at the end. An existing manager is returned without checking permissions
        // again.
        if (null != bluetoothAdapter) {
            bluetoothManager?.let {
                log("蓝牙plugin 示例已存在，无需初始化:" + it)
                return it
            }
            val permissionGroup: MutableList<String> = ArrayList()
            // Android 12 (S) and later use the runtime Bluetooth permissions. Older versions need
            // location permission for scanning instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                permissionGroup.add("android.permission.BLUETOOTH_SCAN")
                permissionGroup.add("android.permission.BLUETOOTH_ADVERTISE")
                permissionGroup.add("android.permission.BLUETOOTH_CONNECT")
            }else{
                permissionGroup.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                permissionGroup.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }

            // A true result skips the request and goes straight to creating or returning the
            // manager.
            var dedugCheckPermission = permissionManager.checkPermissions(*permissionGroup.toTypedArray())
            log("checkStatus checkPermission:" + dedugCheckPermission)

            if (dedugCheckPermission) {
                // 同意了
                if (bluetoothManager == null) {
                    // With json null, as in wrapWithWorker, the version is "v2". With bl_init it
                    // comes from "version", defaulting to "v2".
                    var version : String ?= ""
                    if (json == null) {
                        version = "v2"
                    } else {
                        version = json.optString("version", "v2")
                    }
                    bluetoothManager = createManager(permissionManager.context, version ?: "v2")
                }
                return bluetoothManager!!
            }

            if (permissionRequesting) {
                log("正在获取权限中，不要再次获取")
                throw BluetoothException(-1, "正在获取权限中，不要再次获取")
            }

            permissionRequesting = true
            // Suspends until the user answers. The request code is 10001, and each entry of result
            // is one permission's grant value.
            val result =
                permissionManager.requestPermissions(
                    this,
                    10001,
                    *permissionGroup.toTypedArray()
                )

            permissionRequesting = false
            // -1 is Android's PERMISSION_DENIED value, so a denial of any single permission fails
            // the whole call.
            val hasError = result.any { it == -1 }
            if (hasError) {
                var shouldShowRationale = false
                // One permission stands for the group. After a denial, false usually means the
                // user chose not to be asked again, which initBluetooth answers with the settings
                // dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(permissionManager.requireActivity(), Manifest.permission.BLUETOOTH_SCAN)
                }else{
                    shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(permissionManager.requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                }
                log("权限获取失败 ， shouldShowRequestPermissionRationale " + ActivityCompat.shouldShowRequestPermissionRationale(permissionManager.requireActivity(), Manifest.permission.BLUETOOTH_SCAN))
                throw PermissionDeniedException("使用蓝牙功能需要授予相应权限", shouldShowRationale)
            }

            log("权限获取成功")
            // 同意了
            if (bluetoothManager == null) {
                var version : String ?= ""
                if (json == null) {
                    version = "v2"
                } else {
                    version = json.optString("version", "v2")
                }
                bluetoothManager = createManager(permissionManager.context, version ?: "v2")
            }
            return bluetoothManager!!
        }

        throw PluginException("设备上没有发现有蓝牙设备")
    }

    // 确保蓝牙管理器可用后，在协程中执行 fn
    private fun wrapWithWorker(
        cb: JsCallBack,
        fn: suspend (mg: IBluetoothManager, t: JsCallBack) -> Unit
    ) {
        // ensureBluetoothManager is called without json, so any manager created here is "v2". A
        // permission denial lands in one of the catch branches, so no dialog is shown here, unlike
        // in initBluetooth.
        scope.launch {
            try {
                fn(ensureBluetoothManager(),
                     cb)
            } catch (ex: PluginException) {
                ex.printStackTrace()
                cb.error(ex.errorMessage)
            } catch (e: Exception) {
                e.printStackTrace()
                cb.error("未知错误")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scope is cancelled first so that pending handler coroutines stop before the manager
        // they use is released.
        scope.cancel()
        releaseManager()
    }

    /**
     * Main dispatcher, so handlers and their callbacks run on the UI thread. SupervisorJob, so one
     * failing call does not cancel the other calls in flight.
     */
    private val scope = CoroutineScope(Dispatchers.Main.plus(SupervisorJob()))

    private suspend fun startScan(
        manager: IBluetoothManager,
        cb: JsCallBack,
    ) {
        // scan_status 1 is sent with keepCallback so more results can follow on the same callback.
        // scan_status 2 on finish is sent without it, which ends the stream; a failure ends it
        // with an error.
        manager.startScan(
            object : IBluetoothManager.ScanCallback {
                override fun onStart() {
                    val result = JsResult.of(jsonObjectOf("scan_status" to 1))
                    result.setKeepCallback(true)
                    cb.send(result)
                }

                override fun onScanFail(
                    code: Int,
                    msg: String?,
                ) {
                    cb.error(msg ?: "扫描错误")
                }

                override fun onScanFinish() {
                    cb.send(JsResult.of(jsonObjectOf("scan_status" to 2)))
                }
            },
        )
    }

    /**
     * "content" is required: getString throws when it is missing, and that is caught and only
     * logged by the generic handler.
     */
    private fun doPrint(
        json: JSONObject,
        cb: JsCallBack,
    ) {
        scope.launch {
            try {
                // count defaults to 1 and is passed straight to write. A format_barcode of exactly
                // 1 enables barcode formatting in the formatter.
                val count = json.optInt("count", 1)
                var content = json.getString("content")
                val formatBarcode = json.optInt("format_barcode", 0)

                val connectedDevice = this@BLEBluetoothPlugin.connectedDevice
                if (connectedDevice == null) {
                    // Code 1001 tells the JS side that no device is connected. The same code is
                    // used when a connection exists but is not IS_CONNECTED.
                    cb.errorWithCode("设备未连接", 1001)
                    return@launch
                }

                if (connectedDevice.connectState() != IBluetoothManager.ConnectState.IS_CONNECTED) {
                    cb.errorWithCode("设备未连接", 1001)
                    return@launch
                }

                // Makes sure the content ends in CRLF. For example, "ABC" becomes "ABC\r\n",
                // "ABC\r\n" is left as is, and "ABC\n" becomes "ABC\n\r\n".
                if (!content.endsWith("\r\n")) {
                    content = content + "\r\n"
                    log("打印content末尾添加换行")
                }

                log("Plugin doPrint ,content size:" + content.length)

                connectedDevice.write(
                    PrintContentFormatter.format(
                        content,
                        formatBarcode == 1
                    ),
                    count,
                    object : IBluetoothManager.WriteCallback {
                        // status 1 means started and status 2 means written. Both are sent with
                        // keepCallback, so the JS handler stays registered.
                        override fun onStart() {
                            val result = JsResult.of(jsonObjectOf("status" to 1))
                            result.setKeepCallback(true)
                            cb.send(result)
                        }

                        override fun onWriteFail(code: Int, msg: String, t: Throwable) {
                            cb.error(msg)
                        }

                        override fun onWriteSuccess() {
                            // Moves the send onto the main thread through a fresh MainScope rather
                            // than the plugin's scope.
                            MainScope().launch {
                                val result = JsResult.of(jsonObjectOf("status" to 2))
                                result.setKeepCallback(true)
                                cb.send(result)
                            }
                        }
                    },
                )
            } catch (ex: PluginException) {
                ex.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private suspend fun doDisconnect(
        manager: IBluetoothManager,
        cb: JsCallBack,
    ) {
        // connectedDevice stays set. connectDevice treats a same-device entry in UN_CONNECT state
        // as reconnectable.
        connectedDevice?.disconnect()
        // Replies success at once, without waiting for the disconnect, and also when nothing was
        // connected.
        cb.successJson(jsonObjectOf())
    }

    private suspend fun startReadWeight(
        manager: IBluetoothManager,
        cb: JsCallBack,
    ) {
        val device = connectedDevice
        if (null == device) {
            cb.error("设备未连接")
            return
        }

        // Reads are started only on a live connection. A stale connectedDevice is answered with
        // the same "not connected" error as a missing one.
        if (device.connectState() != IBluetoothManager.ConnectState.IS_CONNECTED) {
            cb.error("设备未连接")
            return
        }

        device.startRead(
            object : IBluetoothManager.ReadCallback {
                override fun onRead(byteArray: ByteArray, dataOri: ByteArray) {
                    // The bytes are decoded as UTF-8 with CR and LF removed, so "12.5\r\n" becomes
                    // "12.5". dataOri is shown as signed values; for example, bytes 0x31 and 0xFF
                    // give " 49 , -1 ,".
                    val originText = byteArray.toString(Charsets.UTF_8)
                    log("read weight : " + originText)
                    val formatText =
                        originText.replace("\r", "").replace("\n", "")

                    val sb = StringBuilder()
                    dataOri.forEach {
                        sb.append(" " + it.toInt() + " ,")
                    }

                    // Each reading is sent as status 1 with keepCallback, so one JS callback
                    // receives every reading.
                    val result = JsResult.of(jsonObjectOf("data" to formatText, "status" to 1, "byt_array_text" to sb.toString()))
                    result.setKeepCallback(true)
                    cb.send(result)
                }

                // Read failures are only logged; the JS callback hears nothing.
                override fun onReadFail(errCode: Int, msg: String?, error: BluetoothException) {
                    log("onReadFail , code:" + errCode + " , msg: " + msg)
                }
            },
        )
    }

    private suspend fun stopReadFromDevice(
        manager: IBluetoothManager,
        cb: JsCallBack,
    ) {
        // Unlike startReadWeight, the connection state is not checked before stopRead.
        val device = connectedDevice
        if (null == device) {
            cb.error("设备未连接")
            return
        }

        device.stopRead()
        cb.successJson(jsonObjectOf())
    }

    private suspend fun connectDevice(
        json: JSONObject,
        manager: IBluetoothManager,
        cb: JsCallBack       ,
    ) {
        // getString throws when name or deviceId is missing; wrapWithWorker reports that as its
        // generic error.
        val name = json.getString("name")

        val deviceId = json.getString("deviceId")

        val type =
            json.optString("type", "print")
        // 对应的设备已连接，直接回调
        val connectedDevie = connectedDevice
        if (connectedDevie != null) {
            val isSame = connectedDevie.deviceInfo().isSame(name, deviceId)
            if (isSame) {
                // A matching device in any state other than UN_CONNECT is rejected. A matching
                // device in UN_CONNECT is dropped here and connected again below.
                if (connectedDevie.connectState() != IBluetoothManager.ConnectState.UN_CONNECT) {
                    cb.error("设备已连接")
                    return
                }
                // 出现断开连接的状况，就可以触发重连，清除当前连接的设备
                connectedDevice = null
            } else {
                // 不是同一个设备，上个连接断开，尝试新设备的连接
                connectedDevie.disconnect() // 断开上个连接
                connectedDevice = null // 清除上个连接
            }
        }

        // Step1 : 从扫描到的设备中找到
        // Step2 : 从 remote device 中找到
        var device = manager.findDevice(name, deviceId)
        // The manager's own lookup comes first. If it finds nothing, a well-formed MAC address is
        // used to build the device directly from the adapter.
        if (null == device) {
            log("not find device :" + name + "from scan result ")
            // 从 remote device 再找一次
            if (BluetoothAdapter.checkBluetoothAddress(deviceId)) {
                // checkBluetoothAddress runs first because getRemoteDevice throws
                // IllegalArgumentException on a malformed address.
                val remoteDevice = bluetoothAdapter!!.getRemoteDevice(deviceId)
                device = BluetoothDeviceWrapper(remoteDevice)
                log("find device from remote device")
            }
        }

        if (null == device) {
            log("not find device from remote device!!!")
            cb.error("没找到设备")
            return
        } else {
            // connectedDevice is set as soon as connect returns, so later calls may see it before
            // it reaches IS_CONNECTED and must check connectState.
            connectedDevice = manager.connect(device, 1, JsConnectCallback(cb))
        }

        // Success is sent once connect has returned, whatever state the new connection is in at
        // that moment.
        cb.success("{}")
    }
}
