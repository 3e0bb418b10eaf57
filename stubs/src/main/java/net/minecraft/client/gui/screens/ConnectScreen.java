package net.minecraft.client.gui.screens;

import io.netty.buffer.Unpooled;

import java.security.SecureRandom;
import java.util.HexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Stand-in for the game's connecting screen, with the game server behind it: in the configuration
 * phase the server sends a fresh random mirai_auth:challenge through the codec and handler that
 * the mod registered, reads the reply that the mod's response codec wrote, and lets the player in
 * on a proof or disconnects on an empty one.
 */
public final class ConnectScreen extends Screen {
    private static final ResourceLocation CHALLENGE = ResourceLocation.fromNamespaceAndPath("mirai_auth", "challenge");
    private static final ResourceLocation RESPONSE = ResourceLocation.fromNamespaceAndPath("mirai_auth", "response");
    private static final SecureRandom RANDOM = new SecureRandom();

    private ConnectScreen(ServerAddress address) {
        super(Component.literal("Connecting to " + address + "..."));
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay, Object transferState) {
        minecraft.setScreen(new ConnectScreen(address));
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String challenge = HexFormat.of().formatHex(bytes);
        minecraft.execute(() -> sendChallenge(minecraft, address, challenge));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void sendChallenge(Minecraft minecraft, ServerAddress address, String challenge) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.TO_CLIENT.get(CHALLENGE);
        if (registration == null) {
            // A client without the mod never answers, which the server treats as no proof.
            finish(minecraft, address, "");
            return;
        }
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer()).writeUtf(challenge, 32767);
        registration.handler().handle(registration.codec().decode(wire), reply -> receive(minecraft, address, reply));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(Minecraft minecraft, ServerAddress address, CustomPacketPayload reply) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.TO_SERVER.get(reply.type().id());
        if (registration == null || !RESPONSE.equals(reply.type().id())) {
            return;
        }
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(wire, (T) reply);
        finish(minecraft, address, wire.readUtf(32767));
    }

    private static void finish(Minecraft minecraft, ServerAddress address, String proof) {
        if (proof.isEmpty()) {
            System.out.println("[server " + address + "] disconnected: no join proof");
            minecraft.setScreen(new JoinMultiplayerScreen(new TitleScreen()));
            return;
        }
        System.out.println("[server " + address + "] joined with proof " + proof);
        minecraft.setScreen(null);
    }
}
