/* Page side of the native bridge. The native side is android_bridge (engine.webview.SystemNativeApi). */
(function () {
    if (window.kmbridge) {
        return;
    }
    var callbacks = {};
    var handlers = {};
    var nextId = 1;

    function keep(success, fail) {
        var id = 'cb_' + (nextId++) + '_' + new Date().getTime();
        callbacks[id] = { success: success, fail: fail };
        return id;
    }

    function parse(data) {
        try {
            return JSON.parse(data);
        } catch (e) {
            return data;
        }
    }

    window.kmbridge = {
        /* calls action of a native plugin (service) with an array of arguments */
        exec: function (service, action, args, success, fail) {
            var id = keep(success, fail);
            return android_bridge.exec(service, action, id, JSON.stringify(args || []));
        },
        /* calls a native handler with an object of arguments */
        callHandler: function (name, args, success, fail) {
            android_bridge.callHandler(name, keep(success, fail), JSON.stringify(args || {}));
        },
        /* a handler the native side calls by name (app links, key events ...) */
        registerHandler: function (name, handler) {
            handlers[name] = handler;
        },
        /* native answer to an exec or callHandler: status 1 success, else failure; handled 1 marks a result that more
           will follow. A call may be answered more than once (progress, scans, connect states), so callbacks stay. */
        _handleCallBackFromNative: function (callbackId, status, data, handled) {
            var cb = callbacks[callbackId];
            var fn = cb && (status == 1 ? cb.success : cb.fail);
            if (typeof fn === 'function') {
                fn(parse(data), status, handled == 1);
            }
        },
        /* native call of a page handler */
        _callJsHandlerFromNative: function (name, data, callbackId) {
            var handler = handlers[name];
            if (typeof handler === 'function') {
                handler(parse(data), callbackId);
            }
        }
    };
    document.dispatchEvent(new Event('kmbridgeready'));
})();
