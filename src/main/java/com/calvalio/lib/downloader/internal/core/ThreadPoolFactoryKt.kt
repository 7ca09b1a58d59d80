@file:JvmName("ThreadPoolFactoryKt")

package com.calvalio.lib.downloader.internal.core

internal val CPU_COUNT= Runtime.getRuntime().availableProcessors()

/**
 * Four per core: 8 cores give 32.
 */
internal val DEFAULT_SINGLE_COUNT = CPU_COUNT * 4

/**
 * The two bounds are equal, so this is always 5 whatever the core count.
 */
internal val DEFAULT_MULTI_COUNT = (CPU_COUNT).coerceAtMost(5).coerceAtLeast(5)
