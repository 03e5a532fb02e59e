package json.writer

/**
 * The maps DescriptorCache keeps its entries in.
 */
internal fun <K, V> createCacheMap(initialCapacity: Int): MutableMap<K, V> = HashMap(initialCapacity)
