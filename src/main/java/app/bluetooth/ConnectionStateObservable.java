/*
 * Lets callers add and remove androidx lifecycle Observer<Boolean> instances that watch a
 * connection-state flag.
 */
package app.bluetooth;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

public interface ConnectionStateObservable {

    /**
     * 添加连接状态观察者
     * @param observer
     */
    void addObserver(@NonNull Observer<Boolean> observer);

    /**
     * 移除连接状态观察者
     * @param observer
     */
    void removeObserver(@NonNull Observer<Boolean> observer);
}
