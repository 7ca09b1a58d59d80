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
    private val highEnergyTracker: HighEnergyTracker by lazy { HighEnergyTracker() }

    override fun trackResult(spec: TaskSpec, result: DownloadReporter.Result) {
        super.trackResult(spec, result)
        // BlockSpec results are never reported.
        if (spec is BlockSpec) return
        // A blank URL (isBlank also covers empty) goes to the high-energy tracker instead of a
        // result report.
        if (spec.url.isEmpty() || spec.url.isBlank()) {
            logW("Invalid download task, url is empty!")
            highEnergyTracker.trackEmptyTask(spec)
            return
        }
        val map1 = HashMap<String, String>()
        map1["fileName"] = spec.fileName
        map1["fileUrl"] = spec.url
        map1["retry"] = "${result.retryCount}"
        map1["filePath"] = "${spec.dir}${File.separator}${spec.fileName}"
        // A missing code list is sent as "", but a null downloadSize below is sent as the text
        // "null".
        map1["errorCodes"] = "${result.errorCodes?.joinToString(",") ?: ""}"
        map1["httpCodes"] = "${result.httpCodes?.joinToString(",") ?: ""}"
        map1["success"] = if (result.success) "1" else "0"
        map1["sourceType"] = "${spec.sourceType}"
        map1["downloadSize"] = "${result.downloadSize}"
        map1["downloadTime"] = "${result.downloadTime}"
        // MD5 of the destination file as it is now, sent next to the expected md5 and contentMD5
        // added below.
        map1["resultMD5"] = Md5Util.md5(spec.destFile)
        map1["rid"] = spec.rid
        if (!result.success) {
            result.throwable?.let { map1["throwable"] = "$it" }
        }
        // Optional fields are added only when non-null, so this map never holds null values.
        spec.tag?.let { map1["tag"] = it }
        spec.md5?.let { map1["md5"] = it }
        result.acceptMsg?.let { map1["acceptMsg"] = it }
        // The key is sent exactly as spelled here.
        spec.serverAddress?.let { map1["bfsServerAdress"] = it }
        spec.contentMd5?.let { map1["contentMD5"] = it }
        spec.useContentMD5?.let { map1["useContentMD5"] = if (it) "1" else "0" }
        DownloadRuntime.reportEvent(REPORT_EVENT_ID, map1 as Map<String, String>)
    }

    override fun trackEvent(event: HighEnergy, spec: TaskSpec, extra: Map<String, String>?) {
        super.trackEvent(event, spec, extra)
        val map1 = ArrayMap<String, String?>()
        // Extras go in first, so fixed keys such as "event" or "url" overwrite any same-named
        // extra.
        extra?.let {
            map1.putAll(it)
        }
        map1["event"] = "${event.event}"
        map1["description"] = event.msg
        map1["tag"] = spec.tag
        map1["url"] = spec.url
        map1["path"] = "${spec.dir}${File.separator}${spec.fileName}"
        map1["size"] = "${spec.totalSize}"
        map1["length"] = "${spec.currentLength}"
        map1["md5"] = spec.md5
        // Tag and md5 may be null; they are passed on as null values
        @Suppress("UNCHECKED_CAST")
        val osMetaData = map1 as Map<String, String>
        DownloadRuntime.reportEvent(EVENT_HIGH_ENERGY, osMetaData)
    }

    /**
     * Returns "" for a null or empty string, a malformed URL or an unresolvable host. getByName
     * may block on a DNS lookup.
     */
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
