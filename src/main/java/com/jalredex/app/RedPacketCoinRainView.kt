/*
 * A full-screen overlay that drops 25 to 34 randomly placed coins in timed batches, moves them
 * with simple gravity physics on each Choreographer frame and draws them spun and scaled.
 * startClaimCelebration resets state, schedules the spawns through postDelayed and registers the
 * frame callback. Each frame runs step, which moves, bounces and prunes coins, then redraws. The
 * running flag is shared by the frame callback, the delayed spawn and sound runnables, and finish.
 * Once finish clears it, nothing more spawns, sounds or animates, and onEnd runs, which attach
 * uses to remove the view.
 */
package com.jalredex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * 抢完红包后的金币雨：金币从屏幕上方随机位置落下。
 */
class RedPacketCoinRainView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Live coins: step moves and prunes them, and onDraw reads them.
     */
    private val particles = ArrayList<Particle>(40)
    /**
     * Zero means no frame has been seen yet, so the first frame after a start gets a dt of 0
     * instead of a jump from an old timestamp.
     */
    private var lastFrameNs: Long = 0L
    private var running = false
    private var elapsedSec = 0f
    private val dp: Float get() = resources.displayMetrics.density
    private val hitBoxPx: Float get() = HIT_BOX_DP * dp
    /**
     * Counts coins that are scheduled but not yet spawned, so step does not end the rain in the
     * gap between batches while particles is empty.
     */
    private var pendingSpawns: Int = 0
    private val coinRadiusPx: Float get() = 32f * dp

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNs: Long) {
            if (!running) return
            if (lastFrameNs == 0L) lastFrameNs = frameTimeNs
            // Converts nanoseconds to seconds and clamps to 0 to 0.05 s, so a stalled 200 ms frame
            // advances the physics by only 50 ms.
            val dt = ((frameTimeNs - lastFrameNs) / 1_000_000_000f).coerceIn(0f, 0.05f)
            lastFrameNs = frameTimeNs
            step(dt)
            invalidate()
            // Re-posts itself only while running; a finish inside step clears the flag and breaks
            // the loop.
            if (running) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private var onEnd: (() -> Unit)? = null

    init {
        isClickable = false
        isFocusable = false
        setWillNotDraw(false)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun startClaimCelebration(onEnd: (() -> Unit)? = null) {
        this.onEnd = onEnd
        // Deferred with post so width and height are read on a later turn of the message loop
        // rather than during the call.
        post {
            if (width <= 0 || height <= 0) {
                finish()
                return@post
            }
            // Clears earlier coins and counters before new spawns are scheduled.
            particles.clear()
            elapsedSec = 0f
            pendingSpawns = 0
            triggerFullCoinRain()
            running = true
            lastFrameNs = 0L
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    /**
     * 红包到手后：从屏幕上方随机位置掉落 25-34 个金币，带物理效果。
     */
    private fun triggerFullCoinRain() {
        // 播放红包飞入界面的音效
        RedPacketSoundManager.playRedPacketArrival()
        
        // 从屏幕上方随机位置发射 25-34 个金币
        val totalCoins = 25 + Random.nextInt(10) // 25-34 个
        val batchSize = 7 // 每批 7 个
        // Ceiling division: 30 coins in batches of 7 give (30 + 6) / 7 = 5 batches, with the last
        // one holding 2.
        val batchCount = (totalCoins + batchSize - 1) / batchSize
        
        for (batchIndex in 0 until batchCount) {
            // Batches start 200 ms apart, so batch 3 starts at 600 ms.
            postDelayed({
                val batchStart = batchIndex * batchSize
                val batchEnd = min(batchStart + batchSize, totalCoins)
                
                for (i in batchStart until batchEnd) {
                    // 每批内的金币之间间隔 150ms，另加 0-300ms 随机抖动
                    val delay = (i - batchStart) * 150L + Random.nextInt(301)
                    // Counted when scheduled, so the coin stays pending until its runnable fires.
                    pendingSpawns++
                    postDelayed({
                        // Posted runnables outlive a closed dialog, so an ended rain spawns and
                        // sounds nothing more.
                        if (!running) return@postDelayed
                        spawnFallingCoin()
                        pendingSpawns--
                        // 每个金币掉落时播放一次金币音效声音
                        postDelayed({
                            // The coin sound follows 500 to 800 ms after the spawn, and only if
                            // the rain is still running.
                            if (running) RedPacketSoundManager.playGoldCoinSound()
                        }, 500L + Random.nextInt(301))
                    }, delay)
                }
            }, batchIndex * 200L)
        }
    }

    /**
     * 从屏幕上方发射单个金币，带物理效果
     */
    private fun spawnFallingCoin() {
        val w = width.toFloat()
        val hb = hitBoxPx
        
        // 随机起始水平位置
        val startX = Random.nextFloat() * max(1f, w - hb)
        // 从屏幕上方之外开始
        val startY = -SPAWN_TOP_DP * dp
        
        // 初始速度：主要向下，带一点随机水平速度
        particles.add(
            Particle(
                x = startX,
                y = startY,
                vx = (Random.nextFloat() - 0.5f) * 2f, // 初始水平速度
                vy = 2f + Random.nextFloat() * 3f, // 初始下落速度
                rotation = Random.nextFloat() * 360f,
                spin = (Random.nextFloat() - 0.5f) * 8f, // 旋转速度
                scale = 0.8f + Random.nextFloat() * 0.7f,
                gravity = 0.1f + Random.nextFloat() * 0.05f, // 重力加速度
                alpha = 1f,
            ),
        )
    }

    /**
     * Velocities are in pixels per 1/60 s tick, so every term is scaled by 60·dt: at dt = 1/60, vy
     * 3 moves a coin 3 px, and gravity 0.1 adds 0.1 to vy.
     */
    private fun step(dt: Float) {
        val w = width.toFloat()
        val h = height.toFloat()
        val hb = hitBoxPx
        elapsedSec += dt

        val it = particles.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.ageSec += dt
            
            // 应用重力加速度
            p.vy += p.gravity * 60f * dt
            
            // 更新位置
            p.x += p.vx * 60f * dt
            p.y += p.vy * 60f * dt
            
            // 更新旋转
            p.rotation += p.spin * 60f * dt
            
            // 添加轻微的随机水平扰动
            p.vx += (Random.nextFloat() - 0.5f) * 0.5f
            
            // 边界检测：左右边界反弹
            if (p.x <= 0f || p.x >= w - hb) {
                // Reverses and damps the bounce by 20%, so vx 2 becomes −1.6. Clamping x back
                // inside stops the sign from flipping again on the next frame.
                p.vx = -p.vx * 0.8f
                p.x = p.x.coerceIn(0f, max(0f, w - hb))
            }
            
            // 移除超出屏幕的粒子
            if (p.y > h + 100f * dp) {
                // Removed only after passing 100 dp below the bottom edge.
                it.remove()
            }
        }
        
        // 清理：如果所有粒子都落完了且没有待生成的，结束动画
        if (elapsedSec > 12f && particles.isEmpty() && pendingSpawns <= 0) {
            finish()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.TRANSPARENT)
        val r = coinRadiusPx
        for (p in particles) {
            canvas.save()
            // Particle x and y mark the coin's top-left corner. The centre is offset by the scaled
            // radius, and the canvas is rotated and scaled about it so the coin is drawn at the
            // origin with the base radius.
            val cx = p.x + p.scale * r
            val cy = p.y + p.scale * r
            canvas.translate(cx, cy)
            canvas.rotate(p.rotation)
            canvas.scale(p.scale, p.scale)
            TechCoinDraw.draw(canvas, 0f, 0f, r, p.alpha, TechCoinDraw.Size.XL, p.ageSec, dropShadow = true)
            canvas.restore()
        }
    }

    private fun finish() {
        // The guard lets onEnd run at most once, even when detaching follows an ended rain.
        if (!running) return
        running = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        onEnd?.invoke()
        onEnd = null
    }

    override fun onDetachedFromWindow() {
        // Clearing running here also makes any still-posted spawn and sound runnables return
        // without doing anything.
        finish()
        super.onDetachedFromWindow()
    }

    /**
     * Positions are in pixels, velocities in pixels per tick, and rotation and spin in degrees.
     */
    private data class Particle(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
        var rotation: Float,
        var spin: Float,
        var scale: Float,
        var gravity: Float,
        var alpha: Float,
        var ageSec: Float = 0f,
    )

    companion object {
        private const val HIT_BOX_DP = 80f
        private const val SPAWN_TOP_DP = 80f

        /**
         * Adds a match-parent overlay, starts the rain, and removes the view from its parent when
         * the rain ends.
         */
        fun attach(parent: ViewGroup): RedPacketCoinRainView {
            val view = RedPacketCoinRainView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
            parent.addView(view)
            view.startClaimCelebration {
                (view.parent as? ViewGroup)?.removeView(view)
            }
            return view
        }
    }
}
