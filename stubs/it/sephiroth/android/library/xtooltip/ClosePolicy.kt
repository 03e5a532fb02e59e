// Stand-in for xtooltip's ClosePolicy (it.sephiroth xtooltip is not served): which touches close a Tooltip and whether they are consumed.
package it.sephiroth.android.library.xtooltip

class ClosePolicy internal constructor(
    internal val inside: Boolean,
    internal val outside: Boolean,
    internal val consume: Boolean
) {
    override fun toString() = "ClosePolicy(inside=$inside, outside=$outside, consume=$consume)"

    class Builder {
        private var inside = false
        private var outside = false
        private var consume = false

        fun consume(value: Boolean) = apply { consume = value }

        fun inside(value: Boolean) = apply { inside = value }

        fun outside(value: Boolean) = apply { outside = value }

        fun build() = ClosePolicy(inside, outside, consume)
    }
}
