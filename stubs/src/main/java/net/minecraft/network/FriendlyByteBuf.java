/*
 * Wraps a netty buffer and holds it, where the game's class extends ByteBuf itself.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/** Stand-in for the game's packet buffer over netty: strings as a VarInt byte count and UTF-8. */
public final class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** Refuses a string longer than maxLength characters, or more bytes than those could take. */
    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        if (bytes > maxLength * 3) {
            // The game throws a DecoderException here, and also for a negative length.
            throw new IllegalStateException("String of " + bytes + " bytes is longer than allowed (" + maxLength * 3 + ")");
        }
        String text = source.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) {
            throw new IllegalStateException("String of " + text.length() + " characters is longer than allowed (" + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalStateException("String of " + text.length() + " characters is longer than allowed (" + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }
}
