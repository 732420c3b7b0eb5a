/*
 * Stand-in for the app's backend (AltaNex's server, which can't be had here): the placeholder
 * bytes it serves. Solid-colour PNG images (and the slide-puzzle images) are encoded here, and a
 * tiny MP4 holds one H.264 frame of a solid colour made of uncompressed (I_PCM) macroblocks.
 */
package com.altanex.backend

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

object Placeholder {
    /** A width x height PNG of one colour (0xRRGGBB). */
    fun png(width: Int, height: Int, rgb: Int): ByteArray = png(width, height) { _, _ -> rgb }

    /** A width x height RGB PNG whose pixel (x, y) is pixel(x, y) as 0xRRGGBB. */
    fun png(width: Int, height: Int, pixel: (Int, Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until height) {
            raw.write(0)
            for (x in 0 until width) {
                val c = pixel(x, y)
                raw.write(c shr 16 and 0xFF)
                raw.write(c shr 8 and 0xFF)
                raw.write(c and 0xFF)
            }
        }
        val deflater = Deflater(6).apply { setInput(raw.toByteArray()); finish() }
        val packed = ByteArrayOutputStream()
        val buffer = ByteArray(65536)
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk(out, "IHDR", header.toByteArray())
        chunk(out, "IDAT", packed.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val d = DataOutputStream(out)
        d.writeInt(data.size)
        val typed = type.toByteArray() + data
        d.write(typed)
        d.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }

    /** A colour for a seed value, bright enough to tell results apart. */
    fun colour(seed: Int): Int {
        val palette = intArrayOf(0xE85D75, 0x4F8EF7, 0x35B8A6, 0xF2A541, 0x8E6CEF, 0x5BC0EB, 0x9BC53D, 0xFA7921)
        return palette[Math.floorMod(seed, palette.size)]
    }

    /** Pixel size for a ratio "w:h" with the longer side = long. */
    fun size(ratio: String, long: Int): Pair<Int, Int> {
        val (a, b) = ratio.split(':').mapNotNull { it.trim().toIntOrNull() }.takeIf { it.size == 2 && it.all { v -> v > 0 } } ?: listOf(1, 1)
        return if (a >= b) long to maxOf(1, long * b / a) else maxOf(1, long * a / b) to long
    }

    // ---------------------------------------------------------------- puzzle

    /** Background with a darkened hole at (x, y) and the matching piece, both as PNG bytes. */
    fun puzzle(width: Int, height: Int, piece: Int, x: Int, y: Int): Pair<ByteArray, ByteArray> {
        fun base(px: Int, py: Int): Int {
            val r = 60 + 150 * px / width
            val g = 90 + 120 * py / height
            val b = 200 - 100 * px / width
            val stripe = if ((px / 20 + py / 20) % 2 == 0) 0 else 18
            return ((r + stripe).coerceAtMost(255) shl 16) or (g shl 8) or b
        }
        val background = png(width, height) { px, py ->
            if (px in x until x + piece && py in y until y + piece) {
                val c = base(px, py)
                ((c shr 16 and 0xFF) / 3 shl 16) or ((c shr 8 and 0xFF) / 3 shl 8) or ((c and 0xFF) / 3)
            } else base(px, py)
        }
        val cut = png(piece, piece) { px, py -> base(x + px, y + py) }
        return background to cut
    }

    // ---------------------------------------------------------------- video

    /**
     * A tiny MP4 (moov first) with one H.264 baseline frame of a solid colour, sized to ratio and
     * lasting seconds.
     */
    fun mp4(ratio: String, seconds: Int, rgb: Int): ByteArray {
        val (a, b) = ratio.split(':').mapNotNull { it.trim().toIntOrNull() }.takeIf { it.size == 2 && it.all { v -> v > 0 } } ?: listOf(1, 1)
        val longest = maxOf(a, b)
        val wMb = maxOf(1, (16 * a + longest / 2) / longest)
        val hMb = maxOf(1, (16 * b + longest / 2) / longest)
        val width = wMb * 16
        val height = hMb * 16
        val r = rgb shr 16 and 0xFF
        val g = rgb shr 8 and 0xFF
        val bl = rgb and 0xFF
        val yv = (16 + (66 * r + 129 * g + 25 * bl) / 256).coerceIn(16, 235)
        val cb = (128 + (-38 * r - 74 * g + 112 * bl) / 256).coerceIn(16, 240)
        val cr = (128 + (112 * r - 94 * g - 18 * bl) / 256).coerceIn(16, 240)

        val sps = Bits().apply {
            u(8, 66); u(8, 0xC0); u(8, 30)
            ue(0); ue(0); ue(2); ue(1); u(1, 0)
            ue(wMb - 1); ue(hMb - 1)
            u(1, 1); u(1, 1); u(1, 0); u(1, 0)
            trailing()
        }.bytes()
        val pps = Bits().apply {
            ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0)
            se(0); se(0); se(0); u(1, 1); u(1, 0); u(1, 0)
            trailing()
        }.bytes()
        val slice = Bits().apply {
            ue(0); ue(7); ue(0); u(4, 0); ue(0)
            u(1, 0); u(1, 0)
            se(0); ue(1)
            repeat(wMb * hMb) {
                ue(25)
                align0()
                repeat(256) { u(8, yv) }
                repeat(64) { u(8, cb) }
                repeat(64) { u(8, cr) }
            }
            trailing()
        }.bytes()
        val spsNal = nal(0x67, sps)
        val ppsNal = nal(0x68, pps)
        val sliceNal = nal(0x65, slice)
        val sample = Box.raw { writeInt(sliceNal.size); write(sliceNal) }
        val timescale = 1000
        val duration = seconds.coerceIn(1, 60) * timescale

        val ftyp = Box.box("ftyp") { writeBytes("isom"); writeInt(512); writeBytes("isomiso2avc1mp41") }
        fun moov(offset: Int) = Box.box("moov") {
            write(Box.full("mvhd", 0, 0) {
                writeInt(0); writeInt(0); writeInt(timescale); writeInt(duration)
                writeInt(0x00010000); writeShort(0x0100); write(ByteArray(10)); matrix(); write(ByteArray(24)); writeInt(2)
            })
            write(Box.box("trak") {
                write(Box.full("tkhd", 0, 3) {
                    writeInt(0); writeInt(0); writeInt(1); writeInt(0); writeInt(duration)
                    write(ByteArray(8)); writeShort(0); writeShort(0); writeShort(0); writeShort(0); matrix()
                    writeInt(width shl 16); writeInt(height shl 16)
                })
                write(Box.box("mdia") {
                    write(Box.full("mdhd", 0, 0) { writeInt(0); writeInt(0); writeInt(timescale); writeInt(duration); writeShort(0x55C4); writeShort(0) })
                    write(Box.full("hdlr", 0, 0) { writeInt(0); writeBytes("vide"); write(ByteArray(12)); writeBytes("VideoHandler"); write(0) })
                    write(Box.box("minf") {
                        write(Box.full("vmhd", 0, 1) { write(ByteArray(8)) })
                        write(Box.box("dinf") { write(Box.full("dref", 0, 0) { writeInt(1); write(Box.full("url ", 0, 1) {}) }) })
                        write(Box.box("stbl") {
                            write(Box.full("stsd", 0, 0) {
                                writeInt(1)
                                write(Box.box("avc1") {
                                    write(ByteArray(6)); writeShort(1); writeShort(0); writeShort(0); write(ByteArray(12))
                                    writeShort(width); writeShort(height); writeInt(0x00480000); writeInt(0x00480000); writeInt(0)
                                    writeShort(1); write(ByteArray(32)); writeShort(0x18); writeShort(-1)
                                    write(Box.box("avcC") {
                                        write(1); write(66); write(0xC0); write(30); write(0xFF); write(0xE1)
                                        writeShort(spsNal.size); write(spsNal); write(1); writeShort(ppsNal.size); write(ppsNal)
                                    })
                                })
                            })
                            write(Box.full("stts", 0, 0) { writeInt(1); writeInt(1); writeInt(duration) })
                            write(Box.full("stss", 0, 0) { writeInt(1); writeInt(1) })
                            write(Box.full("stsc", 0, 0) { writeInt(1); writeInt(1); writeInt(1); writeInt(1) })
                            write(Box.full("stsz", 0, 0) { writeInt(0); writeInt(1); writeInt(sample.size) })
                            write(Box.full("stco", 0, 0) { writeInt(1); writeInt(offset) })
                        })
                    })
                })
            })
        }
        val moovSize = moov(0).size
        val mdat = Box.box("mdat") { write(sample) }
        return ftyp + moov(ftyp.size + moovSize + 8) + mdat
    }

    private fun DataOutputStream.matrix() {
        intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach(::writeInt)
    }

    /** A NAL unit: header byte, then the RBSP with emulation-prevention bytes. */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(header)
        var zeros = 0
        for (byte in rbsp) {
            val v = byte.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0

        fun bit(b: Int) {
            current = (current shl 1) or (b and 1)
            if (++count == 8) { out.write(current); current = 0; count = 0 }
        }

        fun u(bits: Int, value: Int) { for (i in bits - 1 downTo 0) bit(value shr i) }

        fun ue(value: Int) {
            val x = value + 1
            val length = 32 - Integer.numberOfLeadingZeros(x)
            u(length - 1, 0)
            u(length, x)
        }

        fun se(value: Int) = ue(if (value <= 0) -2 * value else 2 * value - 1)

        fun align0() { while (count != 0) bit(0) }

        fun trailing() { bit(1); align0() }

        fun bytes(): ByteArray = out.toByteArray()
    }

    private object Box {
        fun raw(body: DataOutputStream.() -> Unit): ByteArray = ByteArrayOutputStream().also { DataOutputStream(it).body() }.toByteArray()

        fun box(type: String, body: DataOutputStream.() -> Unit): ByteArray {
            val content = raw(body)
            return raw { writeInt(content.size + 8); writeBytes(type); write(content) }
        }

        fun full(type: String, version: Int, flags: Int, body: DataOutputStream.() -> Unit): ByteArray =
            box(type) { writeInt((version shl 24) or flags); body() }
    }
}
