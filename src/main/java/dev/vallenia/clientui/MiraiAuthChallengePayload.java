/*
 * Carries a challenge string from the server to the client as a custom packet payload, identified
 * by the mirai_auth:challenge type and encoded as a single UTF-8 string.
 */
package dev.vallenia.clientui;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MiraiAuthChallengePayload(String challenge) implements CustomPacketPayload
{
    public static final Type<MiraiAuthChallengePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mirai_auth", "challenge")
    );

    /**
     * The codec writes and reads only the challenge field and caps it at 256 characters, so a
     * longer challenge cannot be encoded or decoded.
     */
    public static final StreamCodec<FriendlyByteBuf, MiraiAuthChallengePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256),
            MiraiAuthChallengePayload::challenge,
            MiraiAuthChallengePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
