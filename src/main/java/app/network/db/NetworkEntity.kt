/*
 * One row of the network_entity table, holding a single HTTP exchange as filled in by
 * NetworkLoggerInterceptor; bodies and headers are stored as strings.
 */
package app.network.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "network_entity")
class NetworkEntity : Serializable {
    /**
     * Left at 0 so Room assigns a new id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id = 0

    /**
     * Set from the response status code.
     */
    @ColumnInfo(name = "request_code")
    var requestCode = 0

    /**
     * Taken from the response Content-Length; -1 when the length is unknown.
     */
    @ColumnInfo(name = "response_size")
    var responseSize: Long = 0

    @ColumnInfo(name = "start_time")
    var startTime: Long = 0

    /**
     * responseReceivedAt - requestSendAt
     */
    @ColumnInfo(name = "duration")
    var duration: Long = 0L

    @ColumnInfo(name = "url")
    var url: String = ""

    @ColumnInfo(name = "method")
    var method = ""

    @ColumnInfo(name = "request_body")
    var requestBody: String=""

    @ColumnInfo(name = "response_body")
    var responseBody: String=""

    @ColumnInfo(name = "header")
    var header: String = ""

    @ColumnInfo(name = "response_header")
    var responseHeader: String = ""

    @ColumnInfo(name = "extra")
    var extra: String = ""
}
