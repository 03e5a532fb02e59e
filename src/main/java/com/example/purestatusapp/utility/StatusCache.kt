/*
 * Keeps the handover in process memory only, so it is lost if the process dies between the editor
 * and CompressActivity. Each setter copies the given list into a new ArrayList, so later changes
 * by the caller do not leak in. Each getter returns the stored list itself, so a caller that
 * mutates it changes the cache. clear empties the current lists in place, which also empties any
 * list a getter handed out earlier.
 */
package com.example.purestatusapp.utility

/**
 * Hands the editor's export to CompressActivity in memory: the FFmpeg commands, their output files
 * and lengths (ms) for the 30 s and the 60 s slices, and the source paths.
 */
object StatusCache {
    private var commands30List = ArrayList<String>()
    private var outputs30List = ArrayList<String>()
    private var durations30List = ArrayList<Long>()
    private var commands60List = ArrayList<String>()
    private var outputs60List = ArrayList<String>()
    private var durations60List = ArrayList<Long>()
    private var sourcePathList = ArrayList<String>()

    fun setCommands30(commands: List<String>) {
        commands30List = ArrayList(commands)
    }

    fun getCommands30(): ArrayList<String> = commands30List

    fun setOutputs30(outputs: List<String>) {
        outputs30List = ArrayList(outputs)
    }

    fun getOutputs30(): ArrayList<String> = outputs30List

    fun setDurations30(durations: List<Long>) {
        durations30List = ArrayList(durations)
    }

    fun getDurations30(): ArrayList<Long> = durations30List

    fun setCommands60(commands: List<String>) {
        commands60List = ArrayList(commands)
    }

    fun getCommands60(): ArrayList<String> = commands60List

    fun setOutputs60(outputs: List<String>) {
        outputs60List = ArrayList(outputs)
    }

    fun getOutputs60(): ArrayList<String> = outputs60List

    fun setDurations60(durations: List<Long>) {
        durations60List = ArrayList(durations)
    }

    fun getDurations60(): ArrayList<Long> = durations60List

    fun setSourcePaths(paths: List<String>) {
        sourcePathList = ArrayList(paths)
    }

    fun getSourcePaths(): ArrayList<String> = sourcePathList

    /** True once the editor has handed over at least one command. */
    fun hasData(): Boolean = commands30List.isNotEmpty() || commands60List.isNotEmpty()

    fun clear() {
        commands30List.clear()
        outputs30List.clear()
        durations30List.clear()
        commands60List.clear()
        outputs60List.clear()
        durations60List.clear()
        sourcePathList.clear()
    }
}
