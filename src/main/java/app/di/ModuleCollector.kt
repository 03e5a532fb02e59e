/*
 * Declares a registry that receives serializers: contextual ones by class, either fixed or built
 * from type-argument serializers, polymorphic subclasses of a base class, and per-base default
 * providers that may return null.
 */
package app.di

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlin.reflect.KClass

interface ModuleCollector {
    fun <Base : Any> polymorphicDefaultSerializer(baseClass: KClass<Base>, provider: (value: Base) -> (SerializationStrategy<Base>)?)

    fun <Base : Any> polymorphicDefaultDeserializer(baseClass: KClass<Base>, provider: (className: String?) -> (DeserializationStrategy<Base>)?)

    fun <T : Any> contextualProvider(kclass: KClass<T>, provider: (typeArgumentsSerializers: List<KSerializer<*>>) -> KSerializer<*>)

    /**
     * Wraps the fixed serializer in a provider that ignores the type-argument list, so every
     * parameterization gets the same serializer.
     */
    fun <T : Any> contextual(kclass: KClass<T>, serializer: KSerializer<T>) {
        this.contextualProvider(kclass) { serializer }
    }

    fun <Base : Any, Sub : Base> polymorphic(baseClass: KClass<Base>, actualClass: KClass<Sub>, actualSerializer: KSerializer<Sub>)
}
