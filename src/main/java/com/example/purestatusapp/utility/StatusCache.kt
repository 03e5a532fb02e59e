package com.example.purestatusapp.utility

/**
 * The hand-off from the editor to CompressActivity: the prebuilt FFmpeg commands, their output
 * paths and durations (ms) for the 30 s and the 60 s slices, and the source path of each slice.
 */
object StatusCache {
    private var commands30: ArrayList<String> = arrayListOf()
    private var outputs30: ArrayList<String> = arrayListOf()
    private var durations30: List<Long> = emptyList()
    private var commands60: ArrayList<String> = arrayListOf()
    private var outputs60: ArrayList<String> = arrayListOf()
    private var durations60: List<Long> = emptyList()
    private var sourcePaths: List<String> = emptyList()

    /** True once the editor has handed over at least one 30 s command. */
    fun hasData(): Boolean = commands30.isNotEmpty()

    fun getCommands30(): ArrayList<String> = commands30
    fun setCommands30(commands: List<String>) { commands30 = ArrayList(commands) }
    fun getOutputs30(): ArrayList<String> = outputs30
    fun setOutputs30(outputs: List<String>) { outputs30 = ArrayList(outputs) }
    fun getDurations30(): List<Long> = durations30
    fun setDurations30(durations: List<Long>) { durations30 = ArrayList(durations) }
    fun getCommands60(): ArrayList<String> = commands60
    fun setCommands60(commands: List<String>) { commands60 = ArrayList(commands) }
    fun getOutputs60(): ArrayList<String> = outputs60
    fun setOutputs60(outputs: List<String>) { outputs60 = ArrayList(outputs) }
    fun getDurations60(): List<Long> = durations60
    fun setDurations60(durations: List<Long>) { durations60 = ArrayList(durations) }
    fun getSourcePaths(): List<String> = sourcePaths
    fun setSourcePaths(paths: List<String>) { sourcePaths = ArrayList(paths) }

    fun clear() {
        commands30 = arrayListOf()
        outputs30 = arrayListOf()
        durations30 = emptyList()
        commands60 = arrayListOf()
        outputs60 = arrayListOf()
        durations60 = emptyList()
        sourcePaths = emptyList()
    }
}
