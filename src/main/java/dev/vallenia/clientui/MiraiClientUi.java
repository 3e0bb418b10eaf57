/*
 * Client-only mod entry point: the constructor hooks payload registration onto the mod event bus,
 * and a static screen listener swaps vanilla menus for the Mirai screens.
 */
package dev.vallenia.clientui;

import com.mojang.logging.LogUtils;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.slf4j.Logger;

@Mod(value = MiraiClientUi.MOD_ID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = MiraiClientUi.MOD_ID, value = Dist.CLIENT)
public final class MiraiClientUi
{
    public static final String MOD_ID = "mirai_client_ui";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MiraiClientUi(IEventBus modEventBus)
    {
        modEventBus.addListener(MiraiAuthNetwork::registerPayloads);
        LOGGER.info("Mirai Client UI loaded.");
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event)
    {
        // Opening the multiplayer server list shows the Mirai title screen in its place.
        if (event.getNewScreen() instanceof JoinMultiplayerScreen)
        {
            LOGGER.info("Redirecting vanilla multiplayer screen to Mirai Home.");
            event.setNewScreen(new MiraiTitleScreen());
            return;
        }

        if (!(event.getNewScreen() instanceof TitleScreen))
        {
            return;
        }

        // The mirai.ui.previewScreen system property, trimmed and lower-cased, chooses what
        // replaces the title screen. "login" opens the login screen, "register" opens registration
        // with a new login screen passed in, and anything else, including an unset property, opens
        // the Mirai title screen.
        String preview = System.getProperty("mirai.ui.previewScreen", "").trim().toLowerCase();
        switch (preview)
        {
            case "login" -> event.setNewScreen(new MiraiLoginScreen());
            case "register" -> event.setNewScreen(new MiraiRegisterScreen(new MiraiLoginScreen()));
            default -> event.setNewScreen(new MiraiTitleScreen());
        }
    }
}
