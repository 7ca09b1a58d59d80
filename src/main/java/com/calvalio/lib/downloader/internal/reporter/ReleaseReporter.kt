/*
 * Turns download results and high-energy events into string maps and sends them through
 * DownloadRuntime.reportEvent under two event IDs, one for each kind. trackResult skips
 * block-level specs, and it sends tasks with a blank URL to the high-energy tracker instead of
 * reporting them. trackEvent merges caller extras with task fields.
 */
package com.calvalio.lib.downloader.internal.reporter

import androidx.collection.ArrayMap
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.spec.BlockSpec
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.trackers.HighEnergyTracker
import com.calvalio.lib.downloader.internal.util.Md5Util
import java.io.File
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException

private const val REPORT_EVENT_ID = "infra.downloader.rate"
private const val EVENT_HIGH_ENERGY = "infra.downloader.event.tracker"

class ReleaseReporter : DownloadReporter {
    /**
     * Created only on first use, which here happens only when a task with a blank URL reaches
     * trackResult.
     */
    private val highEnergyTracker: HighEnergyTracker by lazy { HighEnergyTracker() }

    override fun trackResult(spec: TaskSpec, result: DownloadReporter.Result) {
        super.trackResult(spec, result)
        // BlockSpec is a kind of TaskSpec, so this check keeps block-level specs from producing
        // their own result report.
        if (spec is BlockSpec) return
        if (spec.url.isEmpty() || spec.url.isBlank()) {
            logW("Invalid download task, url is empty!")
            highEnergyTracker.trackEmptyTask(spec)
            return
        }
        val params = HashMap<String, String>()
        params["fileName"] = spec.fileName
        params["fileUrl"] = spec.url
        params["retry"] = "${result.retryCount}"
        params["filePath"] = "${spec.dir}${File.separator}${spec.fileName}"
        // A null code collection becomes an empty string; a list of 404 and 500 becomes "404,500".
        params["errorCodes"] = "${result.errorCodes?.joinToString(",") ?: ""}"
        params["httpCodes"] = "${result.httpCodes?.joinToString(",") ?: ""}"
        params["success"] = if (result.success) "1" else "0"
        params["sourceType"] = "${spec.sourceType}"
        // A null downloadSize is written as the text "null", because string templates print null
        // that way.
        params["downloadSize"] = "${result.downloadSize}"
        params["downloadTime"] = "${result.downloadTime}"
        // Hashes the destination file at the time of reporting, so the value reflects the file as
        // it is on disk at that moment.
        params["resultMD5"] = Md5Util.md5(spec.destFile)
        params["rid"] = spec.rid
        // Throwable text is attached only for failures, even if a successful result carries one.
        if (!result.success) {
            result.throwable?.let { params["throwable"] = "$it" }
        }
        spec.tag?.let { params["tag"] = it }
        spec.md5?.let { params["md5"] = it }
        result.acceptMsg?.let { params["acceptMsg"] = it }
        spec.serverAddress?.let { params["bfsServerAdress"] = it }
        spec.contentMd5?.let { params["contentMD5"] = it }
        spec.useContentMD5?.let { params["useContentMD5"] = if (it) "1" else "0" }
        DownloadRuntime.reportEvent(REPORT_EVENT_ID, params)
    }

    override fun trackEvent(event: HighEnergy, spec: TaskSpec, extra: Map<String, String>?) {
        super.trackEvent(event, spec, extra)
        // Extras go in first, so the fixed keys below overwrite any extra with the same name, such
        // as an extra "url".
        val params = ArrayMap<String, String?>()
        extra?.let {
            params.putAll(it)
        }
        params["event"] = "${event.event}"
        params["description"] = event.msg
        params["tag"] = spec.tag
        params["url"] = spec.url
        params["path"] = "${spec.dir}${File.separator}${spec.fileName}"
        params["size"] = "${spec.totalSize}"
        params["length"] = "${spec.currentLength}"
        params["md5"] = spec.md5
        // Tag and md5 may be null; they are passed on as null values
        @Suppress("UNCHECKED_CAST")
        val eventParams = params as Map<String, String>
        DownloadRuntime.reportEvent(EVENT_HIGH_ENERGY, eventParams)
    }

    private fun getServerIp(urlString: String?): String {
        if (urlString.isNullOrEmpty()) {
            return ""
        }
        return try {
            val url = URL(urlString)
            val hostName = url.host
            val inetAddress = InetAddress.getByName(hostName)
            val ipAddress = inetAddress.hostAddress
            ipAddress
        } catch (e: MalformedURLException) {
            ""
        } catch (e: UnknownHostException) {
            ""
        }
    }
}
