/*
 * Plays short sound effects that are synthesised at run time into 16-bit mono PCM. The two public
 * methods start several tones on new threads with staggered delays. Each tone is generated sample
 * by sample in playTone, with a 10 ms linear attack and an exponential decay, and is then written
 * to its own static AudioTrack by playPcm, which blocks its thread until the tone has played.
 * Apart from the sample rate, tones share no state, and overlapping tones each get their own
 * track.
 */
package com.jalredex.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/**
 * 红包到达提示音：柔和琴键和弦。
 * 金币音：多颗独立金币 + 小回声，随机时间分布。
 * 使用合成音频，无需音频文件。
 */
object RedPacketSoundManager {

    /**
     * Used both to generate the samples and in the AudioTrack format, so that pitch and duration
     * match.
     */
    private const val SAMPLE_RATE = 44100

    fun playRedPacketArrival() {
        // playTone blocks until its tone ends, so each note plays on its own thread: the four
        // start 150 ms apart and ring together as a chord.
        val freqs = doubleArrayOf(523.25, 659.25, 783.99, 1046.50)
        freqs.forEachIndexed { index, freq ->
            Thread {
                // The last note starts 450 ms after the call and rings for 1200 ms, so the chord
                // lasts about 1.65 s, plus playPcm's 40 ms tail.
                Thread.sleep(150L * index)
                playTone(freq, durationMs = 1200, peakVolume = 0.12f, wave = Wave.SINE)
            }.start()
        }
    }

    /** 12～18 颗金币，随机时间 0～600ms，叠加柔和回声 */
    fun playGoldCoinSound() {
        val coinCount = Random.nextInt(12, 19)
        repeat(coinCount) {
            // Each coin has its own thread and delay from the call, so the coins overlap within
            // the first 600 ms.
            Thread {
                val delay = (Random.nextFloat() * 600).toLong()
                Thread.sleep(delay)
                playSingleCoinCollision()
                // About 40% of coins get an echo. playSingleCoinCollision has already blocked for
                // the length of its tone, so the echo starts 60–90 ms after the coin ends.
                if (Random.nextFloat() > 0.6f) {
                    val echoDelay = (60 + Random.nextFloat() * 30).toLong()
                    Thread.sleep(echoDelay)
                    // The echo's pitch is drawn afresh rather than taken from the coin, then
                    // scaled by 0.7 in playEcho, which gives 1750–3150 Hz.
                    playEcho(2500 + Random.nextFloat() * 2000)
                }
            }.start()
        }
    }

    private fun playSingleCoinCollision() {
        val freq = 2500 + Random.nextDouble() * 2000
        val volume = 0.06f + Random.nextFloat() * 0.03f
        playTone(freq, durationMs = 120, peakVolume = volume, wave = Wave.SQUARE)
    }

    private fun playEcho(baseFreq: Float) {
        playTone(baseFreq * 0.7, durationMs = 80, peakVolume = 0.02f, wave = Wave.TRIANGLE)
    }

    private enum class Wave { SINE, SQUARE, TRIANGLE }

    private fun playTone(
        frequency: Double,
        durationMs: Int,
        peakVolume: Float,
        wave: Wave,
    ) {
        // For example, 120 ms gives 5292 samples; at least one sample is produced even for a zero
        // duration.
        val sampleCount = (SAMPLE_RATE * durationMs / 1000.0).toInt().coerceAtLeast(1)
        val buf = ShortArray(sampleCount)
        for (i in 0 until sampleCount) {
            val t = i.toDouble() / SAMPLE_RATE
            val phase = 2.0 * PI * frequency * t
            val raw = when (wave) {
                Wave.SINE -> sin(phase)
                // A sine value of exactly zero maps to −1.
                Wave.SQUARE -> if (sin(phase) > 0) 1.0 else -1.0
                Wave.TRIANGLE -> {
                    // u is the position within the current cycle, from 0 to 1, and 4·|u−0.5|−1
                    // runs from 1 at u=0 down to −1 at u=0.5 and back up.
                    val u = (phase / (2.0 * PI)) % 1.0
                    (4.0 * abs(u - 0.5)) - 1.0
                }
            }
            // Gain rises linearly to 1 over the first 10 ms (441 samples) to avoid a click.
            // Meanwhile exp(-8t) fades it to about 0.38 at the end of a 120 ms coin and to near
            // zero by 1.2 s.
            val attack = (t / 0.01).coerceAtMost(1.0)
            val decay = exp(-t * 8.0)
            val sample = raw * attack * decay * peakVolume
            // The clamp keeps the scaled value inside the 16-bit range before conversion.
            buf[i] = (sample * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        playPcm(buf)
    }

    private fun playPcm(samples: ShortArray) {
        try {
            // The buffer is two bytes per 16-bit mono sample, so the static buffer holds the whole
            // tone at once.
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(samples.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()

            track.write(samples, 0, samples.size)
            track.play()
            // Blocks for the tone's length plus 40 ms (for example, 5292 samples wait 160 ms)
            // before stopping and releasing the track. Any failure while building or playing is
            // swallowed, and the tone is simply not heard.
            Thread.sleep(samples.size * 1000L / SAMPLE_RATE + 40)
            track.stop()
            track.release()
        } catch (_: Exception) {
        }
    }
}
