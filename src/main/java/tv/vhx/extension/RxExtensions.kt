/*
 * Adds a disposable to a CompositeDisposable in chain style.
 */
package tv.vhx.extension

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun Disposable.addToContainer(container: CompositeDisposable) = container.add(this)
