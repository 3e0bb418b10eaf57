package net.minecraft.client.multiplayer.resolver;

/** Stand-in for the game's server address: host and port, 25565 when no port is given. */
public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        if (colon < 0) {
            return new ServerAddress(text, 25565);
        }
        return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
