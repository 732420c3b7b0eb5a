/*
 * Replaces the Android-only call form of AndroidX lifecycle's ViewModelProvider that the app uses
 * (`ViewModelProvider(owner)[Holder::class.java]`); the desktop lifecycle jar only has
 * `ViewModelProvider.create(owner)` and `get(KClass)`.
 */
package androidx.lifecycle

/** A provider for the owner's ViewModelStore, as Android's `ViewModelProvider(owner)`. */
fun ViewModelProvider(owner: ViewModelStoreOwner): ClassViewModelProvider = ClassViewModelProvider(ViewModelProvider.create(owner))

/** Android's `ViewModelProvider.get(Class)` over the multiplatform provider. */
class ClassViewModelProvider(private val provider: ViewModelProvider) {
    /** The owner's view model of [modelClass], created on first use. */
    operator fun <T : ViewModel> get(modelClass: Class<T>): T = provider[modelClass.kotlin]
}
