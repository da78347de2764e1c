/*
 * Supplies one shared IptvRepository per process, and settings built on its LocalStore.
 */
package com.personal.auroraiptv.data.repository

import android.content.Context
import com.personal.auroraiptv.data.api.XtreamApiClient
import com.personal.auroraiptv.data.local.LocalStore

object RepositoryProvider {
    @Volatile
    private var repository: IptvRepository? = null

    fun get(context: Context): IptvRepository = repository ?: synchronized(this) {
        repository ?: IptvRepository(
            apiClient = XtreamApiClient(),
            localStore = LocalStore(context.applicationContext, context.applicationContext.cacheDir),
        ).also { repository = it }
    }

    /**
     * Builds a new SettingsRepository on each call, always over the singleton's LocalStore.
     */
    fun getSettings(context: Context): SettingsRepository {
        val repo = get(context)
        return SettingsRepository(repo.localStore)
    }
}
