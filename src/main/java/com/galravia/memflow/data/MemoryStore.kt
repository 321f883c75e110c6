package com.galravia.memflow.data

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for this file, as DataStore requires.
 */
private val Context.memFlowDataStore by preferencesDataStore(name = "memflow_store")

private const val DefaultCardCreator = "Sample-Author"
