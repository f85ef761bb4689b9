package tech.dorravik.gstalk

import kotlinx.coroutines.flow.Flow

/** Usa uma lambda direta como coletor simples do Flow. */
suspend inline fun <T> Flow<T>.collectValues(crossinline collector: (T) -> Unit) {
    // crossinline is required because collector is called inside the collect lambda.
    collect { value -> collector(value) }
}
