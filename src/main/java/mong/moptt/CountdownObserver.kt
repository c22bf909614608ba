/*
 * Drives the primary button during a resend countdown: each tick shows the seconds left, and
 * completion restores the plain label and enables the button.
 */
package mong.moptt

import binding.ProfileBindingBase
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

class CountdownObserver(private val binding: ProfileBindingBase, private val seconds: Int) : Observer<Any> {
    override fun onNext(num: Any) {
        updateCountdown((num as Number).toLong())
    }

    override fun onError(e: Throwable) {}
    override fun onComplete() {
        binding.primaryButton.text = "重新寄送"
        binding.primaryButton.isEnabled = true
    }

    override fun onSubscribe(d: Disposable) {}
    fun updateCountdown(seconds: Long) {
        // The tick counts up, so with 120 seconds, tick 5 shows 115.
        binding.primaryButton.text = "重新寄送 (${this.seconds - seconds})"
    }
}
