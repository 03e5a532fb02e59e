package listeners

/** A tap on the gallery cell at the given adapter position. */
interface ItemClickListener {
    fun onItemClick(position: Int)
}
