package com.altanex.comic.data

import java.net.URI
import java.util.Locale

internal object ServerUrlPolicy {
    fun initialUrl(saved: String, bundled: String, debug: Boolean): String = when {
        // A blank saved value yields "" in debug. In release an empty result fails instead.
        debug -> normalize(saved, debug = true)
        else -> normalize(bundled, debug = false).also {
            require(it.isNotBlank()) { "正式版尚未配置服务地址，请安装正确的正式版本" }
        }
    }

    fun configuredUrl(value: String, bundled: String, debug: Boolean): String {
        val normalized = normalize(value, debug)
        // Release accepts only a value that normalizes to the bundled address, so a blank value is
        // rejected too.
        require(debug || normalized == initialUrl("", bundled, debug = false)) { "正式版不能更换服务地址或进入离线演示" }
        return normalized
    }

    fun normalize(value: String, debug: Boolean): String {
        val clean = value.trim().trimEnd('/')
        if (clean.isEmpty()) return ""
        val uri = runCatching { URI(clean) }.getOrElse { throw IllegalArgumentException("请输入有效的后台服务地址") }
        require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null && (uri.path ?: "").isEmpty()) {
            "请输入不带账号、路径或参数的服务地址"
        }
        require(uri.port == -1 || uri.port in 1..65535) { "服务端口须为1至65535" }
        val scheme = (uri.scheme ?: "").lowercase()
        val host = uri.host.lowercase()
        require(scheme == "https" || (debug && scheme == "http" && host in setOf("10.0.2.2", "127.0.0.1", "localhost"))) {
            "正式服务必须使用 HTTPS；本机调试可用 http://10.0.2.2:8088"
        }
        return URI(scheme, null, host, uri.port, null, null, null).toASCIIString()
    }

    fun apiUri(base: String, path: String, debug: Boolean): URI {
        val root = normalize(base, debug)
        require(root.isNotBlank()) { "请先填写后台地址" }
        require(path.startsWith("/api/")) { "接口路径无效" }
        val result = runCatching { URI(root + path) }.getOrElse { throw IllegalArgumentException("接口路径无效") }
        // If normalize() changes the raw path, the path held "." or ".." segments, so "/api/../x"
        // is rejected.
        require(result.fragment == null && result.normalize().rawPath == result.rawPath) { "接口路径不能包含片段或目录跳转" }
        return result
    }
}
