package listeners

/** An action on a gallery photo (its long press), given the photo's path. */
interface MediaActionListener {
    fun onMediaAction(action: String)
}
