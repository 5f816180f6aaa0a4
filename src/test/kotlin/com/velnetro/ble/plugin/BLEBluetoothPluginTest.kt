/*
 * Tests the Bluetooth plugin through the page bridge, in BLE mode (version "v2") and classic mode
 * ("v1"). RecordingWebView records every loadUrl, so every answer sent for one callback id can be
 * read back, including repeated ones. call() sends a handler with a fresh id and idles the main
 * looper. answers() parses the recorded scripts. waitFor keeps idling until background threads
 * have answered. open() grants location, enables the adapter, opens the page and initialises the
 * plugin. connectPrinter adds a connected GATT with an eee0 service holding one write-and-notify
 * characteristic.
 */
package com.velnetro.ble.plugin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import com.velnetro.ble.BleBluetoothManager
import com.velnetro.ble.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import testutil.Page
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/** Keeps every script loaded into the page, so each of several answers to one call can be read. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    public override fun loadUrl(url: String) {
        // Records before delegating, so the normal WebView shadow behaviour is kept.
        scripts += url
        super.loadUrl(url)
    }

    companion object {
        /**
         * A static list shared across tests and emptied in clearScripts before each one.
         */
        val scripts = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BLEBluetoothPluginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private lateinit var page: Page
    private var nextId = 0

    @Before
    fun clearScripts() = RecordingWebView.scripts.clear()

    /** Calls a handler as the page does; returns the callback id its answers carry. */
    private fun call(handler: String, args: String = "{}"): String {
        // Ids run bl0, bl1 and so on, unique within one test instance.
        val id = "bl${nextId++}"
        page.api.callHandler(handler, id, args)
        ShadowLooper.idleMainLooper()
        return id
    }

    /** The answers loaded for id so far, each as [status, data, keep]. */
    private fun answers(id: String): List<JSONArray> {
        // In each parsed array, index 0 is the callback id, 1 the status, 2 the data as a JSON
        // string, and 3 the keep flag.
        val prefix = "javascript:kmbridge._handleCallBackFromNative("
        return RecordingWebView.scripts.filter { it.startsWith(prefix) }
            .map { JSONArray("[" + it.removePrefix(prefix).removeSuffix(");") + "]") }
            .filter { it.getString(0) == id }
    }

    private fun data(id: String) = answers(id).map { JSONObject(it.getString(2)) }

    private fun msg(id: String) = data(id).single().getString("msg")

    /** Runs the main looper until id has n answers (the device's threads answer in the background). */
    private fun waitFor(id: String, n: Int, device: () -> Unit = {}) {
        // Gives the background threads five seconds. On failure, the assertion message lists the
        // answers that did arrive.
        val end = System.currentTimeMillis() + 5000
        while (answers(id).size < n && System.currentTimeMillis() < end) {
            device()
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        assertEquals(answers(id).toString(), n, answers(id).size)
    }

    private fun open(version: String, device: String, name: String): BluetoothDevice {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        page = Page.open()
        // A single answer with status 1 means init succeeded.
        assertEquals(1, answers(call("bl_init", """{"version":"$version"}""")).single().getInt(1))
        return adapter.getRemoteDevice(device).also { shadowOf(it).setName(name) }
    }

    /**
     * Adds name and deviceId from the device, and any extra pairs go into the same JSON object.
     */
    private fun args(device: BluetoothDevice, vararg pairs: Pair<String, String>) =
        JSONObject(mapOf("name" to device.name, "deviceId" to device.address) + pairs).toString()

    /** A connected BLE printer with the "eee0" print service, its write and notify characteristic. */
    private fun connectPrinter(): Triple<BluetoothDevice, BluetoothGatt, BluetoothGattCharacteristic> {
        val printer = open("v2", "00:11:22:AA:BB:CC", "Printer")
        val characteristic = BluetoothGattCharacteristic(
            UUID.fromString("0000eee1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0
        )
        // The service exists only to own the characteristic, so characteristic.service refers to
        // it when the GATT is given it.
        BluetoothGattService(UUID.fromString("0000eee0-0000-1000-8000-00805f9b34fb"), 0).addCharacteristic(characteristic)
        call("bl_connect", args(printer))
        // Takes the last GATT because each bl_connect opens a new one.
        val gatt = shadowOf(printer).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(characteristic.service)
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        // Reports the link as up, so the plugin goes on to discover the service added above.
        shadowOf(gatt).notifyConnection(printer.address)
        ShadowLooper.idleMainLooper()
        return Triple(printer, gatt, characteristic)
    }

    @Test
    fun initAnswersSuccessOrWhyNot() {
        // With no Bluetooth support, init answers an error message straight away.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        page = Page.open()
        assertEquals("设备上没有发现有蓝牙设备", msg(call("bl_init", """{"version":"v1"}""")))

        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        page = Page.open()
        val refused = call("bl_init", """{"version":"v1"}""")
        // Location was not granted, so init requests it. Denying it produces the permission
        // message as init's answer.
        val request = shadowOf(page.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertEquals("使用蓝牙功能需要先授予App相应权限", msg(refused))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With permission but the adapter off, init fails. Until an init succeeds,
        // bl_get_scan_devices answers that the plugin is not initialised.
        assertEquals("蓝牙没有打开，请先打开蓝牙", msg(call("bl_init", """{"version":"v1"}""")))
        shadowOf(adapter).setEnabled(true)
        assertEquals("蓝牙插件未初始化", msg(call("bl_get_scan_devices")))
        assertEquals(1, answers(call("bl_init", """{"version":"v1"}""")).single().getInt(1))
        assertEquals(1, answers(call("bl_get_scan_devices")).single().getInt(1))
    }

    @Test
    fun bleScanReportsEachNamedDeviceOnceAndStops() {
        val printer = open("v2", "00:11:22:AA:BB:CC", "Printer")
        val found = call("bl_on_device_found")
        val scan = call("bl_start_scan")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val nameless = adapter.getRemoteDevice("00:11:22:AA:BB:CD")
        // The printer is reported twice and a device with no name once. The listener should see
        // only one "Printer".
        for (device in listOf(printer, printer, nameless)) {
            scanner.scanCallbacks.single().onScanResult(1, ScanResult(device, null, -50, 0))
        }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Printer"), data(found).map { it.getString("name") })
        val listed = JSONArray(msg(call("bl_get_scan_devices"))).getJSONObject(0)
        assertEquals("Printer/00:11:22:AA:BB:CC", listed.getString("name") + "/" + listed.getString("deviceId"))
        call("bl_stop_scan")
        // Stopping the scan removes the scan callback from the scanner.
        assertTrue(scanner.scanCallbacks.isEmpty())
        // scan_status on start (kept for more answers) and again when the scan ends
        assertEquals(listOf(1, 1), data(scan).map { it.getInt("scan_status") })
        // Index 3 is the keep flag: 1 on the start answer so the page keeps the callback, 0 on the
        // final one.
        assertEquals(listOf(1, 0), answers(scan).map { it.getInt(3) })
    }

    @Test
    fun bleConnectReportsStatesRemembersDeviceAndReconnectsAfterDrop() {
        val printer = open("v2", "00:11:22:AA:BB:CC", "Printer")
        call("bl_on_device_found")
        call("bl_start_scan")
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(printer, null, -50, 0))
        call("bl_stop_scan")
        val state = call("bl_on_connect_state_changed")
        val connect = call("bl_connect", args(printer))
        val gatt = shadowOf(printer).bluetoothGatts.single()
        shadowOf(gatt).notifyConnection(printer.address)
        ShadowLooper.idleMainLooper()
        // connected codes to the listener: 0 connecting, 1 connected; the connect callback: status 1, then 2
        assertEquals(listOf(0, 1), data(state).map { it.getInt("connected") })
        assertEquals(listOf(1, 2), data(connect).filter { it.has("status") }.map { it.getInt("status") })
        val history = data(call("bl_get_history_device")).single()
        assertEquals("Printer 00:11:22:AA:BB:CC 1", "${history.getString("name")} ${history.getString("deviceId")} ${history.getInt("connect_status")}")

        shadowOf(gatt).notifyDisconnection(printer.address)
        ShadowLooper.idleMainLooper()
        assertEquals(2, data(state).last().getInt("connected"))
        // After the drop, the connect callback's last status is 4.
        assertEquals(4, data(connect).last().getInt("status"))
        assertEquals(0, data(call("bl_get_history_device")).single().getInt("connect_status"))

        call("bl_connect", args(printer))
        // Reconnecting opens a second GATT instead of reusing the first one.
        assertEquals(2, shadowOf(printer).bluetoothGatts.size)
        shadowOf(shadowOf(printer).bluetoothGatts[1]).notifyConnection(printer.address)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(0, 1, 2, 0, 1), data(state).map { it.getInt("connected") })
    }

    @Test
    fun blePrintSendsGb2312In20ByteChunksAndRefusesWhenDisconnected() {
        val (printer, gatt, _) = connectPrinter()
        // The printer answers each write later, as a real one does (the shadow answers inside the write call).
        val written = mutableListOf<ByteArray>()
        // Holds the last write's answer until waitFor runs it on its next loop. The next chunk is
        // then written only after the previous one is answered.
        val answer = AtomicReference(Runnable {})
        val gattCallback = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt?, c: BluetoothGattCharacteristic, status: Int) {
                written += c.value.copyOf()
                answer.set(Runnable { gattCallback.onCharacteristicWrite(g, c, status) })
            }

            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) =
                gattCallback.onConnectionStateChange(g, status, state)
        })
        val content = "打印测试:" + "0123456789".repeat(3) + "ABCDEF"
        val print = call("bl_print", args(printer, "content" to content))
        waitFor(print, 2) { answer.get().run() }
        assertEquals(listOf(1, 2), data(print).map { it.getInt("status") })
        // In GB2312 the four Chinese characters take 2 bytes each, so with the colon, 30 digits
        // and 6 letters the content is 45 bytes. In 20-byte chunks that gives 20, 20 and 5.
        assertEquals(listOf(20, 20, 5), written.map { it.size })
        assertArrayEquals(content.toByteArray(charset("GB2312")), written.reduce { all, chunk -> all + chunk })

        call("bl_disconnect")
        assertTrue(shadowOf(gatt).isClosed)
        val refused = data(call("bl_print", args(printer, "content" to content))).single()
        // After bl_disconnect closes the GATT, printing is refused with code 1001.
        assertEquals("设备未连接 1001", refused.getString("msg") + " " + refused.getInt("code"))
    }

    @Test
    fun bleReadWeightDeliversNotificationsUntilStoppedAndReleaseClosesLink() {
        val (_, gatt, characteristic) = connectPrinter()
        val read = call("bl_read_weight")
        fun notify(value: String) {
            // Sets the value and calls the changed callback directly, as a notification from the
            // device would.
            characteristic.value = value.toByteArray()
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
            ShadowLooper.idleMainLooper()
        }
        notify("12.50kg")
        call("bl_stop_read")
        notify("13.00kg")
        // The value sent after bl_stop_read is not delivered.
        assertEquals(listOf("12.50kg"), data(read).map { it.getString("data") })

        call("bl_release")
        assertTrue(shadowOf(gatt).isClosed)
        // bl_release closes the link and also leaves the plugin uninitialised.
        assertEquals("蓝牙插件未初始化", msg(call("bl_get_scan_devices")))
    }

    @Test
    fun classicScanConnectPrintReadAndDisconnect() {
        val scale = open("v1", "00:11:22:AA:BB:CE", "Scale")
        val found = call("bl_on_device_found")
        call("bl_start_scan")
        assertTrue(adapter.isDiscovering)
        // The same device is found twice by broadcast but reported once.
        repeat(2) { app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale)) }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Scale"), data(found).map { it.getString("name") })
        call("bl_stop_scan")
        assertFalse(adapter.isDiscovering)

        val state = call("bl_on_connect_state_changed")
        call("bl_connect", args(scale))
        // Waits for the connecting and connected answers before using the socket.
        waitFor(state, 2)
        // the shadow hands every caller the same socket: the one the bridge connected
        val socket = scale.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val print = call("bl_print", args(scale, "content" to "称重ABC"))
        waitFor(print, 2)
        val sink = shadowOf(socket).outputStreamSink
        // Reads everything waiting in the socket's output sink and compares it with the GB2312
        // bytes of the content.
        assertArrayEquals("称重ABC".toByteArray(charset("GB2312")), ByteArray(sink.available()).also { sink.read(it) })

        val read = call("bl_read_weight")
        // the connector reads once more than 40 bytes wait; the value sits between the first two "\r\n"
        shadowOf(socket).inputStreamFeeder.write("\r\n12.50kg\r\n".padEnd(41).toByteArray())
        waitFor(read, 1)
        assertEquals("12.50kg", data(read).single().getString("data"))

        call("bl_disconnect")
        waitFor(state, 3)
        assertEquals(listOf(0, 1, 2), data(state).map { it.getInt("connected") })
        // Disconnecting closes the socket, and the listener ends with 2 for disconnected.
        assertFalse(socket.isConnected)
    }

    @Test
    fun classicReleaseUnregistersItsReceivers() {
        open("v1", "00:11:22:AA:BB:CE", "Scale")
        call("bl_release")
        // no scan ran, so releasing must not leave the manager's receiver nor a new scanner's behind
        val left = shadowOf(app).registeredReceivers.map { it.broadcastReceiver.javaClass.name }
        // Only receivers from the plugin's classic package are counted, so receivers of other
        // components do not matter.
        assertEquals(emptyList<String>(), left.filter { it.startsWith("com.velnetro.ble.v15.") })
    }

    @Test
    fun classicDisconnectWhileConnectingClosesTheLink() {
        val scale = open("v1", "00:11:22:AA:BB:CE", "Scale")
        val state = call("bl_on_connect_state_changed")
        // both calls come before the socket's connect can finish
        page.api.callHandler("bl_connect", "c", args(scale))
        // Both calls go out with no idling in between, so the disconnect arrives while the connect
        // is still pending.
        page.api.callHandler("bl_disconnect", "d", "{}")
        waitFor(state, 2)
        // The listener sees connecting, then disconnected, with no connected answer in between.
        assertEquals(listOf(0, 2), data(state).map { it.getInt("connected") })
        assertFalse(scale.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected)
    }

    @Test
    fun bleWriteTakesAQuickAnswerAndBusKeepsEveryValue() {
        val bus = EventBus.create<Int>()
        val got = mutableListOf<Int>()
        bus.addObserver { got += it }
        bus.publish(1)
        bus.publish(2)
        ShadowLooper.idleMainLooper()
        // Both values arrive in order after the main looper runs, so the second publish does not
        // replace the first.
        assertEquals(listOf(1, 2), got)

        // the shadow answers each write inside the write call, before the writer could wait for it
        val (printer, _, _) = connectPrinter()
        val print = call("bl_print", args(printer, "content" to "ABC"))
        waitFor(print, 2)
        // Status is read with optInt, so an answer without a status would show up as 0 in the
        // list.
        assertEquals(listOf(1, 2), data(print).map { it.optInt("status") })
    }

    @Test
    fun bleInitOnGrantConnectMapsAndSingleAnswers() {
        shadowOf(adapter).setEnabled(true)
        page = Page.open()
        val init = call("bl_init", """{"version":"v2"}""")
        val request = shadowOf(page.activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        ShadowLooper.idleMainLooper()
        // Granting the requested permission finishes init with a single success answer.
        assertEquals(listOf(1), answers(init).map { it.getInt(1) })
        assertEquals(1, answers(call("bl_get_scan_devices")).single().getInt(1))

        val plugin = page.activity.getWebCore().pluginManager.getPlugin("bluetooth") as BLEBluetoothPlugin
        fun bridges(field: String) = BleBluetoothManager::class.java.getDeclaredField(field)
            .also { it.isAccessible = true }.get(plugin.manager) as Map<*, *>
        val printer = adapter.getRemoteDevice("00:11:22:AA:BB:CC")
        call("bl_connect", args(printer))
        // No connection has been reported yet, so the printer is only in connectingBridges.
        assertEquals("[00:11:22:AA:BB:CC] []", "${bridges("connectingBridges").keys} ${bridges("connectedBridges").keys}")

        // neither scanned nor a valid address: only the error
        val unknown = call("bl_connect", """{"name":"X","deviceId":"00:11:22:aa:bb:cd"}""")
        assertEquals(listOf(-1), answers(unknown).map { it.getInt(1) })
    }

    @Test
    fun bleStopReadIsAnswered() {
        connectPrinter()
        call("bl_read_weight")
        // bl_stop_read answers once with status 1.
        assertEquals(listOf(1), answers(call("bl_stop_read")).map { it.getInt(1) })
    }

    @Test
    fun bleReadWeightAnswersWhenNothingNotifies() {
        val printer = open("v2", "00:11:22:AA:BB:CC", "Printer")
        val service = BluetoothGattService(UUID.fromString("0000eee0-0000-1000-8000-00805f9b34fb"), 0)
        // The characteristic can only be written, not notify, so bl_read_weight answers with the
        // failure message.
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("0000eee1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        call("bl_connect", args(printer))
        val gatt = shadowOf(printer).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(printer.address)
        ShadowLooper.idleMainLooper()
        assertEquals("失败读取设备数据", msg(call("bl_read_weight")))
    }
}
