/*
 * A charset that wraps a base charset, UTF-8 by default, so that the three mark bytes 0xFC to 0xFE
 * map one-to-one to the characters U+F8FC to U+F8FE. The decoder and encoder both split their
 * input into single marks and runs of other data. They translate each mark directly and pass each
 * run to the base coder. This way the base coder never sees a mark byte or mark character.
 */
package com.belrevan.jremote.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * A charset over a base charset (UTF-8 by default) that keeps the mark bytes of a dynamic array:
 * 0xFE (attribute), 0xFD (value) and 0xFC (sub-value) decode to the private-use characters
 * U+F8FE, U+F8FD and U+F8FC and encode back to those bytes; everything else goes through the base
 * charset.
 */
public class JbasePrivateUseCharset extends Charset {

	/**
	 * Adding this to a mark byte gives its character, and subtracting it gives the byte back: 0xFE
	 * + 0xF800 = 0xF8FE.
	 */
	private static final int MARK_OFFSET = 0xF800;

	private final Charset base;

	public JbasePrivateUseCharset() {
		this(StandardCharsets.UTF_8);
	}

	public JbasePrivateUseCharset(Charset base) {
		super("X-JBASE-" + base.name(), null);
		this.base = base;
	}

	private static boolean isMark(int b) {
		return b >= 0xFC && b <= 0xFE;
	}

	private static boolean isMarkChar(char c) {
		// For a character below U+F800 the difference is negative and fails the range test; for
		// example 'A' gives 0x41 - 0xF800.
		return isMark(c - MARK_OFFSET);
	}

	@Override
	public boolean contains(Charset cs) {
		return cs instanceof JbasePrivateUseCharset || base.contains(cs);
	}

	@Override
	public CharsetDecoder newDecoder() {
		final CharsetDecoder baseDecoder = base.newDecoder();
		// The maximum is at least 1 because each mark byte yields one character, even when the
		// base charset would allow fewer.
		return new CharsetDecoder(this, baseDecoder.averageCharsPerByte(), Math.max(1f, baseDecoder.maxCharsPerByte())) {
			@Override
			protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
				while (in.hasRemaining()) {
					// Peeking without advancing leaves a mark byte unread when the output is full,
					// so the next call retries it.
					int b = in.get(in.position()) & 0xFF;
					if (isMark(b)) {
						if (!out.hasRemaining()) {
							return CoderResult.OVERFLOW;
						}
						out.put((char) (MARK_OFFSET + b));
						in.position(in.position() + 1);
						continue;
					}
					int runEnd = in.position();
					while (runEnd < in.limit() && !isMark(in.get(runEnd) & 0xFF)) {
						runEnd++;
					}
					ByteBuffer run = in.duplicate();
					run.limit(runEnd);
					// endOfInput is false, so when a multi-byte sequence is cut off at the end of
					// the run, its bytes stay in the buffer and UNDERFLOW is returned to ask for
					// more input.
					CoderResult result = baseDecoder.decode(run, out, false);
					in.position(run.position());
					if (result.isError() || result.isOverflow() || run.hasRemaining()) {
						return result;
					}
				}
				return CoderResult.UNDERFLOW;
			}

			@Override
			protected void implReset() {
				baseDecoder.reset();
			}
		};
	}

	@Override
	public CharsetEncoder newEncoder() {
		final CharsetEncoder baseEncoder = base.newEncoder();
		return new CharsetEncoder(this, baseEncoder.averageBytesPerChar(), Math.max(1f, baseEncoder.maxBytesPerChar())) {
			@Override
			protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
				while (in.hasRemaining()) {
					char c = in.get(in.position());
					// Only U+F8FC to U+F8FE become single bytes; all other characters, including
					// the rest of the private-use area, go to the base encoder.
					if (isMarkChar(c)) {
						if (!out.hasRemaining()) {
							return CoderResult.OVERFLOW;
						}
						out.put((byte) (c - MARK_OFFSET));
						in.position(in.position() + 1);
						continue;
					}
					int runEnd = in.position();
					while (runEnd < in.limit() && !isMarkChar(in.get(runEnd))) {
						runEnd++;
					}
					CharBuffer run = in.duplicate();
					run.limit(runEnd);
					// As in the decoder, a run stopped short by an error, a full output buffer or
					// an incomplete character ends the loop with the base encoder's result.
					CoderResult result = baseEncoder.encode(run, out, false);
					in.position(run.position());
					if (result.isError() || result.isOverflow() || run.hasRemaining()) {
						return result;
					}
				}
				return CoderResult.UNDERFLOW;
			}

			@Override
			protected void implReset() {
				baseEncoder.reset();
			}
		};
	}
}
