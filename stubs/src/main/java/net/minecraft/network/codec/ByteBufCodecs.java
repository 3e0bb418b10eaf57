/*
 * Binds the string codec to FriendlyByteBuf, while the game's works on any ByteBuf.
 */
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

/** Stand-in for the game's basic codecs: length-prefixed UTF-8 strings. */
public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    public static StreamCodec<FriendlyByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override
            public String decode(FriendlyByteBuf buffer) {
                return buffer.readUtf(maxLength);
            }

            @Override
            public void encode(FriendlyByteBuf buffer, String value) {
                buffer.writeUtf(value, maxLength);
            }
        };
    }
}
