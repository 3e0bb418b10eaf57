/*
 * Carries the client's answer to a join challenge back to the server as the mirai_auth:response
 * payload; an empty proof string means no proof was obtained.
 */
package dev.vallenia.clientui;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MiraiAuthResponsePayload(String proof) implements CustomPacketPayload
{
    public static final Type<MiraiAuthResponsePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mirai_auth", "response")
    );

    /**
     * Proofs may be up to 8192 characters, far more than the 256 allowed for a challenge.
     */
    public static final StreamCodec<FriendlyByteBuf, MiraiAuthResponsePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(8192),
            MiraiAuthResponsePayload::proof,
            MiraiAuthResponsePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
