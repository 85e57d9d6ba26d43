/*
 * Shows a Compose screen and, on API 31 and later, keeps the system splash screen up while a motto
 * types itself out beneath the icon. In onCreate the splash exit listener adds a TextView, drives
 * its typing with a ValueAnimator and starts a coroutine that holds the splash. The splash stays
 * until startupReady turns true, the icon animation is done and a minimum time has passed.
 * setContent loads ClientDependencies on the IO dispatcher, builds AppModel through a custom
 * factory and reports foreground changes to it. It also sets startupReady from the model's loading
 * flag. The splash coroutine and LaunchGate both read systemAnimationHandled and startupReady,
 * which are snapshot state.
 */
package net.veldevel.android

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.veldevel.android.update.AppUpdater
import java.time.Duration
import java.time.Instant
import kotlin.math.max

class MainActivity : ComponentActivity() {
    /**
     * Becomes true only inside the splash exit listener and is passed to LaunchGate. On devices
     * below API 31 it stays false.
     */
    private var systemAnimationHandled by mutableStateOf(false)

    /**
     * This must be snapshot state, because the splash coroutine waits on it through snapshotFlow.
     * The SideEffect in setContent writes it.
     */
    private var startupReady by mutableStateOf(false)

    override fun attachBaseContext(newBase: Context) {
        // Every resource lookup after this, including the motto string and the locale read in the
        // splash listener, goes through the context returned by AppLanguage.wrap.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdater.cleanupInstalled(this)
        // The motto rotates only on a fresh launch. When the activity is recreated with saved
        // state, it keeps the current motto.
        if (savedInstanceState == null) Mottos.rotate()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        if (Build.VERSION.SDK_INT >= 31) {
            splashScreen.setOnExitAnimationListener { view ->
                val startMs = SystemClock.uptimeMillis()
                // Converts 16dp to pixels and truncates; for example, a density of 2.75 gives
                // 44px.
                val padPx = (16 * resources.displayMetrics.density).toInt()
                val motto = getString(Mottos.current)
                val locale = resources.configuration.locales[0]
                // typedMotto picks its visible length from these offsets, so every typing step
                // ends on one of them.
                val ends = mottoCharacterEnds(motto, locale)
                val text = TextView(this@MainActivity).apply {
                    this.text = typedMotto(motto, ends, 0f)
                    setTextColor(muted.toArgb())
                    textSize = MottoTextSize.toFloat()
                    gravity = Gravity.CENTER
                    textDirection = View.TEXT_DIRECTION_FIRST_STRONG
                    setPadding(padPx, 0, padPx, padPx)
                }
                view.addView(
                    text,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL or Gravity.TOP,
                    )
                )
                fun placeTextBelowIcon() {
                    text.updateLayoutParams<FrameLayout.LayoutParams> {
                        // Uses the icon's bottom edge, or half the splash height when there is no
                        // icon view, then adds the padding below it.
                        topMargin = (view.iconView?.bottom ?: (view.height / 2)) + padPx
                    }
                }
                // Before the first layout pass the icon bounds are not valid yet, so placement
                // waits for one layout change. The listener then removes itself so it runs only
                // once.
                if (!view.isLaidOut || view.isLayoutRequested) {
                    view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            layoutView: View, left: Int, top: Int, right: Int,
                            bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int,
                            oldBottom: Int,
                        ) {
                            layoutView.removeOnLayoutChangeListener(this)
                            placeTextBelowIcon()
                        }
                    })
                } else {
                    placeTextBelowIcon()
                }
                // Runs progress from 0 to 1 at a constant rate after MottoTypingDelay, and each
                // update rebuilds the spanned text.
                val motion = ValueAnimator.ofFloat(0f, 1f).apply {
                    startDelay = MottoTypingDelay
                    duration = MottoTypingDuration
                    interpolator = LinearInterpolator()
                    addUpdateListener { animator ->
                        text.text = typedMotto(motto, ends, animator.animatedValue as Float)
                    }
                    start()
                }
                systemAnimationHandled = true
                // Keep the splash until startup is ready, the icon animation has finished
                // and the motto has been shown long enough, then fade it out.
                lifecycleScope.launch {
                    // Suspends until startupReady is true. If it is already true, the first
                    // collected value completes the wait at once.
                    snapshotFlow { startupReady }.first { it }
                    val iconStart = view.iconAnimationStart
                    val elapsed = if (iconStart == null) 0L else {
                        Duration.between(iconStart, Instant.now()).toMillis()
                    }
                    val animationRemaining = ((view.iconAnimationDuration?.toMillis() ?: 0L) - elapsed)
                        .coerceAtLeast(0L)
                    // The minimum hold is 1400ms counted from the start of the listener; for
                    // example, 500ms already gone leaves 900. The delay is the largest of the
                    // remaining icon animation, this hold and 32ms. With 200ms of icon animation
                    // left and a 900ms hold, it waits 900ms.
                    val minimumHold = 1_400L - (SystemClock.uptimeMillis() - startMs)
                    delay(max(animationRemaining, max(minimumHold, 32L)))
                    // Fades the splash out over 220ms. The end action cancels the typing animator
                    // before it removes the splash view.
                    view.animate()
                        .alpha(0f)
                        .setDuration(220L)
                        .withEndAction {
                            motion.cancel()
                            view.remove()
                        }
                        .start()
                }
            }
        }
        setContent {
            SangTheme {
                // Stays null until ClientDependencies.create finishes off the main thread. Until
                // then there is no model and no state.
                val dependencies by produceState<ClientDependencies?>(null) {
                    value = withContext(Dispatchers.IO) { ClientDependencies.create(application) }
                }
                val model: AppModel? = dependencies?.let { loaded ->
                    val factory = remember(loaded) {
                        object : ViewModelProvider.Factory {
                            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                                @Suppress("UNCHECKED_CAST")
                                return AppModel(
                                    this@MainActivity.application,
                                    loaded,
                                ) as T
                            }
                        }
                    }
                    viewModel(factory = factory)
                }
                val lifecycle = LocalLifecycleOwner.current.lifecycle
                // The observer is registered again whenever the lifecycle or the model changes.
                // The current started state is pushed right away, and foreground is cleared when
                // the effect is disposed.
                DisposableEffect(lifecycle, model) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_START) model?.setForeground(true)
                        if (event == Lifecycle.Event.ON_STOP) model?.setForeground(false)
                    }
                    lifecycle.addObserver(observer)
                    model?.setForeground(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
                    onDispose {
                        lifecycle.removeObserver(observer)
                        model?.setForeground(false)
                    }
                }
                val state: AppState? = model?.state?.collectAsStateWithLifecycle()?.value
                // startupReady is true only when state exists and loading is false, so a missing
                // state counts as not ready.
                SideEffect { startupReady = state?.loading == false }
                // LaunchGate is told the app is loading while state is null or still loading.
                LaunchGate(
                    state?.loading != false,
                    systemAnimationHandled,
                ) {
                    // The app content is composed only after both the model and its state exist.
                    if (state != null && model != null) {
                        SangApp(
                            state = state,
                            model = model,
                        )
                    }
                }
            }
        }
    }

    // Hides the not yet typed part of the motto by painting it transparent.
    private fun typedMotto(
        motto: String,
        ends: List<Int>,
        progress: Float,
    ): SpannableString {
        val spannable = SpannableString(motto)
        // Turns progress into an index into ends. For example, with 11 offsets and progress 0.5
        // the index is 5, and progress 1 picks the last offset.
        val visible = ends[(progress * (ends.size - 1)).toInt()]
        // Once the visible offset reaches the full length, no span is added and the whole motto
        // shows.
        if (visible < spannable.length) {
            spannable.setSpan(
                ForegroundColorSpan(Color.TRANSPARENT),
                visible,
                spannable.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return spannable
    }
}
