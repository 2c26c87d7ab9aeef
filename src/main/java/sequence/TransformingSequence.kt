/*
 * Wraps an ActivityExporter so each iteration yields every source element passed through the
 * transformer's invoke, computed lazily per next call; plus combines the same source and
 * transformer with another one.
 */
package sequence

import wh.RestingHeartRateData

/**
 * A sequence that applies [transformer] to each element of [sequence].
 */
class TransformingSequence(
    private val sequence: ActivityExporter,
    private val transformer: RestingHeartRateData,
) : ActivityExporter {
    override fun iterator(): Iterator<Any?> = TransformingIterator()

    private inner class TransformingIterator : Iterator<Any?> {
        private val iterator = sequence.iterator()

        override fun hasNext(): Boolean = iterator.hasNext()
        // Nothing is cached, so each new iterator reruns the transformer on every element.
        override fun next() = transformer.invoke(iterator.next())
    }

    operator fun plus(
        iterator: RestingHeartRateData
    ): ActivityExporter {
        return CombinedSequence(
            sequence,
            transformer,
            iterator
        )
    }
}
