/*
 * Stores values per serial descriptor in a two-level map whose inner maps are keyed by typed Key
 * instances. getOrPut calls its factory only on a miss and saves the result through put.
 */
package json.writer

import kotlinx.serialization.descriptors.SerialDescriptor

@Suppress("UNCHECKED_CAST")
public class DescriptorCache {

  /**
   * Key does not override equals, so lookups succeed only with the same Key instance that was used
   * for put.
   */
  public class Key<T>

  private val cache: MutableMap<SerialDescriptor, MutableMap<Key<Any>, Any>> = createCacheMap(16)

  public operator fun <T : Any> get(
    descriptor: SerialDescriptor,
    key: Key<T>,
  ): T? = (cache[descriptor] as? MutableMap<Key<T>, T?>)?.get(key)

  public inline fun <T : Any> getOrPut(
    descriptor: SerialDescriptor,
    key: Key<T>,
    defaultValue: () -> T,
  ): T {
    return get(descriptor, key) ?: defaultValue().also { put(descriptor, key, it) }
  }

  public fun <T : Any> put(
    descriptor: SerialDescriptor,
    key: Key<T>,
    value: T,
  ) {
    (cache.getOrPut(descriptor) { createCacheMap(2) } as MutableMap<Key<T>, T>)[key] = value
  }
}
