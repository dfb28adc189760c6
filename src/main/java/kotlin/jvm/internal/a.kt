/*
 * Walks an array in order as an Iterator. Past the end, next undoes its index step and throws
 * NoSuchElementException, so hasNext stays false.
 */
package kotlin.jvm.internal

private class a<T>(array: Array<T>) : Iterator<T> {
    private var c = 0
    private val b: Array<T> = array

    override fun hasNext(): Boolean {
        return this.c < this.b.size
    }

    override fun next(): T {
        try {
            return this.b[this.c++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            this.c--
            throw NoSuchElementException(e.message)
        }
    }
}
