package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for the loader's payload context: the connection a payload came on. */
public interface IPayloadContext {
    void reply(CustomPacketPayload payload);
}
