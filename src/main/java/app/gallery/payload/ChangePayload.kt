package app.gallery.payload

/** RecyclerView payload that marks a cell whose saved state changed. */
object ChangePayload
