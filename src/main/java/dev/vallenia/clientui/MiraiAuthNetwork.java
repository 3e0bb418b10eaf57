/*
 * Registers the configuration-phase handshake packets and answers the server's challenge. When a
 * challenge arrives, the client looks up a valid stored session for the current player and asks
 * the auth service for a join proof. It replies with that proof, or with an empty string when
 * there is no session or the proof is refused.
 */
package dev.vallenia.clientui;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MiraiAuthNetwork
{
    private MiraiAuthNetwork()
    {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event)
    {
        // Version "1" is the protocol version for both payload types. The response type is
        // registered server-bound so the client can send it, and its client-side handler does
        // nothing.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.configurationToClient(
                MiraiAuthChallengePayload.TYPE,
                MiraiAuthChallengePayload.STREAM_CODEC,
                MiraiAuthNetwork::handleChallenge
        );
        registrar.configurationToServer(
                MiraiAuthResponsePayload.TYPE,
                MiraiAuthResponsePayload.STREAM_CODEC,
                MiraiAuthNetwork::ignoreUnexpectedResponse
        );
    }

    private static void handleChallenge(MiraiAuthChallengePayload payload, IPayloadContext context)
    {
        Minecraft minecraft = Minecraft.getInstance();
        String playerName = minecraft.getUser().getName();
        String minecraftUuid = minecraft.getUser().getProfileId().toString();
        // Empty when the session is missing or expired, or when its name differs from the player
        // name, compared case-insensitively.
        Optional<String> token = MiraiAuthSession.tokenFor(playerName);
        if (token.isEmpty())
        {
            // An empty proof still answers the challenge without contacting the auth service.
            context.reply(new MiraiAuthResponsePayload(""));
            return;
        }

        MiraiUiConfig config = MiraiUiConfig.loadOrCreate();
        // The callback moves back to the client thread through execute before touching session
        // state and replying. A refused proof also clears the stored session, so later joins reply
        // with an empty proof.
        MiraiAuthClient.joinProofAsync(config.authApiUrl(), playerName, token.get(), minecraftUuid, payload.challenge())
                .thenAccept(result -> minecraft.execute(() ->
                {
                    String proof = result.ok() ? result.proof() : "";
                    if (!result.ok())
                    {
                        MiraiAuthSession.clear();
                        MiraiClientUi.LOGGER.warn("Mirai server join proof was not issued: {}", result.error());
                    }
                    context.reply(new MiraiAuthResponsePayload(proof));
                }));
    }

    private static void ignoreUnexpectedResponse(MiraiAuthResponsePayload payload, IPayloadContext context)
    {
    }
}
