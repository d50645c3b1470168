package com.dalnevex.bible

import android.app.Application

/**
 * Custom Application 类。
 * 用于在应用进程启动时初始化后端客户端。
 */
class BibleApplication : Application() {
    /**
     * Runs once per process before any activity, so client is ready early.
     */
    override fun onCreate() {
        super.onCreate()
        // 将 Application 作为 Context 传入后端客户端单例
        BibleBackendClient.init(this)
    }
}
